package com.example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowLooper

// O que os testes das telas usam em comum.

/** Espera rodando a fila da thread principal: é nela que as corrotinas do app retomam. */
fun ComposeTestRule.esperar(cond: () -> Boolean) = waitUntil(20_000) { ShadowLooper.idleMainLooper(); cond() }

fun ComposeTestRule.esperarTexto(texto: String) = esperar { onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

fun acharWebView(v: View): WebView? = when (v) {
    is WebView -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { acharWebView(v.getChildAt(it)) }
    else -> null
}

/** Grava uma sessão como a que o login deixa. */
fun guardarSessao(app: VpsSyncApplication, dominio: String = "https://imobiliaria.test") = runBlocking {
    val repo = app.authRepository
    repo.dataStore.edit {
        it[repo.IS_LOGGED_IN_KEY] = true
        it[repo.DOMAIN_KEY] = dominio
        it[repo.EMAIL_KEY] = "corretor@imobiliaria.test"
        it[repo.SESSAO_KEY] = "sessao-1"
        it[repo.FCM_TOKEN_KEY] = "token-1"
        it[repo.HOME_URL_KEY] = "$dominio/editar/adminpage/realestate/index.php"
    }
    assertEquals(true, repo.isLoggedInFlow.first())
}
