// The app's start in its host: Robolectric launches MainActivity from the manifest's launcher
// entry, with the site stand-in (stubs/site) running, then prints the texts on the screen and saves
// a PNG of it to target/tela.png. Run by the README's start command; not part of the test suite.
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.site.SiteStandIn

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class IniciarApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun iniciar() {
        val site = SiteStandIn(Integer.getInteger("site.porta", 8443))
        println("Site stand-in: https://imobiliaria.test:${site.porta}")
        val app = ApplicationProvider.getApplicationContext<VpsSyncApplication>()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use { cena ->
            compose.waitForIdle()
            val textos = compose.onAllNodes(SemanticsMatcher("tudo") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
                .map { it.text }
            println("Na tela:\n" + textos.joinToString("\n") { "  $it" })
            cena.onActivity { a ->
                val raiz = a.window.decorView
                val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
                raiz.draw(Canvas(imagem))
                File("target/tela.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Imagem: target/tela.png")
        }
        site.parar()
    }
}
