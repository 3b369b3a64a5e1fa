/*
 * Keeps a tapped notification's order ID as Compose state, so readers recompose when it changes;
 * null means none pending.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Process-wide holder for the order ID of a tapped notification. */
object NotificationTap {
    var pendingOrderID by mutableStateOf<String?>(null)
        private set

    fun set(orderID: String?) {
        pendingOrderID = orderID
    }
}
