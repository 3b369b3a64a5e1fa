/*
 * Two UI tests of the gates MainActivity puts before the tabs. Without the notification
 * permission, a setup screen hides the map until its skip link is tapped. For the off-shift VELI,
 * the shift message covers the map and Siparişler tabs but not Paketlerim.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 2: the notification permission gate and the shift gate. */
@RunWith(AndroidJUnit4::class)
class GatesTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun withoutNotificationPermissionTheGateCanBeSkipped() {
        // There is no grant call here, unlike the other UI tests, so the permission gate is
        // expected.
        backend.signIn(AYSE)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Kurulum gerekli")
        compose.onNodeWithText("Harita").assertDoesNotExist()
        compose.onNodeWithText("Şimdilik atla, yine de gir").performClick()
        compose.waitForText("3 sipariş hazır bekliyor")
    }

    @Test
    fun offShiftCourierSeesTheShiftGateExceptOnPackages() {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(VELI)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Bu hafta vardiyan yok.")
        compose.onNodeWithText("Siparişler").performClick()
        compose.waitForText("Bu hafta vardiyan yok.")
        compose.onNodeWithText("Paketlerim").performClick()
        compose.waitForText("Bugün 0 paket")
        // On Paketlerim the shift message must be gone, not merely joined by the package count.
        compose.onNodeWithText("Bu hafta vardiyan yok.").assertDoesNotExist()
    }
}
