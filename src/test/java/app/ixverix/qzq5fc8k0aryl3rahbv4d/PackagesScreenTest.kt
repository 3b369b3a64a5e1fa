/*
 * Job 7 through MainActivity: the Paketlerim tab's count, door cash/card summary, one-tap depart
 * and deliver of the active orders (the prompt departs the tapped row) and the delivered list's times.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.formatTime
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PackagesScreenTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun waitFor(text: String, times: Int = 1) = compose.waitUntil(10_000) { count(text) == times }

    /** o4 (Cash, claimed) departs after the prompt and is delivered with one tap each; the summary counts it. */
    @Test
    fun todaysSummaryAndOneTapDepartAndDeliver() {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(ALI)
        compose.launchApp(ALI)
        waitFor("Paketlerim")
        compose.onNodeWithText("Paketlerim").performClick()
        waitFor("Bugün 3 paket")
        waitFor("220,00 TL")
        waitFor("1 paket", times = 2)
        waitFor("2 sipariş üzerinde")
        compose.onNodeWithText("Yola çık").performClick()
        waitFor("Para üstü aldın mı?")
        compose.onNodeWithText("Evet, yola çık").performClick()
        waitFor("Teslim ettim", times = 2)
        val before = System.currentTimeMillis()
        compose.onAllNodesWithText("Teslim ettim").onFirst().performClick()
        waitFor("Bugün 4 paket")
        assertTrue(count("400,00 TL") == 1 && count("2 paket") == 1 && count("1 paket") == 1)
        val after = System.currentTimeMillis()
        assertTrue(count(formatTime(before)) + count(formatTime(after)) >= 1)
    }

    /** With o1 and o4 both claimed Cash, the prompt departs the tapped second row (o4), and o1 stays claimed. */
    @Test
    fun promptDepartsTheTappedRow() {
        backend.post("orders/o1/claim", phone = ALI)
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(ALI)
        compose.launchApp(ALI)
        waitFor("Paketlerim")
        compose.onNodeWithText("Paketlerim").performClick()
        waitFor("Yola çık", times = 2)
        compose.onAllNodesWithText("Yola çık")[1].performScrollTo().performClick()
        waitFor("Para üstü aldın mı?")
        compose.onNodeWithText("Evet, yola çık").performClick()
        waitFor("Teslim ettim", times = 2)
        assertTrue(backend.post("orders/o1/release", phone = ALI).contains("\"waiting\""))
    }
}
