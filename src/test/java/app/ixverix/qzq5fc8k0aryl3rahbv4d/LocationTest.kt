/*
 * Jobs 13 and 15 (issue 9): fixes fed through ShadowLocationManager reach the app's tracker, which
 * shows distances, reports the position and posts the arrival notification; an order with an
 * address only gets its map pin once the device Geocoder answers.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.Manifest
import android.app.NotificationManager
import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(AndroidJUnit4::class)
class LocationTest {
    @get:Rule(order = 0)
    val backend = TestBackend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun hasNode(vararg texts: String) = compose.onAllNodes(
        texts.map { hasText(it, substring = true) }.reduce { a, b -> a and b }
    ).fetchSemanticsNodes().isNotEmpty()

    /** Signs in as ALI (o5 on the way) and opens the orders tab once the map has drawn o5's route. */
    private fun launchAliOnOrdersTab(): ActivityScenario<MainActivity> {
        backend.grant(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        backend.signIn(ALI)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { scenario.routeDrawn() }
        compose.onNodeWithText("Siparişler").performClick()
        compose.waitUntil(10_000) { hasNode("Burger Durağı") }
        return scenario
    }

    @Test
    fun fixShowsDistancesAndIsReportedToBackend() {
        launchAliOnOrdersTab()
        assertTrue(hasNode("Burger Durağı", "– km"))
        backend.feedFix(40.9900, 29.0300)
        compose.waitUntil(10_000) { hasNode("Burger Durağı", "1,1 km") }
        compose.waitUntil(10_000) { backend.stub.locations["c1"] == 40.9900 to 29.0300 }
    }

    @Test
    fun fixNearOnTheWayCustomerPostsArrival() {
        launchAliOnOrdersTab()
        backend.feedFix(41.0060, 29.0440)
        val notifications = shadowOf(backend.app.getSystemService(NotificationManager::class.java))
        idleUntil {
            notifications.allNotifications.any { it.extras.getString(NotificationCompat.EXTRA_TITLE) == "Adrese vardın" }
        }
    }

    @Test
    @Config(shadows = [AnsweringGeocoder::class])
    fun addressOnlyOrderGetsPinOnceGeocoderAnswers() {
        AnsweringGeocoder.answers["Caferağa Mah. Dr. Esat Işık Cad. No: 112 D: 5, 34710 Kadıköy/İstanbul"] =
            Address(Locale.getDefault()).apply { latitude = 40.9850; longitude = 29.0320 }
        backend.grant(Manifest.permission.POST_NOTIFICATIONS)
        backend.signIn(AYSE)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) {
            scenario.mapViews().flatMap { it.overlays }.any { it is Marker && it.id == "o3" }
        }
    }
}

/**
 * The device Geocoder, answering the addresses in [answers]. Robolectric's ShadowGeocoder cannot stand
 * in: it answers only the listener calls, from a list set on the one instance, and the app asks a new
 * Geocoder synchronously.
 */
@Implements(Geocoder::class)
class AnsweringGeocoder {
    @Implementation
    fun getFromLocationName(name: String, maxResults: Int): List<Address> = listOfNotNull(answers[name])

    companion object {
        val answers = mutableMapOf<String, Address>()
    }
}
