/*
 * Renders the courier's home screen as a full-size route map with one floating card pinned to the
 * bottom. Whether `store.focusOrder(courierID)` returns an order decides both what the map draws
 * and which card is shown. An animated switch moves between the active-order card and the
 * waiting-orders card. Both cards read the same `OrderStore` and `LocationTracker` that were
 * passed in. Every user action leaves through the callback parameters, which open an order by id,
 * prompt departure with the order, or show an address. The screen keeps no state of its own
 * and redraws from whatever the store and tracker expose on each recomposition.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStore
import app.ixverix.qzq5fc8k0aryl3rahbv4d.location.LocationTracker
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.AddressNavButton
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.OrderActionPanel
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.RouteMapView
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.StatusChip
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PlatformBadge
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme

// Harita ekranı: tam ekran harita üzerinde alttan yüzen bir kart.
// Odak sipariş varsa aktif sipariş kartı, yoksa bekleyen siparişler kartı gösterilir.
@Composable
fun MapHomeScreen(
    store: OrderStore,
    tracker: LocationTracker,
    courierID: String,
    onOpenOrder: (String) -> Unit,
    onDepartPrompt: (Order) -> Unit,
    onShowAddress: (Order) -> Unit,
) {
    // The focus order is looked up once per composition, and both the map and the card branch read
    // this one value, so they always agree on whether an order is in focus.
    val order = store.focusOrder(courierID)
    Box(Modifier.fillMaxSize()) {
        // With a focus order, the map receives a one-element list holding just that order; without
        // one, it receives every waiting order. The same possibly-null order is then passed again
        // as the map's highlighted order. The location comes straight from the tracker, so the map
        // follows each recomposition driven by location updates.
        RouteMapView(
            if (order != null) listOf(order) else store.waitingOrders,
            order,
            tracker.latitude,
            tracker.longitude,
            true,
            onOpenOrder,
            Modifier.fillMaxSize(),
        )
        // Aligning this column to BottomCenter inside the Box makes the card float over the map
        // rather than sit below it. The horizontal padding keeps the card's shadow clear of the
        // screen edges.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 14.dp)
                .padding(bottom = 8.dp),
        ) {
            // The target state is a Boolean, so the transition runs only when a focus order
            // appears or disappears, not when one focus order replaces another. The incoming card
            // fades in over 190 ms while sliding up from a quarter of its height below. The
            // outgoing card only fades, and does so in a faster 120 ms.
            AnimatedContent(
                targetState = order != null,
                transitionSpec = {
                    (fadeIn(tween(190)) + slideInVertically(tween(190)) { it / 4 })
                        .togetherWith(fadeOut(tween(120)))
                },
                label = "mapCard",
            ) { hasFocus ->
                if (hasFocus && order != null) {
                    // The repeated null check matters during the exit animation. The outgoing
                    // content keeps hasFocus true, but `order` is read from the current
                    // composition. Once focus clears, that content therefore falls back to the
                    // waiting card instead of dereferencing null.
                    ActiveOrderCard(order, store, courierID, onOpenOrder, onDepartPrompt, onShowAddress)
                } else {
                    WaitingOrdersCard(store, tracker, courierID, onOpenOrder)
                }
            }
        }
    }
}

// Kart gövdesine dokunmak siparişi açar; adres ve aksiyon butonları bağımsızdır
@Composable
private fun ActiveOrderCard(
    order: Order,
    store: OrderStore,
    courierID: String,
    onOpenOrder: (String) -> Unit,
    onDepartPrompt: (Order) -> Unit,
    onShowAddress: (Order) -> Unit,
) {
    // Shadow and background use the same 20dp rounded shape so the shadow follows the card
    // outline. Padding comes after the background, so it insets the content rather than the
    // painted surface.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(10.dp, RoundedCornerShape(20.dp))
            .background(Theme.surface, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This inner column repeats the outer 12dp spacing so the clickable block lays out the
        // same as the rest of the card.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth().clickable { onOpenOrder(order.id) },
        ) {
            StatusChip(order)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PlatformBadge(order.platformKind)
                Text("·", color = Theme.inkSecondary)
                Text(
                    order.restaurant,
                    color = Theme.ink,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The weighted spacer takes the leftover row width, which pushes the chevron to
                // the trailing edge after the one-line restaurant name.
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.ChevronRight, null, tint = Theme.inkSecondary, modifier = Modifier.size(16.dp))
            }
            HorizontalDivider(color = Theme.hairline)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.Person, null, tint = Theme.inkSecondary, modifier = Modifier.size(18.dp))
                Text(order.customerName, color = Theme.ink, fontWeight = FontWeight.SemiBold)
            }
        }
        // The callback is wrapped so the button reports only a tap, and this card supplies which
        // order it was for.
        AddressNavButton(order, { onShowAddress(order) })
        // The panel receives the store itself along with the departure callback, so order actions
        // are handled there rather than in this screen.
        OrderActionPanel(order, store, onDepartPrompt)
    }
}

// Çevrimiçi durumu, bekleyen sipariş sayısı ve en fazla üç bekleyen sipariş
@Composable
private fun WaitingOrdersCard(
    store: OrderStore,
    tracker: LocationTracker,
    courierID: String,
    onOpenOrder: (String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(10.dp, RoundedCornerShape(20.dp))
            .background(Theme.surface, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The online pill sits at the start of the row, and the weighted spacer below pushes the
        // animated count text to the end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier
                    .background(Theme.greenSoft, RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Box(Modifier.size(8.dp).background(Theme.green, CircleShape))
                // The pill's label and green colors are constants here and do not read from the
                // tracker or the store.
                Text("Çevrimiçi", color = Theme.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.weight(1f))
            // The count text animates in a direction set by the size change. Growing, for example
            // from 2 to 3, slides the new text up from below while the old text leaves upward.
            // Shrinking reverses both directions. A count of 0 switches the wording to the
            // "waiting for new orders" message.
            AnimatedContent(
                targetState = store.waitingOrders.size,
                transitionSpec = {
                    if (targetState > initialState) {
                        (slideInVertically(tween(180)) { it } + fadeIn(tween(180)))
                            .togetherWith(slideOutVertically(tween(180)) { -it } + fadeOut(tween(120)))
                    } else {
                        (slideInVertically(tween(180)) { -it } + fadeIn(tween(180)))
                            .togetherWith(slideOutVertically(tween(180)) { it } + fadeOut(tween(120)))
                    }
                },
                label = "waitingCount",
            ) { count ->
                Text(
                    text = if (count > 0) "$count sipariş hazır bekliyor" else "Yeni sipariş bekleniyor",
                    color = Theme.inkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // An empty list shows a placeholder. `hasLoaded` separates a first load still in progress
        // from a loaded list that really is empty.
        if (store.waitingOrders.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.Inventory2, null, tint = Theme.inkSecondary, modifier = Modifier.size(24.dp))
                Spacer(Modifier.height(6.dp))
                Text(
                    if (store.hasLoaded) "Şu an bekleyen sipariş yok" else "Siparişler yükleniyor…",
                    color = Theme.inkSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            Column {
                // At most the first three waiting orders are listed, in the store's order. A
                // divider goes before every row except the first, so three rows get two dividers.
                store.waitingOrders.take(3).forEachIndexed { index, order ->
                    if (index > 0) HorizontalDivider(color = Theme.hairline)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenOrder(order.id) }
                            .padding(vertical = 10.dp),
                    ) {
                        PlatformBadge(order.platformKind, true)
                        // The weighted column takes whatever width the badge, distance and chevron
                        // leave. Long restaurant and neighborhood names are cut to one line here
                        // instead of squeezing the trailing items.
                        Column(Modifier.weight(1f)) {
                            Text(
                                order.restaurant,
                                color = Theme.ink,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                order.neighborhood,
                                color = Theme.inkSecondary,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                            )
                        }
                        // The distance text is recomputed from the tracker's current coordinates
                        // on every recomposition, so it changes as the courier moves.
                        Text(
                            order.distanceText(tracker.latitude, tracker.longitude),
                            color = Theme.green,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Icon(Icons.Filled.ChevronRight, null, tint = Theme.inkSecondary, modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
    }
}
