/*
 * Jobs 5 and 6 through MainActivity: the order detail and the action panel's rule (claim, depart
 * with or without the payment kind's prompt, deliver, release), the error dialog and navigation
 * opened after a depart.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.PaymentKind
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OrderActionsTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** The detail toolbar's icon buttons, which have no descriptions: 0 back, 1 the claimed order's menu. */
    private fun toolbarButton(index: Int) = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Sipariş Detayı")))[index]

    /** Signs [phone] in, launches the app and opens the order with [restaurant] from the Siparişler tab. */
    private fun openOrder(phone: String, restaurant: String) {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(phone)
        compose.launchApp(phone)
        tap("Siparişler")
        tap(restaurant)
        compose.waitForText("Sipariş Detayı")
    }

    @Test
    fun waitingOrderDetailShowsInfoAndClaimMakesItMine() {
        openOrder(ALI, "Lahmacun Evi")
        listOf("Zeynep Arslan", "Kapıda kart", "310,00 TL", "Zili çalmayın, kapıyı tıklatın.", "3x", "Ayran").forEach { compose.waitForText(it) }
        assertFalse(compose.shows("0216 345 67 89"))
        tap("Üstüme al")
        compose.waitForText("Yola çık")
        compose.waitForText("0216 345 67 89 · kod 214")
        toolbarButton(0).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Üzerimde")).fetchSemanticsNodes().size == 2 }
    }

    /** The prompt's confirmation departs the order whose detail is open, though another Cash order of mine (o1) is claimed before it. */
    @Test
    fun cashDepartAsksThePromptThenDepartsAndDelivers() {
        backend.post("orders/o1/claim", phone = ALI)
        openOrder(ALI, "Dükkân")
        tap("Yola çık")
        compose.waitForText("Para üstü aldın mı?")
        tap("Evet, yola çık")
        tap("Teslim ettim")
        compose.waitUntil(10_000) { !compose.shows("Teslim ettim") && !compose.shows("Yola çık") }
        assertTrue(backend.post("orders/o1/release", phone = ALI).contains("\"waiting\""))
    }

    /** An Online order departs with no prompt and opens navigation; so would one whose payment text says online card. */
    @Test
    fun onlineDepartSkipsThePromptAndOpensNavigation() {
        backend.post("orders/o3/claim", phone = AYSE)
        Session.setOpenMapsOnDepart(backend.app, true)
        openOrder(AYSE, "Migros Bahariye")
        tap("Yola çık")
        compose.waitForText("Teslim ettim")
        assertFalse(compose.shows("Evet, yola çık"))
        val intent = generateSequence { shadowOf(backend.app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("geo", intent.data!!.scheme)
        assertEquals(PaymentKind.Online, PaymentKind.from(null, "Online Kredi Kartı"))
    }

    @Test
    fun releaseFromTheMenuPutsTheOrderBackToWaiting() {
        openOrder(ALI, "Dükkân")
        compose.waitForText("Yola çık")
        toolbarButton(1).performClick()
        tap("Siparişi bırak")
        compose.waitForText("Üstüme al")
        assertTrue(backend.post("orders/o4/claim", phone = AYSE).contains("claimed"))
    }

    /** The click is taken before ALI's claim and run right after it, so no 8 s poll can hide the button in between. */
    @Test
    fun failedClaimShowsTheServersErrorInTheDialog() {
        openOrder(AYSE, "Burger Durağı")
        compose.waitForText("Üstüme al")
        val claim = compose.onNodeWithText("Üstüme al").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        backend.post("orders/o1/claim", phone = ALI)
        claim()
        compose.waitForText("Bir sorun oluştu")
        compose.waitForText("Bu sipariş artık beklemede değil.")
        tap("Tamam")
        compose.waitUntil(10_000) { !compose.shows("Bir sorun oluştu") }
    }
}
