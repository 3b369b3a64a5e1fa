/*
 * Renders the order at index i as a lazy-list row, with distance text from the tracker's current
 * latitude and longitude. A divider follows the row, and a click passes the order's id to the
 * callback. An index outside items throws before anything is drawn.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order
import app.ixverix.qzq5fc8k0aryl3rahbv4d.location.LocationTracker
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.OrderRow
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme

class OrderItemContent(
    private val items: List<Order>,
    private val courierId: String,
    private val tracker: LocationTracker,
    private val onOpenOrder: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val order = items[i]
        val userLat = tracker.latitude
        val userLon = tracker.longitude
        val distance = order.distanceText(userLat, userLon)
        // animateItem is a LazyItemScope member, so it must be called within the scope passed in.
        val modifier = with(scope) { Modifier.animateItem() }
        // Keyed on the callback and the order, so one action instance is reused until either of
        // them changes.
        val onClick = remember(onOpenOrder, order) {
            OpenOrderAction(onOpenOrder, order)
        }
        OrderRow(
            order = order,
            courierId = courierId,
            distanceText = distance,
            modifier = modifier,
            onClick = onClick,
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            color = Theme.hairline,
        )
    }
}
