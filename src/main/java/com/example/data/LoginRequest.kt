/*
 * Logs in by sending a blocking form POST to the site's app_auth.php endpoint and maps the outcome
 * to a LoginResult. The domain is normalized and an FCM token is fetched first, and either one
 * failing returns an error before any network call. A successful reply must carry a session.
 * Domain, e-mail, session, token, optional user fields and a checked home URL are then written to
 * the repository's DataStore in one edit. Network exceptions become error results, except
 * cancellation, which is rethrown.
 */
package com.example.data

import androidx.datastore.preferences.core.edit

import java.net.HttpURLConnection
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

/**
 * Entra no servidor com e-mail/senha, enviando o token FCM deste aparelho.
 *
 * Quando o servidor pede o código de verificação em duas etapas, devolve
 * [LoginResult.CodigoNecessario]; se [codigo] não estiver em branco, ele vai
 * junto no envio.
 */
internal class LoginRequest(
    private val domain: String,
    private val repository: AuthRepository,
    private val email: String,
    private val password: String,
    private val codigo: String,
) : suspend (CoroutineScope) -> LoginResult {
    override suspend fun invoke(scope: CoroutineScope): LoginResult {
        return try {
            // Every URL below and the stored domain use this normalized value, not the raw domain
            // text.
            val base = AuthRepository.normalizarDominio(domain)
                ?: return LoginResult.Erro("Endereço do site inválido. Ex.: meusite.com.br")

            // The token is fetched before the request is built because it is always sent as
            // fcm_token, so a null token ends the login without contacting the site.
            val fcmToken = repository.obterTokenFcm()
                ?: return LoginResult.Erro(
                    "Não foi possível ativar as notificações neste aparelho. Verifique a internet e tente de novo.",
                )

            val form = FormBody.Builder()
                .add("email", email.trim())
                .add("password", password)
                .add("fcm_token", fcmToken)
            // The code is sent only when it is not blank, so an attempt without it lets the server
            // answer 2fa_required.
            if (codigo.isNotBlank()) form.add("codigo", codigo.trim())

            val request = Request.Builder()
                .url("$base/api/app_auth.php")
                .post(form.build())
                .build()

            // execute() blocks the calling thread, and use closes the response even on the early
            // returns below.
            Http.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A body that is not JSON becomes null here, so it is reported through the error
                // branch instead of falling into the general connection catch.
                val json = try {
                    JSONObject(body)
                } catch (e: JSONException) {
                    null
                }

                // Success needs all three: status 200, a parsed object and success true. For
                // example, 200 with success false still takes the error branch.
                val ok = json?.optBoolean("success", false) == true
                if (response.code != HttpURLConnection.HTTP_OK || json == null || !ok) {
                    // An absent message gives an empty code, which leaves only the status-based
                    // branches able to match.
                    val code = json?.optString("message", "") ?: ""
                    // Conta com 2FA: não é senha errada, é só uma etapa a mais.
                    if (code == "2fa_required") {
                        // The e-mail passed back is whatever the server sent, possibly empty, and
                        // nothing is saved at this step.
                        return@use LoginResult.CodigoNecessario(json?.optString("email", "") ?: "")
                    }
                    // Branches are tried in order. A 401 carrying invalid_email gets the wrong
                    // e-mail or password text, and a 500 with a known code gets that code's text.
                    return@use LoginResult.Erro(
                        when {
                            code == "2fa_invalid" ->
                                "Código incorreto ou vencido. Confira o e-mail ou peça outro."
                            code == "too_many_attempts" || response.code == 429 ->
                                "Muitas tentativas erradas. Aguarde 15 minutos e tente de novo."
                            code == "sistema_bloqueado" ->
                                "Acesso suspenso. Fale com o administrador do sistema."
                            response.code == HttpURLConnection.HTTP_UNAUTHORIZED ->
                                "E-mail ou senha inválidos"
                            code == "invalid_email" ->
                                "E-mail inválido"
                            code == "invalid_password" ->
                                "Senha inválida"
                            code == "invalid_fcm_token" ->
                                "Falha ao ativar as notificações. Tente novamente."
                            // This branch is reached only when no earlier code matched, for
                            // example a 503 with an unrecognised message.
                            response.code >= 500 ->
                                "Erro no servidor. Tente novamente mais tarde."
                            else ->
                                "Não foi possível entrar (código ${response.code})."
                        },
                    )
                }

                // Sem `sessao`, o servidor do site é de uma versão antiga.
                val sessao = json.optString("sessao", "")
                // The check runs before anything is stored, so a reply without a session leaves
                // any saved login untouched.
                if (sessao.isEmpty()) {
                    return@use LoginResult.Erro(
                        "O servidor deste site ainda não foi atualizado para esta versão do aplicativo.",
                    )
                }

                val user = json.optJSONObject("user")
                val homeUrlServidor = json.optString("home_url", "")
                // Só aceita a página inicial enviada se ela for deste site.
                val homeUrl = if (AuthRepository.linkDoSite(homeUrlServidor, base)) {
                    homeUrlServidor
                } else {
                    "$base/editar/adminpage/realestate/index.php"
                }

                // One edit commits every key together, so readers never see the new domain saved
                // without its session.
                repository.dataStore.edit { prefs ->
                    prefs[repository.DOMAIN_KEY] = base
                    prefs[repository.EMAIL_KEY] = email.trim()
                    prefs[repository.IS_LOGGED_IN_KEY] = true
                    prefs[repository.SESSAO_KEY] = sessao
                    prefs[repository.FCM_TOKEN_KEY] = fcmToken
                    // Without a user object, the user id, name, type and admin flag keep whatever
                    // a previous login stored.
                    if (user != null) {
                        // Missing fields fall back to 0, empty strings and false.
                        prefs[repository.USER_ID_KEY] = user.optInt("id", 0)
                        prefs[repository.USER_NAME_KEY] = user.optString("name", "")
                        prefs[repository.USER_TYPE_KEY] = user.optString("type", "")
                        prefs[repository.USER_ADMIN_KEY] = user.optBoolean("admin", false)
                    }
                    prefs[repository.HOME_URL_KEY] = homeUrl
                }
                LoginResult.Ok
            }
        } catch (e: UnknownHostException) {
            LoginResult.Erro("Site não encontrado. Confira o endereço.")
        } catch (e: SSLException) {
            LoginResult.Erro("Conexão segura (HTTPS) falhou com este site.")
        } catch (e: CancellationException) {
            // A cancelled caller stops here instead of getting a connection failure.
            throw e
        } catch (e: Exception) {
            // Timeouts and every other failure end up here. The specific catches above must stay
            // before this general one.
            LoginResult.Erro("Falha de conexão. Verifique a internet.")
        }
    }
}
