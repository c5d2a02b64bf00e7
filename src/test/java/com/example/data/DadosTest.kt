/*
 * Exercises the history repository against the real database, and the settings defaults when
 * nothing is stored. Every test starts from an emptied history. Fixed timestamps let the tests
 * state the newest-first order and the cut-off comparison exactly. One test builds MainViewModel
 * and pumps the main looper until its start-up pruning has run.
 */
package com.example.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainViewModel
import com.example.VpsSyncApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** J10 no banco de verdade e os valores que as configurações têm antes de qualquer escolha. */
@RunWith(AndroidJUnit4::class)
class DadosTest {
    private val app = ApplicationProvider.getApplicationContext<VpsSyncApplication>()
    private val repo = app.repository
    /**
     * One day in milliseconds (86,400,000), a Long so that products like 16 * dia cannot overflow
     * Int.
     */
    private val dia = 24 * 3600 * 1000L

    @Before
    fun limpar() = runBlocking { repo.clear() }

    private fun titulos() = runBlocking { repo.allItems.first().map { it.title } }

    @Test
    fun historicoMaisNovoPrimeiroApagaUmELimpa() = runBlocking {
        repo.insert(SyncItem(title = "antigo", message = "m", timestamp = 1_000))
        repo.insert(SyncItem(title = "novo", message = "m", timestamp = 3_000))
        // Inserted out of order, so the list order must come from the timestamps, not from
        // insertion.
        repo.insert(SyncItem(title = "meio", message = "m", timestamp = 2_000))
        assertEquals(listOf("novo", "meio", "antigo"), titulos())

        // Deletes by id, looked up by title, because the test never sets an id itself.
        repo.delete(repo.allItems.first().first { it.title == "meio" }.id)
        assertEquals(listOf("novo", "antigo"), titulos())

        repo.clear()
        assertEquals(emptyList<String>(), titulos())
    }

    @Test
    fun podaGuardaOQueEstaNoLimite() = runBlocking {
        // 9,999 is just below the cut-off and is removed; 10,000 equals it and stays, so only
        // strictly older rows go.
        repo.insert(SyncItem(title = "antes", message = "m", timestamp = 9_999))
        repo.insert(SyncItem(title = "no limite", message = "m", timestamp = 10_000))
        repo.deleteOlderThan(10_000)
        assertEquals(listOf("no limite"), titulos())
    }

    @Test
    fun mainViewModelPodaOQuePassouDe15Dias() {
        val agora = System.currentTimeMillis()
        runBlocking {
            repo.insert(SyncItem(title = "16 dias", message = "m", timestamp = agora - 16 * dia))
            repo.insert(SyncItem(title = "14 dias", message = "m", timestamp = agora - 14 * dia))
        }
        // Only constructed: its start-up work removes rows older than 15 days, and the loop below
        // waits for that.
        MainViewModel(repo, app.authRepository)
        val limite = System.currentTimeMillis() + 5_000
        // Idles the main looper until one row is left or five seconds pass; the assertion then
        // reports whatever remains.
        while (titulos().size > 1 && System.currentTimeMillis() < limite) ShadowLooper.idleMainLooper()
        assertEquals(listOf("14 dias"), titulos())
    }

    @Test
    fun configuracoesSemValorGuardado() = runBlocking {
        val auth = app.authRepository
        assertTrue(auth.pushEnabledFlow.first())
        assertFalse(auth.quietHoursEnabledFlow.first())
        assertEquals("22:00", auth.quietHoursStartFlow.first())
        assertEquals("08:00", auth.quietHoursEndFlow.first())
        // By default the quiet days cover the whole week.
        assertEquals(7, auth.quietHoursDaysFlow.first().size)
        assertEquals(emptySet<String>(), auth.silenciadosFlow.first())
        assertEquals("system", auth.themePreferenceFlow.first())
        assertFalse(auth.isLoggedInFlow.first())
    }
}
