/*
 * Shows the details of one order, looked up by ID in OrderStore, together with a toolbar whose
 * actions depend on the order's status and on whether the given courier owns it. When the lookup
 * finds nothing, a centered notice replaces the content. Otherwise a scrolling column holds a
 * route map, an info card and an item list, and a fixed action panel sits below it. Navigation,
 * handoff and the departure prompt go back to the caller through callbacks, while releasing the
 * order is sent straight to the store.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStatus
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStore
import app.ixverix.qzq5fc8k0aryl3rahbv4d.location.LocationTracker
import app.ixverix.qzq5fc8k0aryl3rahbv4d.nav.Navigator
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.InfoRow
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.AddressNavButton
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.OrderActionPanel
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.RouteMapView
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Card
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PlatformBadge

/**
 * Stateless apart from the menu flag: every order fact comes from the store and the courier's
 * position comes from the tracker. onShowAddress is called with the looked-up order, and
 * onDepartPrompt is passed on unchanged to OrderActionPanel.
 */
@Composable
fun OrderDetailScreen(
    orderID: String,
    store: OrderStore,
    tracker: LocationTracker,
    courierID: String,
    onBack: () -> Unit,
    onOpenHandoff: () -> Unit,
    onDepartPrompt: (Order) -> Unit,
    onShowAddress: (Order) -> Unit
) {
    // The composition's Android context is captured here because Navigator.open needs it from
    // inside a click lambda, where LocalContext cannot be read.
    val context = LocalContext.current
    // Not wrapped in remember, so the lookup runs again on each recomposition; a null result
    // selects the "not found" branch below and hides every toolbar action.
    val order = store.order(orderID)
    // Remembered so the dropdown's open state survives recompositions; it only matters while the
    // claimed-order menu is on screen.
    var showMenu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Theme.canvas)) {
        // toolbar
        Row(
            Modifier.fillMaxWidth().background(Theme.canvas).padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text("Sipariş Detayı", color = Theme.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            // The overflow menu appears only for an order in the claimed status that isMine
            // reports as this courier's, so other couriers never get the release option.
            if (order != null && order.orderStatus == OrderStatus.claimed && order.isMine(courierID)) {
                IconButton(onClick = { showMenu = true }) { Icon(Icons.Filled.MoreVert, contentDescription = null) }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // The menu is closed before the release is sent, so it does not stay expanded
                    // while the store processes the action.
                    DropdownMenuItem(text = { Text("Siparişi bırak") }, onClick = {
                        showMenu = false
                        store.perform(OrderStore.Action.release, order)
                    })
                }
            }
            // This group needs the onTheWay status while the menu above needs claimed, so at most
            // one of the two groups shows at a time; the map icon opens navigation for this order
            // and the done icon hands control to onOpenHandoff.
            if (order != null && order.orderStatus == OrderStatus.onTheWay && order.isMine(courierID)) {
                IconButton(onClick = { Navigator.open(context, order) }) { Icon(Icons.Filled.Map, contentDescription = null) }
                IconButton(onClick = onOpenHandoff) { Icon(Icons.Filled.Done, contentDescription = null) }
            }
        }
        // The toolbar above still renders in this case, so the back button stays usable even when
        // the order is missing.
        if (order == null) {
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The heading says the order is no longer in the list, and the text below suggests
                // another courier took it or it was closed.
                Text("Sipariş listede yok", color = Theme.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Başka bir kurye üstüne almış ya da sipariş kapanmış olabilir.",
                    color = Theme.inkSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // weight(1f) gives the scrolling area all the height the toolbar and action panel
            // leave, which keeps the action panel pinned at the bottom instead of scrolling away.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            ) {
                Spacer(Modifier.height(8.dp))
                // map header
                RouteMapView(
                    listOf(order),
                    order,
                    tracker.latitude,
                    tracker.longitude,
                    false,
                    modifier = Modifier.fillMaxWidth().height(230.dp).clip(RoundedCornerShape(22.dp))
                )
                Spacer(Modifier.height(4.dp))
                // info card
                Card(modifier = Modifier.padding(vertical = 8.dp)) {
                    Row(Modifier.fillMaxWidth().padding(16.dp).padding(bottom = 0.dp), verticalAlignment = Alignment.CenterVertically) {
                        PlatformBadge(order.platformKind)
                        Spacer(Modifier.weight(1f))
                        Text(order.restaurant, color = Theme.inkSecondary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    }
                    Column(Modifier.padding(16.dp)) {
                        InfoRow(Icons.Filled.Person, order.customerName)
                        AddressNavButton(order) { onShowAddress(order) }
                        HorizontalDivider(color = Theme.hairline)
                        InfoRow(Icons.Filled.CreditCard, order.payment)
                        // The divider sits inside the let, so a missing total drops both the row
                        // and its separator and leaves no stray line.
                        order.totalText?.let { total ->
                            HorizontalDivider(color = Theme.hairline)
                            InfoRow(Icons.Filled.Paid, total)
                        }
                        // takeIf turns an empty note into null, so only a note with text produces
                        // the divider and the note block.
                        order.note?.takeIf { it.isNotEmpty() }?.let { note ->
                            HorizontalDivider(color = Theme.hairline)
                            Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                Icon(Icons.Filled.StickyNote2, contentDescription = null, modifier = Modifier.size(22.dp), tint = Theme.amber)
                                Column {
                                    Text("Müşteri notu", color = Theme.inkSecondary, style = MaterialTheme.typography.labelSmall)
                                    Text(note, color = Theme.ink, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                        // The customer's phone is shown only when it is non-empty and the order
                        // belongs to this courier.
                        if (order.customerPhone.isNotEmpty() && order.isMine(courierID)) {
                            HorizontalDivider(color = Theme.hairline)
                            // A call code, when present, is appended to the number: phone 555 with
                            // code 12 shows "555 · kod 12", and with no code only "555" appears.
                            val phone = order.callCode?.let { "${order.customerPhone} · kod $it" } ?: order.customerPhone
                            InfoRow(Icons.Filled.Phone, phone)
                        }
                    }
                }
                // items
                if (order.items.isNotEmpty()) {
                    // The products heading and card appear only when the order has at least one
                    // item.
                    Spacer(Modifier.height(8.dp))
                    Text("Ürünler", color = Theme.inkSecondary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
                    Card {
                        Column(Modifier.padding(horizontal = 16.dp)) {
                            // A divider is drawn before every item except the first, so three
                            // items get two separators.
                            order.items.forEachIndexed { i, item ->
                                if (i > 0) HorizontalDivider(color = Theme.hairline)
                                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                    // The fixed 32dp width lines up the names in one column
                                    // whatever the quantity's digit count.
                                    Text("${item.qty}x", color = Theme.green, fontWeight = FontWeight.Bold, modifier = Modifier.width(32.dp))
                                    Text(item.name, color = Theme.ink)
                                }
                            }
                        }
                    }
                }
                // Bottom space keeps the last card from resting flush against the action panel.
                Spacer(Modifier.height(24.dp))
            }
            // action panel
            Column(Modifier.background(Theme.canvas.copy(alpha = 0.96f)).padding(horizontal = 16.dp, vertical = 10.dp)) {
                // The panel sits outside the scroll column on a nearly opaque canvas background,
                // so its actions stay visible while the content scrolls underneath.
                OrderActionPanel(order, store, onDepartPrompt)
            }
        }
    }
}
