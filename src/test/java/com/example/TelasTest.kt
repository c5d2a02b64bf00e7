/*
 * Checks the main screens with no server behind them: login form validation, the history list,
 * history links and the monitor opening the panel, and the settings toggles. A TestWatcher runs
 * before the compose rule launches MainActivity and seeds the preferences. Every test whose name
 * does not start with j2 therefore opens already signed in to a fixed session. History rows are
 * written straight into the repository and read back from it to confirm what the UI did.
 */
package com.example

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.SyncItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TelasTest {
    private val app get() = ApplicationProvider.getApplicationContext<VpsSyncApplication>()
    /**
     * Not a rule by itself; it is chained inside preparo so the activity launches only after the
     * preferences are written.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // Antes de abrir a tela: histórico vazio e, fora do J2, uma sessão já guardada.
    private val preparo = object : TestWatcher() {
        // Clears the history and every preference, then stores a session unless the test name
        // starts with j2; runBlocking<Unit> fixes the return type that starting needs, since the
        // block ends in edit's result.
        override fun starting(d: Description) = runBlocking<Unit> {
            app.repository.clear()
            val auth = app.authRepository
            auth.dataStore.edit { p ->
                p.clear()
                if (!d.methodName.startsWith("j2")) {
                    // Values written directly instead of through a login; the monitor test checks
                    // the domain and e-mail shown from them.
                    p[auth.IS_LOGGED_IN_KEY] = true
                    p[auth.SESSAO_KEY] = "sessao-teste"
                    p[auth.FCM_TOKEN_KEY] = "token-teste"
                    p[auth.DOMAIN_KEY] = "https://imobiliaria.test"
                    p[auth.EMAIL_KEY] = "ana@imobiliaria.test"
                }
            }
        }
    }

    /**
     * preparo is the outer rule, so it finishes before compose starts MainActivity; the other
     * order would let the activity read empty preferences.
     */
    @get:Rule
    val regras: RuleChain = RuleChain.outerRule(preparo).around(compose)

    /**
     * Titles in the repository's order, which j10 expects to be newest first.
     */
    private fun titulos() = runBlocking { app.repository.allItems.first() }.map { it.title }

    @Test
    fun j2_campoVazioEEnderecoInvalidoAvisam() {
        compose.esperarTexto("Entrar")
        // Submitting an empty form must show the fill-all-fields warning.
        compose.onNodeWithText("Entrar").performClick()
        compose.onNodeWithText("Preencha todos os campos").assertIsDisplayed()
        // The other fields are filled, so only the address check can produce the message.
        compose.onNodeWithText("Endereço do site").performTextInput("localhost")
        compose.onNodeWithText("E-mail").performTextInput("ana@imobiliaria.test")
        compose.onNodeWithText("Senha").performTextInput("x")
        compose.onNodeWithText("Entrar").performClick()
        compose.esperarTexto("Endereço do site inválido. Ex.: meusite.com.br")
    }

    @Test
    fun j10_historicoExcluiELimpa() {
        val agora = System.currentTimeMillis()
        runBlocking {
            // Timestamps a minute apart make the order certain, with the newer row listed first.
            app.repository.insert(SyncItem(title = "Aviso antigo", message = "a", timestamp = agora - 60_000))
            app.repository.insert(SyncItem(title = "Aviso novo", message = "b", timestamp = agora))
        }
        compose.esperarTexto("Histórico")
        compose.onNodeWithText("Histórico").performClick()
        compose.esperarTexto("Aviso antigo")
        // Mais nova primeiro: o primeiro "Excluir" é o do aviso novo.
        compose.onAllNodesWithContentDescription("Excluir")[0].performClick()
        // The deletion must reach the database first, and then the row must leave the screen,
        // which can take another recomposition.
        compose.esperar { titulos() == listOf("Aviso antigo") }
        compose.esperar { compose.onAllNodesWithText("Aviso novo").fetchSemanticsNodes().isEmpty() }
        // Clearing must empty both the screen, seen through the empty-state text, and the
        // repository.
        compose.onNodeWithText("Limpar histórico").performClick()
        compose.esperarTexto("Nenhuma notificação")
        assertEquals(emptyList<String>(), titulos())
    }

    @Test
    fun j10_linhaComLinkDoSiteAbreNoPainel() {
        val link = "https://imobiliaria.test/editar/adminpage/realestate/atendimento.php?id=7"
        // A row whose link is on the signed-in site's domain; tapping it must open the panel at
        // that link.
        runBlocking { app.repository.insert(SyncItem(title = "Lead novo", message = "c", url = link)) }
        compose.esperarTexto("Histórico")
        compose.onNodeWithText("Histórico").performClick()
        compose.esperarTexto("Lead novo")
        compose.onNodeWithText("Lead novo").performClick()
        compose.esperarTexto("Atendimentos")
        val webView = acharWebView(compose.activity.window.decorView)!!
        // The WebView can load after the tab appears, so the wait polls the shadow's last URL.
        compose.esperar { shadowOf(webView).lastLoadedUrl == link }
    }

    @Test
    fun j11_configuracoesGuardam() {
        compose.esperarTexto("Configurações")
        compose.onNodeWithText("Configurações").performClick()
        // Choosing Escuro must store dark; the write is asynchronous, hence the wait.
        compose.onNodeWithText("Escuro").performScrollTo().performClick()
        compose.esperar { runBlocking { app.authRepository.themePreferenceFlow.first() } == "dark" }
        // Toggling the new-lead type must add atendimento to the silenced set.
        compose.onNodeWithText("Novo lead").performScrollTo().performClick()
        compose.esperar { "atendimento" in runBlocking { app.authRepository.silenciadosFlow.first() } }
    }

    @Test
    fun j13_j14_monitorAbrePainel() {
        // The monitor shows the domain and e-mail that preparo seeded.
        compose.esperarTexto("https://imobiliaria.test")
        compose.esperarTexto("ana@imobiliaria.test")
        compose.onNodeWithText("ana@imobiliaria.test").assertIsDisplayed()
        compose.onNodeWithText("Abrir painel").performClick()
        compose.esperarTexto("Atendimentos")
        compose.onNodeWithText("Clientes").assertIsDisplayed()
        val webView = acharWebView(compose.activity.window.decorView)!!
        compose.esperar { shadowOf(webView).lastLoadedUrl != null }
        // With no link in the intent, the panel opens at the fixed start page on the seeded
        // domain.
        assertEquals("https://imobiliaria.test/editar/adminpage/realestate/index.php", shadowOf(webView).lastLoadedUrl)
    }

}
