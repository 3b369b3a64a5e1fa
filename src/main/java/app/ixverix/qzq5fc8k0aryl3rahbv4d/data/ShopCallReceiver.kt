/*
 * Reports incoming calls to the backend's shop-call endpoint, but only while the session has the
 * shop-line flag and a token. A ringing broadcast posts the normalized caller number, and a later
 * idle broadcast posts an ended signal. A private preferences file keeps the last ringing number,
 * its time and the last permission-warning time, because each broadcast is handled in isolation.
 * The request runs on an IO coroutine under goAsync, and any failure is dropped so call handling
 * is never affected.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.ixverix.qzq5fc8k0aryl3rahbv4d.R
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShopCallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // Both gates are re-read on every broadcast, so clearing the session stops reports at
        // once.
        if (!Session.shopLine(context) || Session.token(context) == null) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Off-hook states fall through, so answering sends nothing and only idle closes a recorded
        // ring.
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                @Suppress("DEPRECATION")
                val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    val now = System.currentTimeMillis()
                    // Warnings are throttled to once per 6 × 3,600,000 ms, which is six hours;
                    // with no stored time the default 0 makes the first such ring always warn.
                    if (now - prefs.getLong(KEY_PERM_WARN, 0L) > 6 * 3_600_000L) {
                        prefs.edit().putLong(KEY_PERM_WARN, now).apply()
                        warnPermission(context)
                    }
                    // Returning before storing a number means the following idle sends no ended
                    // signal.
                    return
                }
                if (number.isNullOrBlank()) return
                val now = System.currentTimeMillis()
                // Repeats of the same raw number within 15,000 ms are skipped: a ring at t=0 and a
                // rebroadcast at t=4,000 send once, and a ring at t=16,000 sends again.
                if (prefs.getString(KEY_RINGING, null) == number &&
                    now - prefs.getLong(KEY_AT, 0L) < DEDUPE_MS) return
                // The number is stored before sending so a rebroadcast arriving mid-request is
                // already deduplicated.
                prefs.edit().putString(KEY_RINGING, number).putLong(KEY_AT, now).apply()
                send(context, normalize(number), ended = false)
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // An ended signal goes out only after a recorded ring, and removing the key stops
                // a second idle from resending it.
                if (prefs.getString(KEY_RINGING, null) == null) return
                prefs.edit().remove(KEY_RINGING).apply()
                send(context, null, ended = true)
            }
        }
    }

    /** Telefon izni yok — sessiz kalmadan uyar. */
    private fun warnPermission(context: Context) {
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(
            NotificationChannel(WARN_CHANNEL, "Dükkan hattı", NotificationManager.IMPORTANCE_HIGH)
        )
        val n = NotificationCompat.Builder(context, WARN_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_package)
            .setContentTitle("Dükkan hattı: arama izni kapalı")
            .setContentText("Telefon çaldı ama numara okunamadı. Uygulamayı aç, Profildeki izinleri ver.")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            // The fixed id makes a new warning replace the previous one instead of stacking.
            NotificationManagerCompat.from(context).notify(WARN_ID, n)
        } catch (_: SecurityException) { /* bildirim izni yoksa yok say */ }
    }

    private fun send(context: Context, number: String?, ended: Boolean) {
        // The broadcast stays pending until finish, which sits after the catch so a failed request
        // still releases it.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = Api(context)
                val path = "shop-call"
                val body = jsonBody("number" to number, "ended" to ended)
                val endpoint = Backend.baseURL + "/" + path
                val token = Session.token(api.context)
                val builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url(endpoint)
                    // The token is read again here because the session may have been cleared since
                    // onReceive checked it.
                    if (token != null) bearerAuth(token)
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
                val response = HttpStatement(builder, api.client).execute()
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    // A 401 with a token clears the session, which makes the gate in onReceive
                    // drop all later calls.
                    if (response.status.value == 401 && token != null && !path.startsWith("auth/login")) {
                        Session.clear(api.context)
                    }
                    // The server's error text is used when it parses, else a fallback message with
                    // the status code; the thrown error is caught below and only ends this
                    // attempt.
                    val error = try {
                        appJson.decodeFromString(ErrorBody.serializer(), text).error
                    } catch (_: Exception) {
                        "Sunucuya ulaşılamadı (${response.status.value})."
                    }
                    throw BackendError(response.status.value, error)
                }
                appJson.decodeFromString(OkResponse.serializer(), text)
            } catch (_: Exception) {
                // sinyal geçmedi; yok say — çağrı akışı etkilenmesin
            }
            pending.finish()
        }
    }

    companion object {
        private const val FILE = "shop_call"
        private const val KEY_RINGING = "ringing"
        private const val KEY_AT = ""
        private const val KEY_PERM_WARN = "perm_warn_at"
        private const val WARN_CHANNEL = "shop-line"
        private const val WARN_ID = 4711
        private const val DEDUPE_MS = 15_000L

        /** Rakamları ayıklar; +90 ya da 0 önekini atıp yerel on haneye indirir. */
        fun normalize(raw: String): String {
            val digits = buildString { for (c in raw) if (c.isDigit()) append(c) }
            return when {
                digits.length == 12 && digits.startsWith("90") -> digits.substring(2)
                digits.length == 11 && digits.startsWith("0") -> digits.substring(1)
                else -> digits
            }
        }
    }
}
