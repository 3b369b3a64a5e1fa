/*
 * Opens the profile sheet from the Paketlerim tab as ALI and checks what it shows and what it
 * stores. The chosen navigation app and the maps-on-depart switch are saved in Session. The
 * shop-line switch turns on only after the right PIN. Signing out clears the token and removes the
 * GPS requests. After account deletion the server refuses the old credentials. openProfile does
 * the shared grant, sign-in and launch, and each test grants any further permission before calling
 * it.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NavApp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 9: the profile sheet opened from Paketlerim → Profil. */
@RunWith(AndroidJUnit4::class)
class ProfileSheetTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Finishes once the courier's full name is shown, which means the sheet has rendered.
     */
    private fun openProfile() {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(ALI)
        compose.launchApp(ALI)
        compose.onNodeWithText("Paketlerim").performClick()
        compose.waitForText("Profil")
        compose.onNodeWithText("Profil").performClick()
        compose.waitForText("Ali Kaya")
    }

    /** The sheet's switches in order: 0 open maps on depart, 1 shop line. */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    @Test
    fun showsCourierAndStoresNavigationSettings() {
        openProfile()
        compose.onNodeWithText("0532 123 45 67").assertExists()
        compose.onNodeWithText("Yandex Navigasyon").performClick()
        // Switch 0 is clicked once, and the assert below expects it on, so it must start off.
        switch(0).performClick()
        // Lets the click's writes reach Session before Session is read.
        compose.waitForIdle()
        assertEquals(NavApp.Yandex, Session.navApp(backend.app))
        assertTrue(Session.openMapsOnDepart(backend.app))
    }

    /** 320dp wide: at 360dp a text field in a dialog never idles under Robolectric (robolectric#8460). */
    @Test
    @Config(qualifiers = "w320dp-h780dp")
    fun shopLineNeedsTheRightPin() {
        // Granted before the sheet opens, so the shop-line flow runs with the phone-state
        // permission already present.
        backend.grant(Manifest.permission.READ_PHONE_STATE)
        openProfile()
        switch(1).performClick()
        // performTextReplacement replaces the whole field, so the second attempt's PIN is not
        // appended to the first one.
        compose.onNode(hasSetTextAction()).performTextReplacement("1111")
        compose.onNodeWithText("Doğrula").performClick()
        compose.waitForText("Şifre hatalı.")
        compose.onNode(hasSetTextAction()).performTextReplacement("4321")
        compose.onNodeWithText("Doğrula").performClick()
        // Polls Session until the accepted PIN has turned the shop line on.
        compose.waitUntil(10_000) { Session.shopLine(backend.app) }
    }

    /** Signing out also ends the signed-in screen's GPS updates. */
    @Test
    fun logoutReturnsToLogin() {
        backend.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        openProfile()
        // A lambda, so each call reads the current list of GPS requests, once before sign-out and
        // once after.
        val requests = { shadowOf(backend.app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER) }
        // Fine location was granted, so the signed-in screen must have asked for GPS updates
        // before sign-out.
        assertTrue(requests().isNotEmpty())
        compose.onNodeWithText("Çıkış yap").performClick()
        compose.waitForText("Giriş yap")
        assertNull(Session.token(backend.app))
        assertTrue(requests().isEmpty())
    }

    @Test
    fun deletedAccountCannotSignInAgain() {
        openProfile()
        compose.onNodeWithText("Hesabı sil").performClick()
        compose.onNodeWithText("Sil").performClick()
        compose.waitForText("Giriş yap")
        // Tries the deleted account's phone and password straight against the backend, bypassing
        // the UI.
        val reply = backend.post("auth/login", """{"phone":"$ALI","password":"1234"}""")
        // The reply is passed as the assertion message, so a failure shows what the server
        // answered.
        assertTrue(reply, reply.contains("\"error\""))
    }
}
