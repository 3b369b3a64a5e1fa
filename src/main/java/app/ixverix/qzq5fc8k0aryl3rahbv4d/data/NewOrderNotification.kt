/*
 * Builds and posts high-priority notifications for new orders and address arrivals, each tapping
 * through to MainActivity with the order ID as an extra. createChannels must run before posting,
 * since both builders name the channels it registers. Each notification ID, reused as the
 * PendingIntent request code, is the hash of the order ID, with an "arrival-" prefix for arrivals.
 * This gives the two kinds for one order separate slots, and lets clearArrival cancel by
 * recomputing the same hash. orderIDFrom reads the ID back from the launching intent.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.ixverix.qzq5fc8k0aryl3rahbv4d.MainActivity
import app.ixverix.qzq5fc8k0aryl3rahbv4d.R

/** Notification channels and posting for new-order and arrival notifications. */
object NewOrderNotification {
    const val CHANNEL_NEW_ORDER = "new-order"
    const val CHANNEL_ARRIVAL = "arrival"
    const val EXTRA_ORDER_ID = "orderID"

    /** Create notification channels. */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Calling this again with the same IDs only updates names, so repeated startup calls keep
        // any importance the user changed.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_NEW_ORDER,
                "Yeni sipariş",
                NotificationManager.IMPORTANCE_HIGH,
            )
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ARRIVAL,
                "Adrese vardın",
                NotificationManager.IMPORTANCE_HIGH,
            )
        )
    }

    fun post(context: Context, order: Order) {
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra(EXTRA_ORDER_ID, order.id)
            // NEW_TASK allows starting from a non-activity context; SINGLE_TOP hands the intent to
            // an existing top MainActivity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A per-order request code keeps PendingIntents distinct, because intents differing only
        // in extras would otherwise match, and UPDATE_CURRENT would overwrite one order's ID with
        // another's.
        val pending = PendingIntent.getActivity(
            context,
            order.id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Content text uses the address when the neighborhood is empty.
        val notification = NotificationCompat.Builder(context, CHANNEL_NEW_ORDER)
            .setSmallIcon(R.drawable.ic_stat_package)
            .setContentTitle("Yeni sipariş geldi")
            .setContentText(order.restaurant + " · " + order.neighborhood.ifEmpty { order.address })
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            // Same ID as the request code, so posting again for one order replaces its earlier
            // notification.
            NotificationManagerCompat.from(context).notify(order.id.hashCode(), notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted.
        }
    }

    /** "Adrese vardın" notification. Tap opens the app with the order ID. */
    fun postArrival(context: Context, order: Order) {
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra(EXTRA_ORDER_ID, order.id)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            context,
            ("arrival-" + order.id).hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ARRIVAL)
            .setSmallIcon(R.drawable.ic_stat_package)
            .setContentTitle("Adrese vardın")
            .setContentText(order.customerName + " · " + order.address + " — Teslim etmek için dokun.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(("arrival-" + order.id).hashCode(), notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted.
        }
    }

    fun clearArrival(context: Context, orderID: String) {
        // Must hash exactly as postArrival does, or the arrival notification stays up.
        NotificationManagerCompat.from(context).cancel(("arrival-" + orderID).hashCode())
    }

    /**
     * Null when the intent is null or carries no order ID extra.
     */
    fun orderIDFrom(intent: Intent?): String? = intent?.getStringExtra(EXTRA_ORDER_ID)
}
