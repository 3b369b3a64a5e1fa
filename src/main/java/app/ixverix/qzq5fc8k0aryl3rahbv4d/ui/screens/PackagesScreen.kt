/*
 * Builds the courier's daily dashboard from an OrderStore: it reads today's delivered orders and
 * the active orders for one courier ID, and derives every figure and list on the screen from those
 * two lists. A door-payment summary appears only when there is something to show. It is followed
 * by an hourly bar chart, the active orders and the delivered list. Each active order gets a
 * one-tap depart or deliver button that either hands off to the caller's depart prompt or runs the
 * action through the store. The chart buckets delivery times by local hour in hourBuckets, and
 * HourChart draws those buckets.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStatus
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStore
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.PaymentKind
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import app.ixverix.qzq5fc8k0aryl3rahbv4d.nav.Navigator
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.formatTime
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Card
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PlatformBadge
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.platformColor
import java.util.Calendar

/**
 * Today's work: packages delivered today, the money taken at the door, the
 * hourly chart, active orders and the delivered list. Header actions open
 * history / profile / handoff.
 */
@Composable
fun PackagesScreen(
    store: OrderStore,
    courierID: String,
    courierName: String,
    onOpenHistory: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenHandoff: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenOrder: (String) -> Unit,
    onDepartPrompt: (Order) -> Unit,
) {
    val ctx = LocalContext.current
    val delivered = store.myDeliveredToday(courierID)
    val active = store.myActiveOrders(courierID)
    // The filter guarantees a non-null total, so the `!!` on the next line cannot throw. Cash
    // orders without a total are left out of both the sum and the count. For example, cash totals
    // 120, 80 and null give cashCollected 200 and cashCount 2.
    val withTotal = delivered.filter { it.paymentKind == PaymentKind.Cash && it.total != null }
    val cashCollected = withTotal.sumOf { it.total!! }
    val cashCount = withTotal.size
    // Card orders are counted whether or not they carry a total, so the two sides of the summary
    // card can count different things.
    val cardCount = delivered.count { it.paymentKind == PaymentKind.Card }

    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.canvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        // Header
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight on the title takes all spare width, which pushes the three text actions
            // to the right edge of the header.
            Text(
                "Paketlerim",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = Theme.ink,
                modifier = Modifier.weight(1f),
            )
            Text(
                "Geçmiş",
                color = Theme.green,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clickable(onClick = onOpenHistory).padding(8.dp),
            )
            Text(
                "Profil",
                color = Theme.green,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clickable(onClick = onOpenProfile).padding(8.dp),
            )
            Text(
                "Devret",
                color = Theme.green,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clickable(onClick = onOpenHandoff).padding(8.dp),
            )
        }

        Spacer(Modifier.height(4.dp))

        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier
                    .size(66.dp)
                    .background(Theme.greenSoft, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Inventory2, null, Modifier.size(30.dp), tint = Theme.green)
            }
            Column {
                Text(
                    "Bugün ${delivered.size} paket",
                    fontWeight = FontWeight.Black,
                    fontSize = 30.sp,
                    color = Theme.ink,
                )
                // Shows the active count, or the empty phrase when the courier holds no orders;
                // the same empty phrase reappears in the active section below.
                Text(
                    if (active.isEmpty()) "Üzerinde sipariş yok"
                    else "${active.size} sipariş üzerinde",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = Theme.inkSecondary,
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Taken at the door: cash total and count of cash orders with a total,
        // plus the count of card orders. Shown only when any was taken.
        if (cashCount > 0 || cardCount > 0) {
            Card {
                Row(
                    Modifier.padding(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(46.dp)
                                .background(Theme.amber.copy(0.14f), RoundedCornerShape(13.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Paid, null, Modifier.size(22.dp), tint = Theme.amber)
                        }
                        Column {
                            Text(
                                "Kapıda nakit",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = Theme.inkSecondary,
                            )
                            // The sum is formatted through PaymentKind.text. When only card
                            // deliveries exist, the card is still shown and this line displays the
                            // formatted zero.
                            Text(
                                PaymentKind.text(cashCollected),
                                fontWeight = FontWeight.Black,
                                fontSize = 17.sp,
                                color = Theme.ink,
                            )
                            Text(
                                "$cashCount paket",
                                style = MaterialTheme.typography.labelSmall,
                                color = Theme.inkSecondary,
                            )
                        }
                    }
                    // A thin fixed-height rule with horizontal padding separates the two equally
                    // weighted halves.
                    Box(
                        Modifier
                            .padding(horizontal = 8.dp)
                            .width(1.dp)
                            .height(44.dp)
                            .background(Theme.hairline),
                    )
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(46.dp)
                                .background(Theme.greenSoft, RoundedCornerShape(13.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.CreditCard, null, Modifier.size(22.dp), tint = Theme.green)
                        }
                        Column {
                            Text(
                                "Kapıda kart",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = Theme.inkSecondary,
                            )
                            Text(
                                "$cardCount paket",
                                fontWeight = FontWeight.Black,
                                fontSize = 17.sp,
                                color = Theme.ink,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }

        // Hourly chart
        val hours = remember(delivered.size, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) { hourBuckets(delivered) }
        // The chart is always drawn, even with no deliveries, because hourBuckets always returns a
        // non-empty range of hours.
        Card {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "Bugünün saati",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = Theme.inkSecondary,
                )
                Spacer(Modifier.height(12.dp))
                // The fixed 150dp height is shared between the bar canvas, which takes the
                // weighted remainder, and the hour label row beneath it.
                HourChart(hours, Modifier.fillMaxWidth().height(150.dp))
            }
        }

        Spacer(Modifier.height(20.dp))

        // Active orders, straight to the primary action.
        Text(
            "Üzerimdeki",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Theme.ink,
        )
        Spacer(Modifier.height(10.dp))
        if (active.isEmpty()) {
            Card { EmptyState("Üzerinde sipariş yok", "Yeni paketleriniz burada görünecek.") }
        } else {
            Card {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    // A divider is drawn only before rows after the first, so a list of n orders
                    // has n - 1 separators and no line at the top or bottom.
                    active.forEachIndexed { index, order ->
                        if (index > 0) {
                            HorizontalDivider(color = Theme.hairline)
                        }
                        // Each row receives the store itself, so its button can check busy state
                        // and perform actions directly.
                        ActivePackageRow(order, store, onOpenOrder, onDepartPrompt)
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // Delivered list
        Text(
            "Teslim edilenler",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Theme.ink,
        )
        Spacer(Modifier.height(10.dp))
        if (delivered.isEmpty()) {
            Card { EmptyState("Henüz teslim yok", "Tamamladığınız paketler burada listelenecek.") }
        } else {
            Card {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    delivered.forEachIndexed { index, order ->
                        if (index > 0) {
                            HorizontalDivider(color = Theme.hairline)
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The small dot is tinted by platformColor, giving each delivered row
                            // its platform's color without a full badge.
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .background(platformColor(order.platform), CircleShape),
                            )
                            Text(
                                order.restaurant,
                                fontWeight = FontWeight.SemiBold,
                                color = Theme.ink,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // An order with no delivery timestamp shows an empty time rather than
                            // a placeholder.
                            Text(
                                order.deliveredMillis?.let { formatTime(it) } ?: "",
                                fontWeight = FontWeight.SemiBold,
                                color = Theme.inkSecondary,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Renders one active order as two tap targets: the left column opens the order by ID through
 * onOpenOrder, and the pill on the right advances its status. The pill shows deliver in amber when
 * the order is on the way, and depart in green for any other status. It is disabled while the
 * store lists the order ID in busyOrderIDs. A depart for a payment kind that has a departPrompt is
 * routed to onDepartPrompt with the order and nothing is performed here. Otherwise store.perform
 * runs the action, and its callback opens navigation only after a successful depart and only when
 * Session.openMapsOnDepart allows it.
 */
@Composable
private fun ActivePackageRow(
    order: Order,
    store: OrderStore,
    onOpenOrder: (String) -> Unit,
    onDepartPrompt: (Order) -> Unit,
) {
    val ctx = LocalContext.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The clickable covers only this weighted column, so tapping the status pill does not also
        // open the order.
        Column(Modifier.weight(1f).clickable { onOpenOrder(order.id) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PlatformBadge(order.platformKind, true)
                Text(
                    order.restaurant,
                    fontWeight = FontWeight.SemiBold,
                    color = Theme.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                order.address,
                style = MaterialTheme.typography.bodySmall,
                color = Theme.inkSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Busy membership is read on each composition, and it only sets the enabled flag of the
        // pill's clickable below.
        val busy = store.busyOrderIDs.contains(order.id)
        Box(
            Modifier
                .background(
                    if (order.orderStatus == OrderStatus.onTheWay) Theme.amber else Theme.green,
                    RoundedCornerShape(50),
                )
                .clickable(enabled = !busy) {
                    // The action is chosen from the same onTheWay check that picks the pill's
                    // color and label, so all three always agree.
                    val action = if (order.orderStatus == OrderStatus.onTheWay) OrderStore.Action.deliver
                    else OrderStore.Action.depart
                    // Payment kinds with a depart prompt are handed to the caller
                    // to confirm before departing.
                    if (action == OrderStore.Action.depart && order.paymentKind.departPrompt != null) {
                        onDepartPrompt(order)
                    } else {
                        // A deliver action never opens maps, and neither does a failed depart,
                        // because the callback tests ok and the action before reading the session
                        // setting.
                        store.perform(action, order) { ok ->
                            // After a successful depart, open navigation if the user wants it.
                            if (ok && action == OrderStore.Action.depart && Session.openMapsOnDepart(ctx)) Navigator.open(ctx, order)
                        }
                    }
                }
                .padding(horizontal = 14.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                if (order.orderStatus == OrderStatus.onTheWay) "Teslim ettim"
                else "Yola çık",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * One chart column: an hour of the day from 0 to 23 and the number of deliveries whose timestamp
 * falls in it.
 */
private data class HourBucket(val hour: Int, val count: Int)

/**
 * Counts deliveries per local hour of the device's default time zone, skipping orders without a
 * delivered timestamp. It returns one bucket for every hour in a continuous range, with zero
 * counts filled in.
 */
private fun hourBuckets(delivered: List<Order>): List<HourBucket> {
    val counts = mutableMapOf<Int, Int>()
    for (order in delivered) {
        val millis = order.deliveredMillis ?: continue
        // A fresh Calendar is made for each order, set to the delivery millis, and read as
        // HOUR_OF_DAY on the 24-hour clock.
        val hour = Calendar.getInstance().apply { timeInMillis = millis }.get(Calendar.HOUR_OF_DAY)
        counts[hour] = (counts[hour] ?: 0) + 1
    }
    /**
     * The current hour keeps the range running up to now, so the empty hours since the last
     * delivery still appear.
     */
    val nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    /**
     * The start is never later than 10, and it moves earlier only when a delivery happened before
     * 10. For example, deliveries at 9 and 14 give a start of 9.
     */
    val start = minOf(10, counts.keys.minOrNull() ?: 10)
    /**
     * The end is the latest of now, the last delivery hour and start + 6. For example, with start
     * 9, last delivery at 14 and now 16, the end is 16, giving buckets 9 through 16. With no
     * deliveries at 8 o'clock, the result is 10 through 16.
     */
    val end = maxOf(nowHour, counts.keys.maxOrNull() ?: nowHour, start + 6)
    /**
     * Because start is at most 10, start + 6 is at most 16, which is below the cap of 23. The
     * returned list therefore always has at least seven buckets, and the cap only trims the end.
     */
    return (start..minOf(end, 23)).map { HourBucket(it, counts[it] ?: 0) }
}

/**
 * Draws the buckets as rounded amber bars over four hairline reference lines, with the hour labels
 * in a row underneath. Each bucket gets an equal-width slot, in the canvas through width / size
 * and in the label row through equal weights, so every label sits under its bar.
 */
@Composable
private fun HourChart(buckets: List<HourBucket>, modifier: Modifier = Modifier) {
    // The scale is the larger of 4 and the highest count plus one, so the tallest bar never
    // reaches the top line. For example, a peak of 7 gives a scale of 8 and a bar 7/8 of the chart
    // height. When every count is 0, the scale is 4 and no bar has height.
    val maxValue = maxOf(4, (buckets.maxOfOrNull { it.count } ?: 0) + 1).toFloat()
    // Theme colors are copied into locals before the Canvas, so the draw block works with plain
    // Color values.
    val amber = Theme.amber
    val hairline = Theme.hairline
    val secondary = Theme.inkSecondary
    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().weight(1f)) {
            // 8dp is kept free below the bar area, leaving a gap between the bars' baseline and
            // the label row.
            val chartH = size.height - 8.dp.toPx()
            // The slot width divides by the bucket count, which hourBuckets never returns as zero.
            val slot = size.width / buckets.size
            // four horizontal reference lines
            for (level in 0..3) {
                // Levels 0 to 3 give y at 0, one third, two thirds and the full chart height, so
                // the last line is the baseline the bars stand on.
                val y = level * chartH / 3f
                drawLine(hairline, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            }
            buckets.forEachIndexed { index, bucket ->
                val w = slot * 0.6f
                val h = bucket.count / maxValue * chartH
                val x = index * slot + (slot - w) / 2f
                drawRoundRect(
                    amber,
                    topLeft = Offset(x, chartH - h),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(5.dp.toPx(), 5.dp.toPx()),
                )
            }
        }
        // Labels thin out as buckets grow: every hour up to 6 buckets, every second hour for 7 to
        // 10, and every third hour above 10. Since hourBuckets always returns at least seven
        // buckets, this screen labels at most every other hour.
        val labelStep = if (buckets.size > 10) 3 else if (buckets.size > 6) 2 else 1
        Row(Modifier.fillMaxWidth()) {
            buckets.forEachIndexed { index, bucket ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // The unlabeled boxes still take their weight, which keeps the labeled ones
                    // aligned with their bars.
                    if (index % labelStep == 0) {
                        // The hour is zero-padded to two digits, so 9 shows as "09".
                        Text(
                            "%02d".format(bucket.hour),
                            style = MaterialTheme.typography.labelSmall,
                            color = secondary,
                        )
                    }
                }
            }
        }
    }
}

// Boş liste kartının içeriği: ortalı başlık ve açıklama.
@Composable
private fun EmptyState(title: String, subtitle: String) {
    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Theme.ink, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = Theme.inkSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}
