/*
 * Drives the sign-in form through MainActivity against TestBackend with nobody signed in, so each
 * test types straight into the form's fields. One test checks that the sign-in button's enabled
 * state follows the length of the phone number. The other submits a wrong password and expects the
 * server's message on screen and no token in Session. The @Before launch runs inside both rules,
 * so the backend and the compose rule are already up when the activity starts.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: the sign-in form's short-phone and wrong-password paths. */
@RunWith(AndroidJUnit4::class)
class LoginTest {
    /**
     * order = 0 makes TestBackend the outer rule: it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Before
    fun launch() {
        ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun shortPhoneKeepsTheButtonOff() {
        // Nine digits, with a password already typed, must still leave the button disabled.
        compose.onNodeWithContentDescription("Telefon numarası").performTextInput("532123456")
        compose.onNodeWithContentDescription("Şifre").performTextInput("1234")
        compose.onNodeWithText("Giriş yap").assertIsNotEnabled()
        // performTextInput adds to the existing text, so the field now holds ten digits, which is
        // enough to enable the button.
        compose.onNodeWithContentDescription("Telefon numarası").performTextInput("7")
        compose.onNodeWithText("Giriş yap").assertIsEnabled()
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        compose.onNodeWithContentDescription("Telefon numarası").performTextInput(ALI)
        compose.onNodeWithContentDescription("Şifre").performTextInput("0000")
        compose.onNodeWithText("Giriş yap").performClick()
        // The reply comes back asynchronously, so the test polls for the message for up to 10 s.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Telefon numarası ya da şifre hatalı.")).fetchSemanticsNodes().isNotEmpty()
        }
        // A failed sign-in must not leave a token in Session.
        assertNull(Session.token(backend.app))
    }
}
