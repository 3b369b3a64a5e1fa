/*
 * The app's start. Robolectric is this app's host and runs only inside JUnit, so this class does
 * the host's part: it starts the stand-in backend on 127.0.0.1, points the app at it with the
 * kurye.backend.url and kurye.router.url settings, launches MainActivity (with KuryeApp as its
 * application), prints the texts of the first screen and saves it as target/start.png.
 * Run it with: mvn -q test -Dtest=Start
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.backend.StubBackend

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = StubBackend.start()
        System.setProperty("kurye.backend.url", backend.url)
        System.setProperty("kurye.router.url", backend.url)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("Kurye Panel, first screen (backend ${backend.url}):")
            texts.forEach { println("  $it") }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved as target/start.png")
        }
        backend.stop()
    }
}
