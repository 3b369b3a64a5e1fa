/*
 * Test helper: a fresh stand-in backend for each test, the app pointed at it by its settings, and
 * calls made straight to it as another courier or as the shop's panel.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.ExternalResource
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

const val ALI = "5321234567"
const val VELI = "5337654321"
const val AYSE = "5359876543"

class TestBackend : ExternalResource() {
    lateinit var stub: StubBackend
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        UnstreamedHttp.install()
        stub = StubBackend.start()
        System.setProperty("kurye.backend.url", stub.url)
        System.setProperty("kurye.router.url", stub.url)
    }

    override fun after() = stub.stop()

    /** Signs the app in through its own Session. */
    fun signIn(phone: String) = runBlocking { Session.login(app, phone, "1234") }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Hands the device a GPS fix at [lat], [lng], as a moving courier's phone would. */
    fun feedFix(lat: Double, lng: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** POSTs [body] to [path] as the courier with [phone] (none: the shop's panel); returns the reply. */
    fun post(path: String, body: String = "{}", phone: String? = null): String {
        val token = phone?.let {
            val reply = send("auth/login", """{"phone":"$it","password":"1234"}""", null)
            Json.parseToJsonElement(reply).jsonObject["token"]!!.jsonPrimitive.content
        }
        return send(path, body, token)
    }

    private fun send(path: String, body: String, token: String?): String {
        val request = HttpRequest.newBuilder(URI("${stub.url}/$path"))
            .header("Content-Type", "application/json")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
    }
}

/** Runs the main looper until [condition] holds (10 s at most). */
fun idleUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("Condition not met in 10 s")
}

/** The osmdroid maps on the activity's screen. */
fun ActivityScenario<MainActivity>.mapViews(): List<MapView> {
    fun find(view: View): List<MapView> =
        if (view is MapView) listOf(view) else (view as? ViewGroup)?.children?.flatMap { find(it) }?.toList().orEmpty()
    var maps = emptyList<MapView>()
    onActivity { maps = find(it.window.decorView) }
    return maps
}

/** Whether a node on screen shows [text]. */
fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/** Waits until a node on screen shows [text]. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) { shows(text) }

/**
 * Launches the app; signed in as ALI, whose on-the-way order has a route, it waits until the map
 * has drawn it, since leaving the map while the route is fetched races the map's teardown.
 */
fun ComposeTestRule.launchApp(phone: String): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { s -> if (phone == ALI) waitUntil(10_000) { s.routeDrawn() } }

/** A map on screen has drawn its route; closing the screen while the route is being fetched races the map's teardown. */
fun ActivityScenario<MainActivity>.routeDrawn(): Boolean =
    mapViews().any { map -> map.overlays.any { it is Polyline && it.id == "route" } }
