/*
 * Jobs 3 and 11 and the two slips of issue 10: the map home's active order card, its pin at the
 * customer and the route line; Navigator's Google / geo fallback and the customer call.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NavApp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import app.ixverix.qzq5fc8k0aryl3rahbv4d.nav.Navigator
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MapAndNavigationTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Built locally with only the fields these Navigator tests use: the phone and call code feed
     * the tel: URI, and the coordinates feed the geo and navigation URIs.
     */
    private val o2 = Order("o2", customerPhone = "0216 345 67 89", callCode = "214", customerLat = 40.9826, customerLng = 29.0253)

    /**
     * Each call takes the next recorded activity start off Robolectric's queue, so every assertion
     * reads the intent from the Navigator call just before it.
     */
    private fun started(): Intent = shadowOf(backend.app).nextStartedActivity

    /**
     * Searches the view tree depth-first and returns the first MapView found, or null if there is
     * none; the caller's !! turns a missing map into a test failure.
     */
    private fun findMap(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findMap(group.getChildAt(it)) } }

    /**
     * ALI's focus is o5 on the way: card with status, address and deliver; pin at the customer; route
     * drawn. A courier fix redraws the route from him but keeps the zoom he chose.
     */
    @Test
    fun mapHomeShowsTheActiveOrderPinnedAtTheCustomerWithItsRoute() {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        backend.signIn(ALI)
        lateinit var map: MapView
        // onActivity runs on the main thread once the activity has started, and captures the
        // MapView for the overlay checks below.
        ActivityScenario.launch(MainActivity::class.java).onActivity { map = findMap(it.window.decorView)!! }
        // Waits for the status, the address and the deliver button in turn, each with its own 10 s
        // limit.
        listOf("Yolda", "Acıbadem Mah. Çeçen Sok. No: 14 D: 2, Üsküdar/İstanbul", "Teslim ettim").forEach { text ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitUntil(10_000) { map.overlays.any { it is Polyline && it.id == "route" } }
        // single fails if o5 has no marker or more than one.
        val pin = map.overlays.filterIsInstance<Marker>().single { it.id == "o5" }.position
        assertEquals(41.0050 to 29.0440, pin.latitude to pin.longitude)
        // The zoom is set by hand to 12 before the fix, so the check below shows that the redraw
        // keeps it.
        map.controller.setZoom(12.0)
        backend.feedFix(40.99, 29.03)
        // Calling waitForIdle inside each poll lets pending compose work settle before the
        // overlays are read; a route whose first point has latitude 40.99 starts at the fed fix.
        compose.waitUntil(10_000) { compose.waitForIdle(); map.overlays.any { it is Polyline && it.id == "route" && it.actualPoints.first().latitude == 40.99 } }
        assertEquals(12.0, map.zoomLevelDouble, 0.01)
    }

    @Test
    fun openUsesGoogleMapsWhenInstalledElseTheGeoUri() {
        // With no maps package installed and the default NavApp, open falls back to a geo URI at
        // 0,0 that queries the customer's coordinates.
        Navigator.open(backend.app, o2)
        assertEquals(Intent.ACTION_VIEW to "geo:0,0?q=40.9826,29.0253", started().let { it.action to it.dataString })
        // Once this package is installed, the same call yields a google.navigation URI in driving
        // mode.
        shadowOf(backend.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.maps" })
        Navigator.open(backend.app, o2)
        assertEquals("google.navigation:q=40.9826,29.0253&mode=driving", started().dataString)
        // With NavApp.Other, open uses the geo URI even though the package is installed.
        Session.setNavApp(backend.app, NavApp.Other)
        Navigator.open(backend.app, o2)
        assertEquals("geo:0,0?q=40.9826,29.0253", started().dataString)
    }

    @Test
    fun callDialsWithoutCallPermissionAndCallsWithIt() {
        // Without CALL_PHONE, call only dials. The phone number's spaces are dropped, and the call
        // code follows four commas, which act as dial pauses.
        Navigator.call(backend.app, o2)
        assertEquals(Intent.ACTION_DIAL to "tel:02163456789,,,,214", started().let { it.action to it.dataString })
        backend.grant(Manifest.permission.CALL_PHONE)
        // After CALL_PHONE is granted, the same call places the call directly with ACTION_CALL.
        Navigator.call(backend.app, o2)
        assertEquals(Intent.ACTION_CALL, started().action)
    }
}
