/*
 * Drives MainActivity through sign-in: with notifications granted, AYSE and password "1234" should
 * reach the map with three waiting orders, and the Siparişler and Paketlerim tabs should then show
 * their content. The backend rule has order 0, so it wraps the compose rule.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun signInShowsMapWithWaitingOrdersAndTabs() {
        // The permission is granted before launch, so the setup gate that GatesTest reaches
        // without it stays away.
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Telefon numarası").performTextInput(AYSE)
        compose.onNodeWithContentDescription("Şifre").performTextInput("1234")
        compose.onNodeWithText("Giriş yap").performClick()
        compose.waitForText("3 sipariş hazır bekliyor")
        compose.onNodeWithText("Burger Durağı").assertExists()
        compose.onNodeWithText("Siparişler").performClick()
        compose.waitForText("Bekleyen")
        compose.onNodeWithText("Paketlerim").performClick()
        compose.waitForText("Bugün 0 paket")
    }
}
