/*
 * UI tests for the history and handoff screens opened from the Paketlerim tab, with direct backend
 * posts acting as the other courier. The handoff tests pair ALI, who holds o4, with AYSE, whose
 * courier id the accept reply is expected to show as c3.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 8 and 10: history (Geçmiş) and handoff (Devret), opened from Paketlerim. */
@RunWith(AndroidJUnit4::class)
class HistoryAndHandoffTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Grants notifications so the setup gate stays away, signs in, launches the app, then waits
     * for and taps the named button on Paketlerim.
     */
    private fun openFromPackages(phone: String, action: String) {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(phone)
        compose.launchApp(phone)
        compose.onNodeWithText("Paketlerim").performClick()
        compose.waitForText(action)
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun historyShowsDaysAndADaysOrders() {
        openFromPackages(ALI, "Geçmiş")
        compose.waitForText("3 paket")
        // Tapping the row with three packages expands that day and its three delivered orders.
        compose.onNodeWithText("3 paket").performClick()
        compose.waitForText("Migros Bahariye")
        compose.onNodeWithText("Burger Durağı").assertExists()
        compose.onNodeWithText("Lahmacun Evi").assertExists()
        // Forty days is longer than any month, so this names an earlier month than the current
        // one. LLLL gives the standalone Turkish month name that the chip label starts with.
        val older = LocalDateTime.now().minusDays(40).minusMinutes(15).format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale("tr")))
        compose.onNodeWithText(older).performClick()
        compose.waitForText("1 paket")
    }

    @Test
    fun giveShowsACodeAnotherCourierCanAccept() {
        openFromPackages(ALI, "Devret")
        compose.waitForText("Dükkân")
        compose.onNodeWithText("Dükkân").performClick()
        // Matches any text that is exactly six digits, which is the form the give code is expected
        // to take.
        val sixDigits = SemanticsMatcher("six-digit code") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{6}")) }
        }
        // startHandoff runs in a coroutine, so this waits up to ten seconds for the code to
        // appear.
        compose.waitUntil(10_000) { compose.onAllNodes(sixDigits).fetchSemanticsNodes().isNotEmpty() }
        val code = compose.onNode(sixDigits).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // AYSE accepts over the backend directly. The reply must show o4 now carrying courier id
        // c3, and the reply itself is passed as the failure message.
        val reply = backend.post("orders/handoff/accept", """{"token":"$code"}""", AYSE)
        assertTrue(reply, reply.contains("\"id\":\"o4\"") && reply.contains("\"courierId\":\"c3\""))
    }

    @Test
    fun takeRejectsAWrongCodeAndOpensTheTakenOrder() {
        val given = backend.post("orders/handoff", """{"orderId":"o4"}""", ALI)
        val code = Regex("\"token\":\"(\\d+)\"").find(given)!!.groupValues[1]
        openFromPackages(AYSE, "Devret")
        // The code field is the screen's one node with a set-text action. "0" is expected to be
        // rejected with "Devir kodu geçersiz." before the real code from the ALI post is entered.
        compose.onNode(hasSetTextAction()).performTextReplacement("0")
        compose.onNodeWithText("Devral").performClick()
        compose.waitForText("Devir kodu geçersiz.")
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("Devral").performClick()
        compose.waitForText("Sipariş Detayı")
        compose.onNodeWithText("Dükkân").assertExists()
    }
}
