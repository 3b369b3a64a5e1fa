/*
 * Sends ACTION_PHONE_STATE_CHANGED broadcasts to the app while ALI is signed in with the shop line
 * on, and checks what the receiver does. With READ_PHONE_STATE it reports the ringing number, then
 * a hang-up, and the backend records both in stub.shopCalls. Without the permission it posts one
 * warning notification, does not repeat it on the next ring, and reports nothing. Every broadcast
 * is followed by idling the main looper, and the reports are awaited by polling because they can
 * arrive after the looper is idle.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 14: the shop line's PHONE_STATE broadcast, delivered to the manifest's ShopCallReceiver. */
@RunWith(AndroidJUnit4::class)
class ShopLineTest {
    /**
     * The only rule: no activity is launched, so there is no compose rule.
     */
    @get:Rule
    val backend = TestBackend()

    /**
     * Both are getters, so every read sees the notifications posted at that moment.
     */
    private val manager get() = backend.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(manager).allNotifications

    @Before
    fun signedInWithShopLine() {
        backend.signIn(ALI)
        Session.setShopLine(backend.app, true)
    }

    private fun phoneState(state: String) {
        backend.app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+90 532 111 22 33")
        )
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun awaitShopCalls(count: Int) {
        // Checks every 20 ms for up to 10 s, then returns without failing and leaves the assertion
        // to report a shortfall.
        val end = System.currentTimeMillis() + 10_000
        while (backend.stub.shopCalls.size < count && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun ringingReportsTheNumberAndHangUpTheEnd() {
        backend.grant(Manifest.permission.READ_PHONE_STATE)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        awaitShopCalls(1)
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        awaitShopCalls(2)
        // Both entries carry the courier id c1. The ringing entry holds the number without the +90
        // prefix or spaces, and the idle entry has a null number, which marks the hang-up.
        assertEquals(listOf("c1" to "5321112233", "c1" to null), backend.stub.shopCalls)
    }

    @Test
    fun withoutPermissionWarnsOncePerSixHours() {
        // No phone-state permission is granted in this test.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals("Dükkan hattı: arama izni kapalı",
            notifications.single().extras.getString("android.title"))
        // Clearing the notifications makes the next size check count only posts from the second
        // ring.
        manager.cancelAll()
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        // A second ring right after the first falls inside the six-hour window, so no new warning
        // is posted and neither ring is reported to the backend.
        assertEquals(0, notifications.size)
        assertEquals(0, backend.stub.shopCalls.size)
    }
}
