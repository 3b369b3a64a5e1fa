/*
 * Draws one order row in a lazy list, plus a divider inset 16 dp from the start. It looks up
 * items[i] and computes its distance text from the tracker's latitude and longitude. The row's
 * click action hands the order's id to onOpenOrder.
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

class OrderItemContent2(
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
        // The scope supplies animateItem, which is only callable on LazyItemScope, hence the with
        // block.
        val modifier = with(scope) { Modifier.animateItem() }
        // Remembering the action keeps onClick the same instance across recompositions unless
        // onOpenOrder or order changes.
        val onClick = remember(onOpenOrder, order) {
            OpenOrderAction2(onOpenOrder, order)
        }
        OrderRow(
            order = order,
            courierId = courierId,
            distanceText = distance,
            modifier = modifier,
            onClick = onClick,
        )
        HorizontalDivider(
            modifier = Modifier.padding(
                start = 16.dp,
            ),
            color = Theme.hairline,
        )
    }
}
