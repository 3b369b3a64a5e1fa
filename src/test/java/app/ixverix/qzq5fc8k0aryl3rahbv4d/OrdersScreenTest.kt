/*
 * Job 4 through MainActivity: the Siparişler tab's groups (mine, waiting, other couriers) and the
 * platform filter chips with their empty state.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OrdersScreenTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Returns the node's top edge in root coordinates; fetchSemanticsNode fails if the text is
     * missing or matches more than one node.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Grants notifications, signs in, launches the app and switches to the Siparişler tab; each
     * test then waits for the content it needs.
     */
    private fun openOrdersTab(phone: String) {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(phone)
        compose.launchApp(phone)
        compose.waitForText("Siparişler")
        compose.onNodeWithText("Siparişler").performClick()
    }

    @Test
    fun ordersAreGroupedMineThenWaitingThenOtherCouriers() {
        openOrdersTab(ALI)
        compose.waitForText("Diğer kuryelerde")
        // Group headers and one known order from each group; if the tops are already sorted, they
        // appear on screen in this order from top to bottom.
        val tops = listOf("Üzerimdeki", "Pideci Mustafa", "Bekleyen", "Burger Durağı", "Diğer kuryelerde").map(::top)
        assertEquals(tops.sorted(), tops)
        // The other couriers' order may lie below the visible part of the list, so the list is
        // scrolled until it is composed before its position is measured.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Köfteci Ramiz"))
        assertTrue(top("Diğer kuryelerde") < top("Köfteci Ramiz"))
    }

    @Test
    fun platformChipsNarrowTheListAndShowTheEmptyState() {
        // AYSE claims, departs and delivers o3 in that order, so o3 is no longer open when the
        // chips are tested.
        listOf("claim", "depart", "deliver").forEach { backend.post("orders/o3/$it", phone = AYSE) }
        openOrdersTab(ALI)
        compose.waitForText("Burger Durağı")
        // onFirst picks one node because the platform's name can appear on more than one node.
        compose.onAllNodesWithText("Yemeksepeti").onFirst().performClick()
        compose.waitUntil(10_000) { !compose.shows("Burger Durağı") }
        // The chip keeps orders of its platform from both the waiting and the other-couriers
        // groups and hides ALI's order from the other platform.
        assertTrue(compose.shows("Lahmacun Evi") && compose.shows("Köfteci Ramiz") && !compose.shows("Pideci Mustafa"))
        compose.onAllNodesWithText("Migros").onFirst().performClick()
        // With o3 delivered, the last chip finds no open order and shows the empty-state text.
        compose.waitForText("Migros Yemek için açık sipariş yok.")
    }
}
