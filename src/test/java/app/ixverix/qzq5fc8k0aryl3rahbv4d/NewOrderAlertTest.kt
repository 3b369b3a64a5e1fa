/*
 * Job 12 (issue 6): a new waiting order polled in the background rings the alarm and posts its
 * notification until the app comes to the foreground; a tapped notification opens the announcement
 * of a waiting order or the detail of any other.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.qzq5fc8k0aryl3rahbv4d.audio.NewOrderAlarm
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NewOrderNotification
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStore
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NewOrderAlertTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Scope for the OrderStore built by hand in the first test. Dispatchers.Main runs on
     * Robolectric's main looper, so idling that looper drives the store's polling. SupervisorJob
     * keeps one failed child from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @After
    fun tearDown() {
        // Cancelling the scope stops the polling started in the test.
        scope.cancel()
        // NewOrderAlarm is called without an instance, so it is stopped here to keep an alarm
        // still ringing from carrying into the next test.
        NewOrderAlarm.stop()
    }

    @Test
    fun polledNewOrderInBackgroundNotifiesAndRingsUntilForeground() {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(AYSE)
        // onAppActive(false) is called before startPolling, so the store treats the app as in the
        // background when the new order arrives.
        val store = OrderStore(backend.app, scope).apply { onAppActive(false); startPolling() }
        idleUntil { store.hasLoaded }
        // Adds a new waiting order on the backend's side, as the panel would.
        backend.post("panel/orders", """{"platform":"trendyol","restaurant":"Dönerci Ahmet","neighborhood":"Moda","address":"Moda Cad. No: 1"}""")
        // Moves the main looper's clock 8 s ahead so that the next poll runs and picks up the
        // posted order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        // The waiting list reaching four entries shows that the posted order was loaded.
        idleUntil { store.waitingOrders.size == 4 }
        val posted = shadowOf(backend.app.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification is expected, with the fixed title and text made of the
        // restaurant and the neighborhood joined by " · ".
        assertEquals(listOf("Yeni sipariş geldi" to "Dönerci Ahmet · Moda"), posted.map {
            it.extras.getString(NotificationCompat.EXTRA_TITLE) to it.extras.getString(NotificationCompat.EXTRA_TEXT)
        })
        val vibrator = shadowOf(backend.app.getSystemService(Vibrator::class.java))
        // A running vibration is the visible sign that the alarm rang.
        assertTrue(vibrator.isVibrating)
        store.onAppActive(true)
        // The check runs with no idling after onAppActive(true), so coming to the foreground must
        // stop the vibration at once.
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun tappedNotificationAnnouncesWaitingOrderOrOpensOtherOrder() {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(AYSE)
        // Launches MainActivity with the notification's order-ID extra, the same way a tapped
        // notification would.
        fun tap(orderID: String) = ActivityScenario.launch<MainActivity>(
            Intent(backend.app, MainActivity::class.java).putExtra(NewOrderNotification.EXTRA_ORDER_ID, orderID)
        )
        // use closes each scenario when its block ends, so the second tap starts a fresh activity.
        tap("o2").use {
            // The map's "Yeni sipariş bekleniyor" shows before the first load, so wait for the dialog.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Lahmacun Evi") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            // The dialog's title together with the claim button mark the announcement shown for a
            // waiting order.
            compose.onNode(hasText("Yeni sipariş") and hasAnyAncestor(isDialog())).assertExists()
            compose.onNodeWithText("Üstüme al").assertExists()
            compose.onNodeWithText("Kapat").performClick()
        }
        // o5 is not waiting, so the tap opens its detail screen instead of the announcement, with
        // its items and its drawn route.
        tap("o5").use { scenario ->
            compose.waitForText("Sipariş Detayı")
            compose.onNodeWithText("Kıymalı Pide").assertExists()
            compose.waitUntil(10_000) { scenario.routeDrawn() }
        }
    }
}
