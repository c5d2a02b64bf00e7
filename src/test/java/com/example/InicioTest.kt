package com.example

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J1 e J4: o app aberto pelo ícone (a entrada de launcher do manifest). */
@RunWith(AndroidJUnit4::class)
class InicioTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<VpsSyncApplication>()
    private val peloIcone = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun deslogadoMostraEntrarELogadoMostraMonitor() {
        ActivityScenario.launch<MainActivity>(peloIcone).use {
            compose.esperarTexto("Entrar")
        }
        guardarSessao(app)
        ActivityScenario.launch<MainActivity>(peloIcone).use {
            compose.esperarTexto("Abrir painel")
            compose.esperarTexto("corretor@imobiliaria.test")
        }
    }

    @Test
    fun temaEscuroGuardadoDaAsBarrasEscurasEPedePermissaoDeAvisos() {
        runBlocking { app.authRepository.setThemePreference("dark") }
        ActivityScenario.launch<MainActivity>(peloIcone).use { cena ->
            compose.esperarTexto("Entrar")
            var barrasClaras = true // o tema guardado chega do DataStore depois da primeira tela
            compose.esperar {
                cena.onActivity { a -> barrasClaras = WindowCompat.getInsetsController(a.window, a.window.decorView).isAppearanceLightStatusBars }
                !barrasClaras
            }
            cena.onActivity { a ->
                val pedido = shadowOf(a).lastRequestedPermission.requestedPermissions.toList()
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), pedido)
            }
        }
    }

    @Test
    fun logadoSemSessaoGuardadaVoltaAoEntrar() {
        val repo = app.authRepository
        runBlocking { repo.dataStore.edit { it[repo.IS_LOGGED_IN_KEY] = true; it[repo.DOMAIN_KEY] = "https://imobiliaria.test" } }
        ActivityScenario.launch<MainActivity>(peloIcone).use {
            compose.esperar { runBlocking { !repo.isLoggedInFlow.first() } }
            compose.esperarTexto("Entrar")
            assertNull(runBlocking { repo.dominio() })
        }
    }
}
