/*
 * Exposes stored settings, login state and the sync log to the UI as StateFlows, and turns UI
 * actions into repository writes launched in viewModelScope. URLs to be shown are published
 * through intentUrl, and the consumer resets it with clearIntentUrl after handling. The WhatsApp
 * action posts lead ids with the stored credentials to the site's API. It then either opens the
 * returned link or shows a toast and falls back to the CRM URL through openUrl. A 401 ends in
 * logout, which wipes credentials, the log and WebView data, and creating the ViewModel starts a
 * purge of log entries older than 15 days.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AuthRepository
import com.example.data.Http
import com.example.data.SyncItem
import com.example.data.SyncRepository
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MainViewModel(
    private val repository: SyncRepository,
    internal val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Holds a URL waiting to be opened; a StateFlow does not re-emit a value equal to its current
     * one, so clearIntentUrl must reset it to null before the same URL can be delivered again.
     */
    private val _intentUrl = MutableStateFlow<String?>(null)
    val intentUrl: StateFlow<String?> = _intentUrl

    /**
     * Each stateIn keeps its upstream collected until 5 seconds after the last subscriber leaves,
     * and shows the given default until the repository's first emission, so here nothing reads as
     * silenced before loading.
     */
    val silenciados: StateFlow<Set<String>> = authRepository.silenciadosFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())
    val domain: StateFlow<String?> = authRepository.domainFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val email: StateFlow<String?> = authRepository.emailFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val homeUrl: StateFlow<String?> = authRepository.homeUrlFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val syncItems: StateFlow<List<SyncItem>> = repository.allItems
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Until stored values arrive, push is on, the theme is "system" and quiet hours are off with a
     * 22:00 to 08:00 window.
     */
    val pushEnabled: StateFlow<Boolean> = authRepository.pushEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    val themePreference: StateFlow<String> = authRepository.themePreferenceFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "system")
    val quietHoursEnabled: StateFlow<Boolean> = authRepository.quietHoursEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val quietHoursStart: StateFlow<String> = authRepository.quietHoursStartFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "22:00")
    val quietHoursEnd: StateFlow<String> = authRepository.quietHoursEndFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "08:00")
    val quietHoursDays: StateFlow<Set<String>> = authRepository.quietHoursDaysFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000),
            setOf("MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY","SUNDAY"))

    init {
        viewModelScope.launch {
            // 15 × 24 × 3600 × 1000 = 1,296,000,000 ms, so entries older than fifteen days before
            // now are deleted once per ViewModel instance.
            val threshold = System.currentTimeMillis() - (15L * 24 * 3600 * 1000)
            repository.deleteOlderThan(threshold)
        }
    }

    fun openUrl(url: String) {
        viewModelScope.launch {
            val dominio = authRepository.dominio()
            // Only URLs that linkDoSite accepts for the stored dominio are published; any other
            // URL is dropped without notice.
            if (AuthRepository.linkDoSite(url, dominio)) {
                _intentUrl.value = url
            }
        }
    }

    fun clearIntentUrl() {
        _intentUrl.value = null
    }

    fun abrirPainel(caminho: String) {
        viewModelScope.launch {
            val dominio = authRepository.dominio() ?: return@launch
            // removePrefix strips a single leading slash, so caminho "/lista" and "lista" both end
            // in ".../realestate/lista"; with no stored dominio nothing is published.
            _intentUrl.value = "$dominio/editar/adminpage/realestate/${caminho.removePrefix("/")}"
        }
    }

    suspend fun loginUnico(): Pair<String, String>? = authRepository.loginUnico()

    fun silenciar(tipos: Collection<String>, silenciar: Boolean) {
        viewModelScope.launch {
            authRepository.setSilenciados(tipos, silenciar)
        }
    }

    fun handleWhatsAppApiAction(
        idatendimento: String,
        idproduto: String,
        idfonte: String,
        ddi: String,
        crmUrlFallback: String,
        context: Context
    ) {
        // The application context is captured so the coroutine, which may outlive the calling
        // screen, holds no Activity reference; starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK below.
        val appContext = context.applicationContext
        viewModelScope.launch {
            // Avisar que falhou e abrir o link do CRM — usado quando a API
            // não está disponível (sem login, sessão expirada, lead sem telefone etc.)
            suspend fun falhou(mensagem: String) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(appContext, mensagem, Toast.LENGTH_LONG).show()
                }
                if (crmUrlFallback.isNotEmpty()) {
                    // openUrl applies the linkDoSite check, so a fallback URL outside the site is
                    // ignored after the toast is shown.
                    openUrl(crmUrlFallback)
                }
            }

            try {
                val dominio = authRepository.dominio()
                val credenciais = authRepository.credenciais()
                // A non-numeric id such as "12a" fails toIntOrNull and gets the login message; a
                // valid id is still sent as its original string.
                if (dominio == null || credenciais == null || idatendimento.toIntOrNull() == null) {
                    falhou("Entre no aplicativo para usar esta ação.")
                    return@launch
                }

                val json = JSONObject().apply {
                    put("fcm_token", credenciais.first)
                    put("sessao", credenciais.second)
                    put("idatendimento", idatendimento)
                    put("idproduto", idproduto)
                    put("idfonte", idfonte)
                    put("ddi", ddi)
                }
                val request = Request.Builder()
                    .url("$dominio/api/crm_whatsapp.php")
                    .post(
                        json.toString().toRequestBody(
                            "application/json; charset=utf-8".toMediaTypeOrNull()
                        )
                    )
                    .build()

                // The blocking execute runs on the IO dispatcher and use closes the response; a
                // missing body becomes "", which fails JSON parsing below and leaves resposta
                // null.
                val (codigo, corpo) = withContext(Dispatchers.IO) {
                    Http.client.newCall(request).execute().use { response ->
                        response.code to (response.body?.string() ?: "")
                    }
                }

                val resposta = try { JSONObject(corpo) } catch (e: Exception) { null }
                val whatsappUrl = resposta?.optString("whatsapp_url", "") ?: ""
                // Only links with these three prefixes are opened; any other whatsapp_url, even
                // with success true, falls through to the message checks and then to the generic
                // toast.
                val urlConfiavel = whatsappUrl.startsWith("https://wa.me/") ||
                    whatsappUrl.startsWith("https://api.whatsapp.com/") ||
                    whatsappUrl.startsWith("whatsapp://")

                // Success needs all three conditions; a 401 is checked before the message values,
                // so an expired session always ends in logout whatever message the body carries.
                if (codigo == 200 && resposta?.optBoolean("success", false) == true && urlConfiavel) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    appContext.startActivity(intent)
                } else if (codigo == 401) {
                    falhou("Sua sessão expirou. Entre de novo no aplicativo.")
                    // logout runs after the toast is launched, clearing credentials so the next
                    // attempt takes the login branch.
                    logout()
                } else if (resposta?.optString("message") == "atendimento_de_outro_corretor") {
                    falhou("Este lead está com outro corretor.")
                } else if (resposta?.optString("message") == "lead_sem_telefone") {
                    falhou("Este lead não tem telefone cadastrado.")
                } else {
                    falhou("Não foi possível iniciar o WhatsApp, tente novamente")
                }
            } catch (e: Exception) {
                // Any exception, such as a network failure or startActivity finding no app for the
                // link, ends in the generic toast and the CRM fallback.
                falhou("Não foi possível iniciar o WhatsApp, tente novamente")
            }
        }
    }

    fun sincronizarTokenFcm() {
        viewModelScope.launch {
            val credenciais = authRepository.credenciais() ?: return@launch
            try {
                // The success listener is not suspending, so the update is launched as a new
                // coroutine; it runs only when the current token is non-empty and differs from the
                // stored credenciais.first.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { atual ->
                    if (!atual.isNullOrEmpty() && atual != credenciais.first) {
                        viewModelScope.launch {
                            authRepository.atualizarTokenFcm(atual)
                        }
                    }
                }
            } catch (e: Exception) {
                // sincronização silenciosa
            }
        }
    }

    fun setThemePreference(theme: String) { viewModelScope.launch { authRepository.setThemePreference(theme) } }

    fun togglePushNotifications(enabled: Boolean) {
        viewModelScope.launch {
            authRepository.setPushEnabled(enabled)
        }
    }

    fun setQuietHoursEnabled(enabled: Boolean) { viewModelScope.launch { authRepository.setQuietHoursEnabled(enabled) } }
    fun setQuietHoursStart(time: String) { viewModelScope.launch { authRepository.setQuietHoursStart(time) } }
    fun setQuietHoursEnd(time: String) { viewModelScope.launch { authRepository.setQuietHoursEnd(time) } }
    fun setQuietHoursDays(days: Set<String>) { viewModelScope.launch { authRepository.setQuietHoursDays(days) } }

    fun logout() {
        viewModelScope.launch {
            // Credentials are cleared first, then the sync log, then WebView cookies and storage
            // on the main thread; exceptions from the WebView calls are swallowed so they cannot
            // abort the logout.
            authRepository.logout()
            repository.clear()
            // Limpar sessão do WebView (cookies + storage)
            withContext(Dispatchers.Main) {
                try {
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    WebStorage.getInstance().deleteAllData()
                } catch (_: Exception) {}
            }
        }
    }

    fun deleteNotification(id: Int) {
        viewModelScope.launch {
            // Removes a single log entry by id, while clearLog empties the whole repository, the
            // same step logout performs.
            repository.delete(id)
        }
    }

    fun clearLog() {
        viewModelScope.launch {
            repository.clear()
        }
    }
}
