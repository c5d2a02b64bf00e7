/*
 * Keeps links on the site inside the WebView and sends all other links out through abrirFora. When
 * a page on dominio starts loading the login page, it stops that load and logs in again in the
 * background. ssoTentadoState, shared with the caller, limits this to one try until a page that is
 * not a login page starts loading. destinoPedidoState supplies the fallback destination after
 * login. When any page finishes, cookies are flushed and the refresh spinner in swipeState is
 * stopped.
 */
package com.example.ui

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.MainViewModel
import com.example.data.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.URLEncoder

// ─────────────────────────────────────────────────────────────────────────────
// WebViewClient — intercepta navegação do site
// ─────────────────────────────────────────────────────────────────────────────
internal class PainelNavegadorWebViewClient(
    private val dominio: String?,
    private val scope: CoroutineScope,
    private val ssoTentadoState: MutableState<Boolean>,
    private val destinoPedidoState:MutableState<String>,
    private val viewModel:MainViewModel,
    private val swipeState: MutableState<SwipeRefreshLayout?>,
) : WebViewClient() {

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        val urlStr = uri.toString()
        return if (AuthRepository.linkDoSite(urlStr, dominio)) {
            false // o próprio WebView carrega
        } else {
            abrirFora(view.context, uri, urlStr)
            true // QUALQUER link de outro site sai do app
        }
    }

    override fun onPageStarted(view: WebView, pUrl: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, pUrl, favicon)
        val u = pUrl ?: return

        when {
            // Sessão expirou e voltamos à tela de login → auto-login transparente (1 vez)
            u.contains("/login_area.php") && !ssoTentadoState.value && AuthRepository.linkDoSite(u, dominio) -> {
                // Set before the async login, so loading the login page again during this attempt
                // does not start a second one.
                ssoTentadoState.value=true
                // Stops the login page load, so it is not shown while the single sign-on request
                // runs.
                view.stopLoading()
                // Only a redirect_to under the realestate admin path is kept. For example,
                // ?redirect_to=/editar/adminpage/realestate/5 is used, while ?redirect_to=/outra
                // falls back to destinoPedidoState.
                val destino = Uri.parse(u)
                    .getQueryParameter("redirect_to")
                    ?.takeIf { it.startsWith("/editar/adminpage/realestate/") }
                    ?: destinoPedidoState.value
                scope.launch {
                    val sso = viewModel.loginUnico()
                    if (sso != null) {
                        // Um ÚNICO postUrl: gera sessão + redireciona já no destino.
                        val corpo = "t=${URLEncoder.encode(sso.second, "UTF-8")}&destino=${URLEncoder.encode(destino, "UTF-8")}"
                        view.postUrl(sso.first, corpo.toByteArray())
                    } else {
                        // Without a token the login page loads normally, and ssoTentadoState stays
                        // true, so this reload does not retry.
                        view.loadUrl(u)
                    }
                }
            }
            // Voltou a uma página que não é de login (login concluído / navegação normal)
            !u.contains("/login_area.php") && !u.contains("/app_entrar.php") -> {
                // Pages on app_entrar.php neither trigger an attempt nor reset the flag.
                ssoTentadoState.value=false
            }
        }
    }

    override fun onPageFinished(view: WebView, pUrl: String?) {
        // grava cookies no disco (persistência entre aberturas)
        CookieManager.getInstance().flush()
        // Clears the pull-to-refresh spinner; this does nothing when no layout is attached.
        swipeState.value?.isRefreshing = false
        super.onPageFinished(view, pUrl)
    }
}
