/*
 * Emits one lazy-list entry for items[i]: an order row whose distance text comes from the
 * tracker's coordinates, then an inset divider in the theme's hairline color. Tapping the row
 * sends the order's id to onOpenOrder, and an out-of-range i throws.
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

class OrderItemContent3(
    private val items: List<Order>,
    private val courierId: String,
    private val tracker: LocationTracker,
    private val onOpenOrder: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val order = items[i]
        val distance = order.distanceText(
            tracker.latitude,
            tracker.longitude,
        )
        // animateItem belongs to LazyItemScope, so the modifier is built inside the given scope.
        val modifier = with(scope) { Modifier.animateItem() }
        // The action is rebuilt only when the callback or the order changes between
        // recompositions.
        val onClick = remember(onOpenOrder, order) {
            OpenOrderAction3(onOpenOrder, order)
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
