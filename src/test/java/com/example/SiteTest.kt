package com.example

import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.Http
import com.example.data.LoginResult
import com.example.data.SyncItem
import com.example.service.VpsMessagingService
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.site.SiteStandIn

/**
 * J2, J3, J6, J8, J12 e o SSO do J13 pelo código do app contra o site substituto. O pom desliga o
 * Conscrypt do Robolectric: com ele à frente dos provedores, o TLS do JDK (o do servidor) não inicia.
 */
@RunWith(AndroidJUnit4::class)
class SiteTest {
    /**
     * An empty rule is enough because each test launches MainActivity itself through
     * ActivityScenario with its own intent; the rule only provides node lookup and waiting.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<VpsSyncApplication>()
    private val auth get() = app.authRepository
    /**
     * The intent the home-screen icon would send; the !! fails the test at once if the package has
     * no launch activity.
     */
    private val peloIcone get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    /**
     * Created in preparar before every test and stopped in parar after it, so no test sees another
     * test's server or sessions.
     */
    private lateinit var site: SiteStandIn
    private val base get() = "https://imobiliaria.test:${site.porta}"

    @Before fun preparar() {
        site = SiteStandIn(0)
        // Empties the history and every stored preference, so no session, token or theme carries
        // over; runBlocking finishes both before the test body starts.
        runBlocking { app.repository.clear(); auth.dataStore.edit { it.clear() } }
    }

    @After fun parar() = site.parar()

    /**
     * Stored (push token, site session) pair, or null when signed out; tests read first as the
     * token and second as the session.
     */
    private fun cred() = runBlocking { auth.credenciais() }

    private fun entrarNaTela(email: String, senha: String) {
        compose.esperarTexto("Entrar")
        compose.onNodeWithText("Endereço do site").performTextInput("imobiliaria.test:${site.porta}")
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Senha").performTextInput(senha)
        compose.onNodeWithText("Entrar").performClick()
    }

    /** Uma sessão de verdade no site, pelo login do repositório (o token vem pelo looper principal). */
    private fun entrarPeloRepositorio(): Pair<String, String> {
        // Runs login on the IO dispatcher and polls with compose.esperar instead of awaiting on
        // this thread, because the token login needs comes through the main looper, which blocking
        // here would hold up.
        val r = CoroutineScope(Dispatchers.IO).async { auth.login("imobiliaria.test:${site.porta}", CORRETOR, "senha123") }
        compose.esperar { r.isCompleted }
        // The deferred has already completed, so await returns at once; any result other than Ok
        // fails before the credentials are read.
        assertEquals(LoginResult.Ok, runBlocking { r.await() })
        return cred()!!
    }

    @Test
    fun j2_corretorEntraESessaoFicaGuardada() {
        // No session is stored yet, so launching from the icon must show the login screen.
        ActivityScenario.launch<MainActivity>(peloIcone).use {
            // A wrong password first, to check the error message and that the form stays usable
            // for a retry.
            entrarNaTela(CORRETOR, "errada")
            compose.esperarTexto("E-mail ou senha inválidos")
            // Replacement rather than input, so the correct password is not appended to the wrong
            // one.
            compose.onNodeWithText("Senha").performTextReplacement("senha123")
            compose.onNodeWithText("Entrar").performClick()
            compose.esperarTexto("Abrir painel")
            val (_, sessao) = cred()!!
            assertTrue(site.sessaoAtiva(sessao))
            // The typed address had no scheme; the stored domain must be the https origin with the
            // port.
            assertEquals(base, runBlocking { auth.dominio() })
        }
    }

    @Test
    fun j3_gerenteConfirmaOCodigo() {
        ActivityScenario.launch<MainActivity>(peloIcone).use {
            // This account gets an e-mailed code step instead of signing in directly.
            entrarNaTela(GERENTE, "senha123")
            compose.esperarTexto("Enviamos um código para g*****@imobiliaria.test")
            compose.onNodeWithText("Cancelar").performClick()
            compose.esperarTexto(GERENTE) // site e e-mail continuam preenchidos; a senha não
            compose.onNodeWithText("Senha").performTextInput("senha123")
            compose.onNodeWithText("Entrar").performClick()
            compose.esperarTexto("Enviamos um código para g*****@imobiliaria.test")
            val primeiro = site.ultimoCodigo(GERENTE)!!
            // Three digits must trigger the six-digit length message.
            compose.onNodeWithText("Código").performTextInput("123")
            compose.onNodeWithText("Confirmar").performClick()
            compose.esperarTexto("Digite os 6 números do código.")
            // A well-formed code that surely differs from the real one: 111111 when the real code
            // is 000000, otherwise 000000.
            compose.onNodeWithText("Código").performTextReplacement(if (primeiro == "000000") "111111" else "000000")
            compose.onNodeWithText("Confirmar").performClick()
            compose.esperarTexto("Código incorreto ou vencido. Confira o e-mail ou peça outro.")
            // A wrong code must keep the screen on the code step, not send it back to the login
            // form.
            compose.onNodeWithText("Enviamos um código para g*****@imobiliaria.test").assertExists()
            compose.onNodeWithText("Reenviar código").performClick()
            compose.esperar { // o site já mudou o código e o app já tem a resposta (campo de novo habilitado)
                site.ultimoCodigo(GERENTE) != primeiro &&
                    compose.onAllNodes(hasText("Código") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Código").performTextReplacement(site.ultimoCodigo(GERENTE)!!)
            compose.onNodeWithText("Confirmar").performClick()
            compose.esperarTexto("Abrir painel")
            // The session created after the code step must be live on the site.
            assertTrue(site.sessaoAtiva(cred()!!.second))
        }
    }

    @Test
    fun j6_tokenNovoMoveASessao() {
        // The first session, kept to prove that the site ends it once the token changes.
        val (_, antiga) = entrarPeloRepositorio()
        // Calls onNewToken on a real service instance, as the messaging library does when the
        // device token rotates; the assertions read the result right after the call returns.
        Robolectric.buildService(VpsMessagingService::class.java).create().get().onNewToken("novo")
        val (token, nova) = cred()!!
        assertEquals("novo", token)
        // A token change must replace the session, not just relabel it: the old one ends on the
        // site and the new one carries the new token.
        assertNotEquals(antiga, nova)
        assertFalse(site.sessaoAtiva(antiga))
        assertEquals("novo", site.tokenDaSessao(nova))
    }

    @Test
    fun j6_aoVoltarOAppLevaOTokenDoAparelhoAoSite() {
        // The token and session from before the device token is discarded.
        val (antigo, sessao) = entrarPeloRepositorio()
        FirebaseMessaging.getInstance().deleteToken() // o próximo token do aparelho será outro
        ActivityScenario.launch<MainActivity>(peloIcone).use {
            // On launch the app must notice that the device token differs from the stored one and
            // register again; the wait ends when the stored token changes.
            compose.esperar { cred()?.first != antigo }
            // Registering again retires the old session on the site and leaves only the new one
            // active.
            assertFalse(site.sessaoAtiva(sessao))
            assertTrue(site.sessaoAtiva(cred()!!.second))
        }
    }

    @Test
    fun j8_whatsappAbreWaMeERecusaLeadDeOutroESessaoVencida() {
        entrarPeloRepositorio()
        // Builds the whatsapp-action intent for MainActivity; only idatendimento changes across
        // the three launches below.
        fun whats(id: String) = Intent(app, MainActivity::class.java).setAction("ACTION_WHATSAPP_API")
            .putExtra("idatendimento", id).putExtra("idproduto", "7").putExtra("idfonte", "3").putExtra("ddi", "55")
        // Lead 101 is one the signed-in account may act on, so the app must start an external VIEW
        // intent.
        ActivityScenario.launch<MainActivity>(whats("101")).use {
            var aberto: Intent? = null
            compose.esperar {
                // Drains started activities until an ACTION_VIEW one appears; the elvis keeps it
                // once found, so a later poll cannot reset it to null.
                aberto = aberto ?: shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
                aberto != null
            }
            assertEquals("https://wa.me/5511987654321", aberto!!.dataString)
        }
        // Lead 102 must be refused with a toast naming another agent.
        ActivityScenario.launch<MainActivity>(whats("102")).use {
            compose.esperar { ShadowToast.getTextOfLatestToast() == "Este lead está com outro corretor." }
        }
        guardarSessao(app, base) // uma sessão que o site não conhece: 401 encerra a local
        ActivityScenario.launch<MainActivity>(whats("101")).use {
            compose.esperar { ShadowToast.getTextOfLatestToast() == "Sua sessão expirou. Entre de novo no aplicativo." }
            // After the 401 the local session is cleared as well as reported; the wait ends when
            // cred returns null.
            compose.esperar { cred() == null }
        }
    }

    @Test
    fun j12_sairEncerraNoSiteELimpaMasGuardaOTema() {
        val (_, sessao) = entrarPeloRepositorio()
        // A dark theme and one history row, so logout can be shown to clear the history but keep
        // the theme.
        runBlocking {
            auth.setThemePreference("dark")
            app.repository.insert(SyncItem(title = "aviso", message = "m"))
        }
        ActivityScenario.launch<MainActivity>(peloIcone).use {
            compose.esperarTexto("Configurações")
            compose.onNodeWithText("Configurações").performClick()
            // performScrollTo brings the button into view before the click, whatever the screen
            // height.
            compose.onNodeWithText("Sair").performScrollTo().performClick()
            // Both effects of logout arrive asynchronously, so the wait needs the credentials gone
            // and the history empty at the same time.
            compose.esperar { cred() == null && runBlocking { app.repository.allItems.first() }.isEmpty() }
            compose.esperarTexto("Entrar")
            // Logout must also end the session on the site, not only on the device.
            assertFalse(site.sessaoAtiva(sessao))
            // The theme is the preference that survives logout.
            assertEquals("dark", runBlocking { auth.themePreferenceFlow.first() })
        }
    }

    @Test
    @Config(shadows = [WebViewQueGuardaPost::class])
    fun j13_loginAreaEntraPeloSso() {
        entrarPeloRepositorio()
        ActivityScenario.launch<MainActivity>(peloIcone).use { cena ->
            compose.esperarTexto("Abrir painel")
            compose.onNodeWithText("Abrir painel").performClick()
            compose.esperarTexto("Atendimentos")
            // The WebView is found by walking the view tree on the activity's thread; the var
            // carries it out of onActivity.
            var wv: WebView? = null
            cena.onActivity { wv = acharWebView(it.window.decorView) }
            val webView = wv!!
            // Simulates the panel starting to load the site's login page, which the app's
            // WebViewClient must turn into a token post to the app entry page.
            shadowOf(webView).webViewClient.onPageStarted(webView, "$base/editar/login_area.php", null)
            val sombra = Shadow.extract<WebViewQueGuardaPost>(webView)
            // Waits until the shadow has recorded a post, since onPageStarted need not post
            // synchronously.
            compose.esperar { sombra.post != null }
            val (url, corpo) = sombra.post!!
            assertEquals("$base/editar/app_entrar.php", url)
            // The body must be exactly t= with lowercase hex, then the URL-encoded destination;
            // the message argument prints the actual body on failure.
            assertTrue(corpo, corpo.matches(Regex("t=[0-9a-f]+&destino=%2Feditar%2Fadminpage%2Frealestate%2Findex.php")))
            // O site aceita o token postado e leva ao destino pedido.
            val pedido = Request.Builder().url(url)
                .post(corpo.toRequestBody("application/x-www-form-urlencoded".toMediaType())).build()
            // newBuilder keeps Http.client's configuration and only turns off redirects, so the
            // 3xx response and its Location header reach the test.
            Http.client.newBuilder().followRedirects(false).build().newCall(pedido).execute().use {
                assertEquals("$base/editar/adminpage/realestate/index.php", it.header("Location"))
            }
        }
    }


    private companion object {
        const val CORRETOR = "corretor@imobiliaria.test"
        const val GERENTE = "gerente@imobiliaria.test"
    }
}

/** O ShadowWebView não guarda postUrl; este guarda o último (url, corpo). */
@Implements(WebView::class)
class WebViewQueGuardaPost : ShadowWebView() {
    /**
     * The last (url, body) given to postUrl, or null until a call arrives; each call overwrites
     * it.
     */
    var post: Pair<String, String>? = null

    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        // Kotlin's String(ByteArray) decodes UTF-8, so the form body can be matched as text.
        post = url to String(postData)
    }
}
