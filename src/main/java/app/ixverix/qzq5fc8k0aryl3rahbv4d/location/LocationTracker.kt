/*
 * Tracks the device location through the fused location provider and exposes the latest
 * coordinates as Compose state. It fires an arrival callback once per order when a fix falls
 * within a radius of the tracked target, and posts throttled position reports to the backend. Each
 * fix from the update callback refreshes the state, then runs the arrival check, then the report
 * step. A one-time last-known lookup does the same but skips reporting. track sets the target,
 * resetArrival re-arms an order's arrival, and stopUpdates releases the registered callback.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Api
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Backend
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.BackendError
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.ErrorBody
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OkResponse
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.appJson
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.jsonBody

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Konum takibi (FusedLocationProvider).
 *
 * Takip edilen bir sipariş hedefi varken kurye uzaklık eşiğine (ARRIVAL_RADIUS)
 * girdiğinde [onArrive] callback'ini tetikler.
 *
 * Ayrıca [reportingActive] açıkken ve oturum token'ı varken düzenli aralıklarla
 * (REPORT_MIN_INTERVAL_MS, ≥20 sn) bulunduğu konumu backend'e gönderir.
 */
class LocationTracker(private val context: Context) {

    /**
     * Backed by Compose state so readers recompose on change; null until the first fix arrives.
     */
    var latitude: Double? by mutableStateOf(null)
        private set
    var longitude: Double? by mutableStateOf(null)
        private set

    /** Kurye hedefe [ARRIVAL_RADIUS] içinde vardığında sipariş kimliğiyle çağrılır. */
    var onArrive: ((orderID: String) -> Unit)? = null

    /**
     * Epoch milliseconds of the last report attempt. The initial 0 lets the first report pass at
     * once, and it is set before sending, so a failed send still waits the full interval.
     */
    private var lastSentAt = 0L
    companion object {
        /// Kuryenin siparişe "vardı" sayılması için metre cinsinden eşik (150 m).
        /// GPS otomatik-vardı tetikleyicisi [check] bu eşiği kullanır.
        const val ARRIVAL_RADIUS = 150.0

        /** Son rapordan bu yana bekleme en az bu kadar ms olsun. */
        private const val REPORT_MIN_INTERVAL_MS = 20_000L
    }

    /** false iken konum backend'e raporlanmaz. */
    var reportingActive: Boolean = true

    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Orders whose onArrive already fired. It survives target changes, so switching back to an
     * order does not fire it again until resetArrival removes it.
     */
    private val arrivedOrderIDs = mutableSetOf<String>()
    /**
     * Order ID paired with its (latitude, longitude) destination; null means no arrival checks
     * run.
     */
    private var target: Pair<String, Pair<Double, Double>>? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            latitude = loc.latitude
            longitude = loc.longitude
            check(loc.latitude, loc.longitude)
            // Reporting runs after state and arrival updates, and is throttled on its own
            // schedule.
            maybeReport(loc.latitude, loc.longitude)
        }
    }

    /**
     * Either fine or coarse permission is enough, so arrival checks may run on coarse fixes.
     */
    fun isAuthorized(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** İzin tamamsa konum güncellemelerini başlatır. */
    fun requestIfNeeded() {
        if (!isAuthorized(context)) return
        startUpdates()
    }

    /** İzin verildiğinde güncellemeleri başlatır; hedef varsa takibi uygular. */
    fun onPermissionGranted() {
        startUpdates()
        applyTracking()
    }

    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        // Checked again here because onPermissionGranted and applyTracking call this without their
        // own check. Calling again with the same callback replaces the earlier request rather than
        // adding one.
        if (!isAuthorized(context)) return
        try {
            // The 20 s interval matches the report throttle, and the 20 m minimum distance means a
            // stationary device may get no updates, and so no reports.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, REPORT_MIN_INTERVAL_MS)
                .setMinUpdateDistanceMeters(20f)
                .build()
            client.requestLocationUpdates(request, callback, context.mainLooper)
            // Seeds state and the arrival check from the last known fix without waiting for a
            // fresh update; this path never reports.
            client.lastLocation.addOnSuccessListener { loc ->
                if (loc != null) {
                    latitude = loc.latitude
                    longitude = loc.longitude
                    check(loc.latitude, loc.longitude)
                }
            }
        } catch (_: SecurityException) {
            // İzin verilmemişse sessizce yut
        }
    }

    /** Konum güncellemelerini bırakır; takipçiyi tutan ekran yok olunca çağrılır. */
    fun stopUpdates() {
        client.removeLocationUpdates(callback)
    }

    /** Bir siparişin alınma veya teslim noktası için konum güncellemeyi başlat. */
    fun track(orderID: String, lat: Double, lng: Double) {
        val coords = lat to lng
        // A repeat call with the same order and coordinates returns early and does not restart
        // updates. New coordinates for the same order replace the target, but an existing arrival
        // flag stays set.
        if (target?.first == orderID && target?.second == coords) return
        target = orderID to coords
        // The target is stored even without permission, so onPermissionGranted can apply it later.
        if (!isAuthorized(context)) return
        applyTracking()
        // Checks at once against the last fix, so a target already within range fires immediately.
        val la = latitude; val lo = longitude
        if (la != null && lo != null) check(la, lo)
    }

    fun stopTracking() {
        // Only clears the target; location updates and reporting keep running.
        target = null
    }

    /** Yeni durum değişimi başladığında (ör. teslim alındı → müşteriye yolda) bir
     *  siparişin "vardı" bayrağını sıfırla ki teslim noktasında otomatik tekrar tetiklenebilsin. */
    fun resetArrival(orderID: String) {
        arrivedOrderIDs.remove(orderID)
    }

    private fun applyTracking() {
        if (target == null) return
        startUpdates()
    }

    private fun check(lat: Double, lng: Double) {
        val t = target ?: return
        if (arrivedOrderIDs.contains(t.first)) return
        // Inclusive bound: a fix 150.0 m away counts as arrived, while one at 150.1 m does not.
        if (distanceMeters(lat, lng, t.second.first, t.second.second) <= ARRIVAL_RADIUS) {
            arrivedOrderIDs.add(t.first)
            onArrive?.invoke(t.first)
        }
    }

    /** Kuryenin güncel konumunu backend'e raporla (≥20 sn'de bir). */
    fun maybeReport(lat: Double, lng: Double) {
        if (!reportingActive) return
        if (Session.token(context) == null) return
        val now = System.currentTimeMillis()
        // Example: with lastSentAt = 100000, a fix at 115000 is skipped (15000 < 20000), and one
        // at 120000 is sent.
        if (now - lastSentAt < REPORT_MIN_INTERVAL_MS) return
        lastSentAt = now
        // A new scope is created for each report and is not cancelled by stopUpdates, so an
        // in-flight send can finish after updates stop.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = Api(context)
                val path = "location"
                val body = jsonBody("lat" to lat, "lng" to lng)
                val urlString = Backend.baseURL + "/" + path
                val token = Session.token(api.context)
                val response = api.client.post {
                    url(urlString)
                    if (token != null) bearerAuth(token)
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    // Oturum geçersizse (401) yerel oturumu temizle
                    if (response.status.value == 401 && token != null && !path.startsWith("auth/login")) {
                        Session.clear(api.context)
                    }
                    // Uses the server's error text when the body parses as ErrorBody, otherwise a
                    // status-based message.
                    val message = try {
                        appJson.decodeFromString(ErrorBody.serializer(), text).error
                    } catch (e: Exception) {
                        "Sunucuya ulaşılamadı (${response.status.value})."
                    }
                    // Caught by the outer handler, so failures never reach the caller.
                    throw BackendError(response.status.value, message)
                }
                // Only validates that the body parses as OkResponse; the result is discarded.
                appJson.decodeFromString(OkResponse.serializer(), text)
            } catch (e: Exception) {
                // Hatalar sessizce atlanır; bir sonraki periyotta tekrar gönderilir
            }
        }
    }

    /**
     * Haversine great-circle distance using a mean Earth radius in metres. Example: a latitude
     * change of 0.001° gives about 6371000 × 1.745e-5 ≈ 111 m, which is within ARRIVAL_RADIUS.
     */
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val earthRadius = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2) * sin(dLng / 2)
        return earthRadius * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
