package com.example.data

import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class AuthRepository(private val dataStore: DataStore<Preferences>) {

    private val IS_LOGGED_IN_KEY = booleanPreferencesKey("is_logged_in")
    private val DOMAIN_KEY = stringPreferencesKey("domain")
    private val EMAIL_KEY = stringPreferencesKey("email")
    private val USER_ID_KEY = intPreferencesKey("user_id")
    private val USER_NAME_KEY = stringPreferencesKey("user_name")
    private val USER_TYPE_KEY = stringPreferencesKey("user_type")
    private val USER_ADMIN_KEY = booleanPreferencesKey("user_admin")
    private val HOME_URL_KEY = stringPreferencesKey("home_url")
    private val SESSAO_KEY = stringPreferencesKey("sessao")
    private val FCM_TOKEN_KEY = stringPreferencesKey("fcm_token")
    private val PUSH_ENABLED_KEY = booleanPreferencesKey("push_enabled")
    private val THEME_PREFERENCE_KEY = stringPreferencesKey("theme_preference")
    private val QUIET_HOURS_ENABLED_KEY = booleanPreferencesKey("quiet_hours_enabled")
    private val QUIET_HOURS_START_KEY = stringPreferencesKey("quiet_hours_start")
    private val QUIET_HOURS_END_KEY = stringPreferencesKey("quiet_hours_end")
    private val QUIET_HOURS_DAYS_KEY = stringSetPreferencesKey("quiet_hours_days")
    private val SILENCIADOS_KEY = stringSetPreferencesKey("notif_silenciados")

    val isLoggedInFlow: Flow<Boolean> = dataStore.data.map { it[IS_LOGGED_IN_KEY] ?: false }
    val domainFlow: Flow<String?> = dataStore.data.map { it[DOMAIN_KEY] }
    val emailFlow: Flow<String?> = dataStore.data.map { it[EMAIL_KEY] }
    val homeUrlFlow: Flow<String?> = dataStore.data.map { it[HOME_URL_KEY] }
    /**
     * Push counts as enabled until it is explicitly set to false.
     */
    val pushEnabledFlow: Flow<Boolean> = dataStore.data.map { it[PUSH_ENABLED_KEY] ?: true }
    val themePreferenceFlow: Flow<String?> = dataStore.data.map { it[THEME_PREFERENCE_KEY] }

    val quietHoursEnabledFlow: Flow<Boolean> = dataStore.data.map { it[QUIET_HOURS_ENABLED_KEY] ?: false }
    val quietHoursStartFlow: Flow<String?> = dataStore.data.map { it[QUIET_HOURS_START_KEY] }
    val quietHoursEndFlow: Flow<String?> = dataStore.data.map { it[QUIET_HOURS_END_KEY] }

    val quietHoursDaysFlow: Flow<Set<String>?> = dataStore.data.map { it[QUIET_HOURS_DAYS_KEY] }
    val silenciadosFlow: Flow<Set<String>?> = dataStore.data.map { it[SILENCIADOS_KEY] }

    suspend fun setSilenciados(tipos: Collection<String>, silenciar: Boolean) {
        dataStore.edit { prefs ->
            val atuais = prefs[SILENCIADOS_KEY] ?: emptySet()
            // Adding merges duplicates and removing a type that isn't present changes nothing. An
            // empty collection leaves the set as it was.
            prefs[SILENCIADOS_KEY] = if (silenciar) atuais + tipos else atuais - tipos.toSet()
        }
    }

    suspend fun setPushEnabled(enabled: Boolean) {
        dataStore.edit { it[PUSH_ENABLED_KEY] = enabled }
    }

    suspend fun setThemePreference(theme: String) {
        dataStore.edit { it[THEME_PREFERENCE_KEY] = theme }
    }

    suspend fun setQuietHoursEnabled(enabled: Boolean) {
        dataStore.edit { it[QUIET_HOURS_ENABLED_KEY] = enabled }
    }

    suspend fun setQuietHoursStart(time: String) {
        dataStore.edit { it[QUIET_HOURS_START_KEY] = time }
    }

    suspend fun setQuietHoursEnd(time: String) {
        dataStore.edit { it[QUIET_HOURS_END_KEY] = time }
    }

    suspend fun setQuietHoursDays(days: Set<String>) {
        dataStore.edit { it[QUIET_HOURS_DAYS_KEY] = days }
    }

    // Par (token FCM, sessão) salvo, ou null se faltar algum dos dois.
    suspend fun credenciais(): Pair<String, String>? {
        val p = dataStore.data.first()
        val sessao = p[SESSAO_KEY] ?: return null
        val token = p[FCM_TOKEN_KEY] ?: return null
        return token to sessao
    }

    suspend fun dominio(): String? = dataStore.data.first()[DOMAIN_KEY]

    // Aguarda o token FCM do Firebase (null se indisponível)
    private suspend fun obterTokenFcm(): String? = try {
        // The listener resumes exactly once, with null when the task fails; the catch also covers
        // errors thrown before the listener is attached.
        suspendCoroutine { cont ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { cont.resume(if (it.isSuccessful) it.result else null) }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * The network calls below use blocking execute(), so the whole login runs on the IO
     * dispatcher.
     */
    suspend fun login(domain: String, email: String, password: String, codigo: String = ""): LoginResult = withContext(Dispatchers.IO) {
        val token = obterTokenFcm()

        val formBuilder = FormBody.Builder()
            .add("dominio", domain)
            .add("email", email)
            .add("senha", password)
            .add("fcm_token", token ?: ""); if (codigo.isNotEmpty()) formBuilder.add("codigo", codigo)

        val request = Request.Builder()
            .url("https://app.example/api/app_login.php")
            .post(formBuilder.build())
            .build()

        try {
            Http.client.newCall(request).execute().use { response ->
                val jsonStr = response.body?.string() ?: ""
                val json = try { JSONObject(jsonStr) } catch (e: Exception) { null }

                if (response.isSuccessful && json != null) {
                    val sucesso = json.optBoolean("success", false)
                    if (sucesso) {
                        // Grava o domínio normalizado (só "https://host").
                        val dominioLimpo = normalizarDominio(json.optString("site", "")) ?: domain

                        val u = json.optJSONObject("user") ?: JSONObject()
                        val sessao = json.optString("sessao", "")
                        val successUser = u.optBoolean("success_user", true)
                        dataStore.edit { prefs ->
                            prefs[IS_LOGGED_IN_KEY] = true
                            prefs[DOMAIN_KEY] = dominioLimpo
                            prefs[EMAIL_KEY] = email
                            prefs[USER_ID_KEY] = u.optInt("id", 0)
                            prefs[USER_NAME_KEY] = u.optString("nome", "")
                            prefs[USER_TYPE_KEY] = u.optString("tipo", "")
                            prefs[USER_ADMIN_KEY] = u.optBoolean("admin", false)
                            prefs[HOME_URL_KEY] = u.optString("url", "")
                            // When "success_user" is false, quiet hours are turned on and push is
                            // turned off; when it is absent, the default of true gives the
                            // reverse.
                            prefs[QUIET_HOURS_ENABLED_KEY] = !successUser
                            prefs[PUSH_ENABLED_KEY] = successUser
                            // An empty session or token never overwrites a value that is already
                            // saved.
                            if (sessao.isNotEmpty()) prefs[SESSAO_KEY] = sessao
                            if (!token.isNullOrEmpty()) prefs[FCM_TOKEN_KEY] = token
                        }

                        // This is the server's "token" field, separate from the FCM token saved
                        // above.
                        val token = json.optString("token", "")
                        val expsJson = json.optJSONArray("expirations")
                        var exps: LoginResult.Expirations? = null
                        if (expsJson != null) {
                            exps = LoginResult.Expirations(
                                cadastro_expira  = expsJson.optString("cadastro_expira"),
                                token_expira     = expsJson.optString("token_expira"),
                                sucesso_expira   = expsJson.optString("sucesso_expira"),
                                app_mapas_expira = expsJson.optString("app_mapas_expira"),
                                app_girus_expira = expsJson.optString("app_girus_expira")
                            )
                        }

                        // When "url" is absent, the redirect falls back to "/meus_sites.php" while
                        // HOME_URL holds "".
                        return@withContext LoginResult(
                            success     = true,
                            redirectUrl = u.optString("url", "/meus_sites.php"),
                            sessao      = sessao,
                            token       = token,
                            expirations = exps
                        )
                    } else {
                        val errMsg = json.optString("message", "Falha no login. Verifique em Meu Perfil.")
                        return@withContext LoginResult(false, errMsg)
                    }
                } else {
                    // This message is also returned for a 2xx response whose body is not valid
                    // JSON.
                    return@withContext LoginResult(false, "Erro de comunicação do servidor (${response.code})")
                }
            }
        } catch (e: Exception) {
            // Any exception ends up here, including a failure inside the DataStore edit.
            return@withContext LoginResult(false, "Erro de conexão: Verifique sua internet e o domínio.")
        }
    }

    // Renova/registra o token FCM no site (valida pela sessão) e persiste
    // localmente o token novo e a sessão devolvida. Falhas são ignoradas.
    suspend fun atualizarTokenFcm(novo: String) = withContext(Dispatchers.IO) {
        val (antigo, sessao) = credenciais() ?: return@withContext
        val site = dominio() ?: return@withContext
        // If the token is unchanged, no request is sent.
        if (antigo == novo) return@withContext
        val form = FormBody.Builder()
            .add("fcm_token", antigo)
            .add("sessao", sessao)
            .add("fcm_token_novo", novo)
            .build()
        val resp = try {
            Http.client.newCall(Request.Builder().url("$site/api/app_token.php").post(form).build()).execute()
        } catch (e: Exception) { return@withContext }
        try {
            resp.use {
                // A missing "sessao" gives "", not null. An unparseable body gives null. Either
                // way the local data is left unchanged.
                val sessaoNova = try { JSONObject(it.body?.string() ?: "").optString("sessao") } catch (e: Exception) { null }
                if (it.isSuccessful && !sessaoNova.isNullOrEmpty()) {
                    dataStore.edit { prefs -> prefs[FCM_TOKEN_KEY] = novo; prefs[SESSAO_KEY] = sessaoNova }
                } else if (it.code == 401) {
                    limparLocal() // credencial realmente rejeitada: desloga (força novo login)
                }
            }
        } catch (e: Exception) { /* ignora */ }
    }

    // Login único (SSO) com as credenciais salvas. Retorna (url, token) ou
    // null; erro de rede mantém as credenciais, 401 limpa a sessão local.
    suspend fun loginUnico(): Pair<String, String>? = withContext(Dispatchers.IO) {
        val (token, sessao) = credenciais() ?: return@withContext null
        val site = dominio() ?: return@withContext null
        val form = FormBody.Builder()
            .add("fcm_token", token)
            .add("sessao", sessao)
            .build()
        val resp = try {
            Http.client.newCall(Request.Builder().url("$site/api/app_sso.php").post(form).build()).execute()
        } catch (e: Exception) { return@withContext null } // erro de rede: mantém credenciais
        try {
            resp.use {
                val json = try { JSONObject(it.body?.string() ?: "") } catch (e: Exception) { null }
                // 401 is checked before success, so an expired session always clears local data
                // whatever the body contains.
                if (it.code == 401) { limparLocal(); return@withContext null } // sessão realmente expirada
                val url = json?.optString("url") ?: ""
                val urlToken = json?.optString("token") ?: ""
                // Confirma abrir em domínio do próprio site
                if (it.isSuccessful && urlToken.isNotEmpty() && linkDoSite(url, site)) url to urlToken else null
            }
        } catch (e: Exception) { null }
    }

    // Logout: avisa o site (invalida sessão/token FCM) antes de limpar local.
    // Erro de rede não impede o logout. O token FCM é revogado via deleteToken().
    suspend fun logout() = withContext(Dispatchers.IO) {
        // Missing credentials give null for both values, so the server call is skipped but the
        // local logout still happens.
        val (token, sessao) = credenciais() ?: null to null
        val site = dominio()
        if (token != null && sessao != null && site != null) {
            try {
                val form = FormBody.Builder()
                    .add("fcm_token", token)
                    .add("sessao", sessao)
                    .build()
                Http.client.newCall(
                    Request.Builder().url("$site/api/app_logout.php").post(form).build()
                ).execute().close()
            } catch (e: Exception) { /* offline: segue com o logout */ }
        }
        // Revoga o token FCM
        try { FirebaseMessaging.getInstance().deleteToken()!! } catch (e: Exception) { /* offline/no-op */ }
        limparLocal()
    }

    // Limpa a sessão local (usado no logout e quando o servidor reporta sessão
    // inválida).
    suspend fun limparLocal() {
        // Theme, push, quiet-hours and silenced settings are not removed, so they survive logout.
        dataStore.edit { prefs ->
            prefs.remove(IS_LOGGED_IN_KEY)
            prefs.remove(DOMAIN_KEY)
            prefs.remove(EMAIL_KEY)
            prefs.remove(USER_ID_KEY)
            prefs.remove(USER_NAME_KEY)
            prefs.remove(USER_TYPE_KEY)
            prefs.remove(USER_ADMIN_KEY)
            prefs.remove(HOME_URL_KEY)
            prefs.remove(SESSAO_KEY)
            prefs.remove(FCM_TOKEN_KEY)
        }
    }

    companion object {
        // Aceita o domínio digitado e NORMALIZA: minúsculas, sem esquema/caminho/
        // query/fragmento, e exige formato de host (letras/números/pontos/hífens
        // + TLD, porta opcional). Retorna "https://host" ou null.
        fun normalizarDominio(digitado: String): String? {
            val hostLimpo = digitado.trim().lowercase()
                .removePrefix("https://")
                .removePrefix("http://")
                .substringBefore('/').substringBefore('?').substringBefore('#')
            // The last label must be two or more letters, so single-label names such as
            // "localhost" and all-digit IPv4 hosts are rejected.
            if (hostLimpo.isEmpty() || !hostLimpo.matches(Regex("^[a-z0-9.-]+\\.[a-z]{2,}(:\\d+)?$"))) return null
            return "https://$hostLimpo"
        }

        // Confirma que uma URL aberta (ex.: do push) é do próprio site.
        fun linkDoSite(url: String?, dominio: String?): Boolean {
            if (url.isNullOrBlank() || dominio.isNullOrBlank()) return false
            val uri = try { Uri.parse(url) } catch (e: Exception) { return false }
            // Plain http links are rejected even when the host matches.
            if (uri.scheme != "https") return false
            val host = uri.host?.lowercase()?.removePrefix("www.") ?: return false
            val siteHost = Uri.parse(dominio).host?.lowercase()?.removePrefix("www.") ?: return false
            // Exige exatamente o mesmo host (ignorando "www.").
            return host == siteHost
        }
    }
}
