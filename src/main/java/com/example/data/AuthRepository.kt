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
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class AuthRepository(internal val dataStore: DataStore<Preferences>) {

    internal val IS_LOGGED_IN_KEY = booleanPreferencesKey("is_logged_in")
    internal val DOMAIN_KEY = stringPreferencesKey("domain")
    internal val EMAIL_KEY = stringPreferencesKey("email")
    internal val USER_ID_KEY = intPreferencesKey("user_id")
    internal val USER_NAME_KEY = stringPreferencesKey("user_name")
    internal val USER_TYPE_KEY = stringPreferencesKey("user_type")
    internal val USER_ADMIN_KEY = booleanPreferencesKey("user_admin")
    internal val HOME_URL_KEY = stringPreferencesKey("home_url")
    internal val SESSAO_KEY = stringPreferencesKey("sessao")
    internal val FCM_TOKEN_KEY = stringPreferencesKey("fcm_token")
    internal val PUSH_ENABLED_KEY = booleanPreferencesKey("push_enabled")
    internal val THEME_PREFERENCE_KEY = stringPreferencesKey("theme_preference")
    internal val QUIET_HOURS_ENABLED_KEY = booleanPreferencesKey("quiet_hours_enabled")
    internal val QUIET_HOURS_START_KEY = stringPreferencesKey("quiet_hours_start")
    internal val QUIET_HOURS_END_KEY = stringPreferencesKey("quiet_hours_end")
    internal val QUIET_HOURS_DAYS_KEY = stringSetPreferencesKey("quiet_hours_days")
    internal val SILENCIADOS_KEY = stringSetPreferencesKey("notif_silenciados")

    val isLoggedInFlow: Flow<Boolean> = AuthRepositoryLoggedInFlow(dataStore.data, this)
    val domainFlow: Flow<String?> = DomainFlow(dataStore.data, this)
    val emailFlow: Flow<String?> = AuthRepositoryEmailFlow(dataStore.data, this)
    val homeUrlFlow: Flow<String?> = AuthRepositoryHomeUrlFlow(dataStore.data, this)
    /**
     * Push counts as enabled until it is explicitly set to false.
     */
    val pushEnabledFlow: Flow<Boolean> = PushEnabledFlow(dataStore.data, this)
    val themePreferenceFlow: Flow<String> = ThemeFlow(dataStore.data, this)

    val quietHoursEnabledFlow: Flow<Boolean> = QuietHoursEnabledFlow(dataStore.data, this)
    val quietHoursStartFlow: Flow<String> = QuietHoursStartFlow(dataStore.data, this)
    val quietHoursEndFlow: Flow<String> = QuietHoursEndFlow(dataStore.data, this)

    val quietHoursDaysFlow: Flow<Set<String>> = QuietHoursDaysFlow(dataStore.data, this)
    val silenciadosFlow: Flow<Set<String>> = AuthRepositorySilencedFlow(dataStore.data, this)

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
    internal suspend fun obterTokenFcm(): String? = try {
        // The listener resumes exactly once, with null when the task fails; the catch also covers
        // errors thrown before the listener is attached.
        suspendCoroutine { cont ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener(ObterTokenFcmListener(cont))
        }
    } catch (e: Exception) {
        null
    }

    /**
     * The network calls of LoginRequest use blocking execute(), so the whole login runs on the IO
     * dispatcher.
     */
    suspend fun login(domain: String, email: String, password: String, codigo: String = ""): LoginResult =
        withContext(Dispatchers.IO, LoginRequest(domain, this, email, password, codigo))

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
                    dataStore.edit(AtualizarTokenFcmEdit(this@AuthRepository, novo, sessaoNova))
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
        try { FirebaseMessaging.getInstance().deleteToken() } catch (e: Exception) { /* offline/no-op */ }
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
