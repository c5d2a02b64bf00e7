/*
 * Opens the panel from a stored session and checks the WebView wiring that MainActivity sets up:
 * which links stay inside, back navigation, downloads and file picking. comPainel prepares every
 * test the same way. It launches from the icon, taps the panel button, waits until the WebView has
 * loaded, then passes the scenario and the WebView to the test body. The tests call the WebView's
 * registered client and listeners through Robolectric shadows instead of loading real pages.
 */
package com.example.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.VpsSyncApplication
import com.example.esperarTexto
import com.example.esperar
import com.example.acharWebView
import com.example.guardarSessao
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J13: o painel aberto pelo Monitor, com o seu WebViewClient, WebChromeClient e downloads. */
@RunWith(AndroidJUnit4::class)
class PainelTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<VpsSyncApplication>()
    /**
     * The origin stored as the session's domain; links under it count as the site.
     */
    private val site = "https://imobiliaria.test"


    /**
     * The test body runs inside the use block, so the scenario stays open while it runs and closes
     * afterwards.
     */
    private fun comPainel(bloco: (ActivityScenario<MainActivity>, WebView) -> Unit) {
        runBlocking { app.repository.clear() }
        guardarSessao(app, site)
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { cena ->
            compose.esperarTexto("Abrir painel")
            compose.onNodeWithText("Abrir painel").performClick()
            compose.esperarTexto("Atendimentos")
            var webView: WebView? = null
            cena.onActivity { webView = acharWebView(it.window.decorView) }
            // Waits for the first load, so the test body starts from a WebView that has loaded a
            // page.
            compose.esperar { shadowOf(webView).lastLoadedUrl != null }
            bloco(cena, webView!!)
        }
    }

    @Test
    fun siteFicaNoPainelOutroSaiEVoltarAndaNoHistoricoDepoisFecha() = comPainel { cena, webView ->
        compose.onNodeWithText("Clientes").performClick()
        // The Clientes tab loads its page on the same site.
        assertEquals("$site/editar/adminpage/realestate/pessoa_index.php", shadowOf(webView).lastLoadedUrl)

        val cliente = shadowOf(webView).webViewClient
        // false keeps a same-site link inside the WebView; true hands the foreign one to the
        // system as a VIEW intent, which is checked next.
        assertFalse(cliente.shouldOverrideUrlLoading(webView, pedido("$site/editar/x.php")))
        assertTrue(cliente.shouldOverrideUrlLoading(webView, pedido("https://outro.test/p")))
        val fora = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://outro.test/p", fora.action to fora.dataString)

        // With history behind it, back must call goBack exactly once and stay in the panel;
        // without history, back leaves the panel for the monitor.
        shadowOf(webView).setCanGoBack(true)
        cena.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        cena.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.esperarTexto("Abrir painel")
    }

    @Test
    fun downloadsVaoAoDownloadManagerComOsCookiesEBlobAvisa() = comPainel { _, webView ->
        val baixar = shadowOf(webView).downloadListener
        // A blob URL exists only inside the page, so DownloadManager cannot fetch it and a toast
        // is shown instead.
        baixar.onDownloadStart("blob:$site/abc", "ua", null, "application/pdf", 0)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Este arquivo é gerado na hora"))

        // A session cookie for the site, which the download request must carry.
        CookieManager.getInstance().setCookie(site, "PHPSESSID=abc")
        baixar.onDownloadStart("$site/editar/contrato.pdf", "ua", null, "application/pdf", 0)
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Exactly one request: the blob download above must not have queued one.
        assertEquals(1, dm.requestCount)
        val pedido = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse("$site/editar/contrato.pdf"), pedido.uri)
        // Headers are (name, value) pairs; the Cookie value must contain the session cookie.
        assertTrue(pedido.requestHeaders.any { it.first == "Cookie" && "PHPSESSID=abc" in it.second })
    }

    @Test
    fun campoDeArquivoAbreEscolhaComACameraDoFileProvider() = comPainel { cena, webView ->
        val params = object : WebChromeClient.FileChooserParams() {
            // Image-only open mode with capture off; createIntent returns the plain content
            // picker.
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // true means the client kept the callback to answer later; the empty lambda is that
        // callback, which this test does not inspect.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, {}, params))
        var escolha: Intent? = null
        // The chooser is started for result from the activity, so the activity's shadow records
        // it.
        cena.onActivity { escolha = shadowOf(it).nextStartedActivityForResult.intent }
        assertEquals(Intent.ACTION_CHOOSER, escolha!!.action)
        // The chooser must offer exactly one extra intent, an image capture.
        @Suppress("DEPRECATION")
        val camera = escolha!!.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val saida = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture's output URI comes from a FileProvider whose authority is the package name
        // plus .arquivos.
        assertEquals(app.packageName + ".arquivos", saida.authority)
    }

    /**
     * A main-frame GET with a user gesture, so only the URL differs between the calls.
     */
    private fun pedido(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

}
