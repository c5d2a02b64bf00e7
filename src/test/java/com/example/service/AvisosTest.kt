/*
 * Delivers push messages to VpsMessagingService the way the platform does, then checks what
 * reaches the history, the notification manager and MainActivity. Each test first clears the
 * history and grants the notification permission. A session is stored with guardarSessao only when
 * a test needs one. Muting, quiet hours and link handling are each set through the auth repository
 * before the message is delivered.
 */
package com.example.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.MainViewModel
import com.example.VpsSyncApplication
import com.example.acharWebView
import com.example.esperar
import com.example.esperarTexto
import com.example.guardarSessao
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J5, J7 e J9: avisos push, do serviço do FCM até o painel e o histórico. */
@RunWith(AndroidJUnit4::class)
class AvisosTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<VpsSyncApplication>()
    private val auth get() = app.authRepository
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val linkDoLead = "https://imobiliaria.test/editar/adminpage/realestate/atendimento.php?id=42"
    /**
     * tipo is the value the mute test silences; crm_url is the page a tap must open in the panel.
     */
    private val lead = mapOf("tipo" to "atendimento", "idatendimento" to "42", "crm_url" to linkDoLead,
        "title" to "Novo lead", "body" to "Maria quer visitar")

    @Before fun preparar() {
        runBlocking { app.repository.clear() }
        // Granted, so a missing permission is never why a test sees no notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Entrega o aviso como o Android entrega ao serviço do FCM. */
    private fun receber(dados: Map<String, String>) {
        // A google.message_id extra is added as a real delivery would carry one; every payload
        // entry becomes a string extra.
        val extras = Bundle().apply { putString("google.message_id", "m1"); dados.forEach { (k, v) -> putString(k, v) } }
        // create then startCommand with the messaging event intent, so the message goes through
        // the service's normal intent handling rather than a direct onMessageReceived call.
        Robolectric.buildService(VpsMessagingService::class.java,
            Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras)).create().startCommand(0, 1)
    }

    private fun historico() = runBlocking { app.repository.allItems.first() }
    private fun avisos() = shadowOf(nm).allNotifications
    /**
     * The one notification that is not a group summary; single fails when there are none or
     * several.
     */
    private fun principal() = avisos().single { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }

    @Test
    fun j5_avisoSoComSessaoGuardaEMostraComAcoesDeLead() {
        // With no session stored the message is dropped completely: nothing is stored and nothing
        // is shown.
        receber(lead)
        assertTrue(historico().isEmpty())
        assertTrue(avisos().isEmpty())

        guardarSessao(app)
        receber(lead)
        assertEquals(listOf("Novo lead"), historico().map { it.title })
        val aviso = principal()
        assertEquals("imob_leads", aviso.channelId)
        assertEquals(listOf("Ver no CRM", "Enviar WhatsApp"), aviso.actions.map { it.title.toString() })
        // A group summary in the same group must accompany the lead notification.
        assertTrue(avisos().any { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 && it.group == aviso.group })
    }

    @Test
    fun j5_pushDesligadoTipoSilenciadoOuDiaForaSoGuardam() {
        guardarSessao(app)
        // Today's weekday name, used to build a day set without today.
        val hoje = java.time.LocalDate.now().dayOfWeek.name
        // Rules applied in turn: push off; push on with the lead type silenced; unsilenced but
        // today excluded from the days. Each must store the message yet show nothing, so the
        // history grows by one per round.
        val regras = listOf<suspend () -> Unit>(
            { auth.setPushEnabled(false) },
            { auth.setPushEnabled(true); auth.setSilenciados(listOf("atendimento"), true) },
            { auth.setSilenciados(listOf("atendimento"), false)
              // Every weekday name except today's.
              auth.setQuietHoursDays(java.time.DayOfWeek.entries.map { it.name }.toSet() - hoje) },
        )
        regras.forEachIndexed { i, regra ->
            runBlocking { regra() }
            receber(lead)
            assertEquals(i + 1, historico().size)
            assertTrue(avisos().isEmpty())
        }
    }

    @Test
    fun j5_horarioDeSilencioUsaCanalSilenciosoMesmoCruzandoMeiaNoite() {
        guardarSessao(app)
        val cal = Calendar.getInstance()
        // Minutes since midnight; at 14:30 this is 870, so the common window runs from 13:30 to
        // 15:30, clamped to 00:00 through 23:59 near either end of the day.
        val agora = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // Janela comum (início < fim) em volta de agora, e uma que cruza a meia-noite (início > fim) contendo agora.
        val comum = maxOf(0, agora - 60) to minOf(23 * 60 + 59, agora + 60)
        // A window that crosses midnight and still holds now: from an hour before now until 01:00
        // when now is 12:00 or later, otherwise from 23:00 to an hour after now; at 14:30 it runs
        // from 13:30 to 01:00.
        val cruzando = if (agora >= 12 * 60) (agora - 60) to 60 else (23 * 60) to (agora + 60)
        // Zero-padded HH:mm, e.g. 90 gives 01:30.
        fun hhmm(min: Int) = "%02d:%02d".format(min / 60, min % 60)
        runBlocking { auth.setQuietHoursEnabled(true) }
        for ((inicio, fim) in listOf(comum, cruzando)) {
            runBlocking { auth.setQuietHoursStart(hhmm(inicio)); auth.setQuietHoursEnd(hhmm(fim)) }
            // Clears earlier notifications so principal finds only the one from this delivery.
            nm.cancelAll()
            receber(lead)
            // Inside quiet hours the notification still appears, but on the silent channel.
            assertEquals("vps_sync_channel_silent", principal().channelId)
        }
        // Quiet hours never stop storing: both deliveries are in the history.
        assertEquals(2, historico().size)
    }

    @Test
    fun j7_tocarNoAvisoAbreOPainelNaPaginaDoLead() {
        guardarSessao(app)
        receber(lead)
        // The intent saved inside the notification's content PendingIntent, launched below as a
        // tap would.
        val toque = shadowOf(principal().contentIntent).savedIntent
        // The panel must load exactly the lead's link.
        ActivityScenario.launch<MainActivity>(toque).use { cena ->
            compose.esperar { ultimaUrl(cena) == linkDoLead }
            compose.esperarTexto("Atendimentos")
        }
    }

    @Test
    fun j7_linkDeOutroSiteEIgnorado() {
        guardarSessao(app)
        // A crm_url on a domain other than the stored site.
        val intent = Intent(app, MainActivity::class.java).putExtra("crm_url", "https://outro-site.test/phishing.php")
        ActivityScenario.launch<MainActivity>(intent).use { cena ->
            compose.esperarTexto("Abrir painel")
            compose.waitForIdle()
            // The view model must not keep the foreign URL, and the panel must not open.
            cena.onActivity { assertNull(ViewModelProvider(it)[MainViewModel::class.java].intentUrl.value) }
            assertTrue(compose.onAllNodesWithText("Atendimentos").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun j9_avisoAbertoDoFundoVaiAoHistoricoComOsOutrosExtras() {
        guardarSessao(app)
        // Extras shaped like a message opened while the app was in the background; MainActivity
        // must turn them into one history row.
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("google.message_id", "m9").putExtra("title", "Aluguel pago").putExtra("body", "Apto 12")
            .putExtra("crm_url", linkDoLead).putExtra("k", "v").putExtra("k2", "v2")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.esperar { historico().isNotEmpty() }
            val linha = historico().single()
            assertEquals("Aluguel pago", linha.title)
            assertEquals(linkDoLead, linha.url)
            // Extras beyond the known keys are kept in payload as key=value joined by a comma and
            // space; compared as a set because Bundle order is not fixed.
            assertEquals(setOf("k=v", "k2=v2"), linha.payload.split(", ").toSet())
        }
    }

    /**
     * Reads the WebView's last loaded URL on the activity's thread; null while no WebView is on
     * screen.
     */
    private fun ultimaUrl(cena: ActivityScenario<MainActivity>): String? {
        var url: String? = null
        cena.onActivity { a -> url = acharWebView(a.window.decorView)?.let { shadowOf(it).lastLoadedUrl } }
        return url
    }

}
