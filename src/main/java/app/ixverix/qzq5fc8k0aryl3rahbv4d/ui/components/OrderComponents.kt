/*
 * Small order widgets shared by the map, list, detail and packages screens: the status pill, the
 * address row that opens navigation, an icon-and-text info row, the courier's next-action panel,
 * a list row, and the local clock-time format.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStatus
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStore
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import app.ixverix.qzq5fc8k0aryl3rahbv4d.nav.Navigator
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.OutlineButton
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PlatformBadge
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PrimaryButton
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Durum hapı: sipariş durumunun Türkçe adı, duruma göre renkli.
@Composable
fun StatusChip(order: Order) {
    val context = LocalContext.current
    val (text, background, foreground) = when (order.orderStatus) {
        OrderStatus.waiting -> Triple("Bekliyor", Theme.amber, Theme.ink)
        OrderStatus.claimed -> Triple(
            if (order.isMine(Session.courierID(context))) "Üzerimde" else "Alındı",
            Theme.green,
            Color.White,
        )
        OrderStatus.onTheWay -> Triple("Yolda", Theme.yemeksepeti, Color.White)
        OrderStatus.delivered -> Triple("Teslim edildi", Theme.greenSoft, Theme.green)
        OrderStatus.cancelled -> Triple("İptal", Theme.error, Color.White)
    }
    Text(
        text,
        color = foreground,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .background(background, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 5.dp),
    )
}

// Adres satırı: dokunulunca navigasyon/adres gösterimi çağrılır.
@Composable
fun AddressNavButton(order: Order, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Place, contentDescription = null, modifier = Modifier.size(22.dp), tint = Theme.green)
        Column(Modifier.weight(1f)) {
            if (order.neighborhood.isNotEmpty()) {
                Text(order.neighborhood, color = Theme.ink, fontWeight = FontWeight.Bold)
            }
            Text(order.address, color = Theme.inkSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.inkSecondary)
    }
}

// Simge ve metinden oluşan bilgi satırı.
@Composable
fun InfoRow(icon: ImageVector, text: String) {
    Row(
        Modifier.padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Theme.green)
        Text(text, color = Theme.ink, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The courier's next step for this order: claim a waiting order, depart with a claimed one of
 * mine, deliver one of mine on the way (plus calling the customer when a number is known). Other
 * orders show nothing. Same rule as PackagesScreen's ActivePackageRow: a depart whose payment kind
 * has a departPrompt goes to onDepartPrompt; a successful depart opens navigation when the setting
 * says so. While the store is busy with the order the button is off and shows a spinner.
 */
@Composable
fun OrderActionPanel(order: Order, store: OrderStore, onDepartPrompt: (Order) -> Unit) {
    val ctx = LocalContext.current
    val mine = order.isMine(Session.courierID(ctx))
    val action = when {
        order.orderStatus == OrderStatus.waiting -> OrderStore.Action.claim
        mine && order.orderStatus == OrderStatus.claimed -> OrderStore.Action.depart
        mine && order.orderStatus == OrderStatus.onTheWay -> OrderStore.Action.deliver
        else -> return
    }
    val busy = store.busyOrderIDs.contains(order.id)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PrimaryButton(
            onClick = {
                if (action == OrderStore.Action.depart && order.paymentKind.departPrompt != null) {
                    onDepartPrompt(order)
                } else {
                    store.perform(action, order) { ok ->
                        if (ok && action == OrderStore.Action.depart && Session.openMapsOnDepart(ctx)) Navigator.open(ctx, order)
                    }
                }
            },
            enabled = !busy,
            color = if (action == OrderStore.Action.deliver) Theme.amber else Theme.green,
        ) {
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp,
                )
            } else {
                Text(
                    when (action) {
                        OrderStore.Action.claim -> "Üstüme al"
                        OrderStore.Action.depart -> "Yola çık"
                        else -> "Teslim ettim"
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        if (action == OrderStore.Action.deliver && order.callUri() != null) {
            OutlineButton(onClick = { Navigator.call(ctx, order) }) {
                Text("Müşteriyi ara", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * One list row: platform, restaurant and neighbourhood, distance, then the waiting minutes for a
 * waiting order or the status pill otherwise. courierId is not read: StatusChip takes the courier
 * from the session.
 */
@Composable
fun OrderRow(
    order: Order,
    courierId: String,
    distanceText: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlatformBadge(order.platformKind, true)
        Column(Modifier.weight(1f)) {
            Text(
                order.restaurant,
                color = Theme.ink,
                fontWeight = FontWeight.Bold,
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
        Text(distanceText, color = Theme.green, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        if (order.orderStatus == OrderStatus.waiting) {
            Text(
                "${order.waitingMinutes(System.currentTimeMillis())} dk",
                color = Theme.inkSecondary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
        } else {
            StatusChip(order)
        }
    }
}

/** Yerel saat, örn. "14:05". */
fun formatTime(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
