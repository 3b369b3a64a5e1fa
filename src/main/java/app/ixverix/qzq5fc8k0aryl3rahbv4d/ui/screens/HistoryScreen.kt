/*
 * The courier's delivery history: one month at a time (current month first), chips to switch to
 * another month with deliveries, a row per day with its package count, and a tapped day's
 * delivered orders shown under its row.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Api
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.DayDetail
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.MonthlyStats
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components.formatTime
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Card
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.platformColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Month names in calendar order. monthName indexes them with the month number minus one, so "03"
 * picks index 2. A month outside 01..12, or a string shorter than "yyyy-MM", throws.
 */
private val monthNames = listOf(
    "Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran",
    "Temmuz", "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"
)

/** "2026-12" → "Aralık". */
private fun monthName(month: String): String = monthNames[month.substring(5, 7).toInt() - 1]

/**
 * The selected month is held as a "yyyy-MM" string and everything derives from it. Changing the
 * month reloads that month's stats and closes any open day, and selecting a day loads that day's
 * orders for the same month.
 */
@Composable
fun HistoryScreen(onBack: () -> Unit) {
    // Used only to build an Api for each request.
    val context = LocalContext.current
    // This starts at the current month. Locale.US keeps the digits ASCII, so monthName can read
    // the month from characters 5..6 and the title can read the year from 0..3.
    var month by remember { mutableStateOf(SimpleDateFormat("yyyy-MM", Locale.US).format(Date())) }
    // This is kept across month changes, so while a new month loads, the chips still come from the
    // previous response.
    var stats by remember { mutableStateOf<MonthlyStats?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Day of the month whose orders are expanded, or null when none is.
    var day by remember { mutableStateOf<Int?>(null) }
    // Orders of the expanded day. It is null while they load, which DayOrders shows as a spinner.
    var detail by remember { mutableStateOf<DayDetail?>(null) }
    var dayError by remember { mutableStateOf<String?>(null) }

    // This restarts on each month change, cancelling a load still running for the previous month.
    // day is cleared because the same day number would name a date in the new month.
    LaunchedEffect(month) {
        loading = true
        error = null
        day = null
        try {
            stats = Api(context).request<MonthlyStats>("history", query = "month=$month")
        } catch (e: Exception) {
            // On failure stats keeps the previous response. The error branch below hides its days,
            // but its month chips stay visible.
            error = e.message
        }
        // This runs after success and a caught failure alike, so the spinner is taken down in both
        // cases.
        loading = false
    }
    // Keyed on both month and day, so a different day, or the same day number in another month,
    // reloads. With no day it returns at once and leaves detail untouched, which nothing shows
    // because no row is expanded.
    LaunchedEffect(month, day) {
        val d = day ?: return@LaunchedEffect
        // detail is cleared before the request, so the previous day's orders do not appear under
        // the newly tapped row while it loads.
        detail = null
        dayError = null
        try {
            // Both parts are sent; a tap on day 14 adds day=14 after the month parameter.
            detail = Api(context).request<DayDetail>("history/day", query = "month=$month&day=$d")
        } catch (e: Exception) {
            dayError = e.message
        }
    }

    Column(Modifier.fillMaxSize().background(Theme.canvas)) {
        // toolbar
        Row(
            Modifier.fillMaxWidth().background(Theme.canvas).padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text("Geçmiş", color = Theme.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // The title is built from the same string, so a month ending in "-03" shows "Mart"
            // followed by its four-digit year.
            Text(
                "${monthName(month)} ${month.substring(0, 4)}",
                color = Theme.ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black
            )
            // The server's list of months with deliveries. The chip row is left out while stats is
            // null or the list is empty.
            val months = stats?.months.orEmpty()
            if (months.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    months.forEach { m ->
                        val selected = m == month
                        Text(
                            "${monthName(m)} ${m.substring(0, 4)}",
                            color = if (selected) Color.White else Theme.green,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier
                                .background(if (selected) Theme.green else Theme.greenSoft, RoundedCornerShape(50))
                                .clickable { month = m }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            val days = stats?.days.orEmpty()
            // Branch order matters. A reload shows the spinner even while the previous month's
            // days are still in stats, and an error wins over an empty list.
            when {
                loading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Theme.green)
                }
                // error is a delegated var, so it cannot be smart-cast to non-null here; the elvis
                // only satisfies the type.
                error != null -> Text(error ?: "", color = Theme.error)
                days.isEmpty() -> Text("Bu ay teslim yok.", color = Theme.inkSecondary)
                else -> Card {
                    // The largest count scales the bars, and the floor of 1 avoids dividing by
                    // zero when every count is 0. With counts 3 and 1, max is 3, so the bars fill
                    // the whole track and a third of it.
                    val max = days.maxOf { it.count }.coerceAtLeast(1)
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        days.forEachIndexed { i, d ->
                            if (i > 0) HorizontalDivider(color = Theme.hairline)
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { day = if (day == d.day) null else d.day }
                                    .padding(vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Day number with the displayed month's name: day 14 in a "-03"
                                // month reads "14 Mart".
                                Text(
                                    "${d.day} ${monthName(month)}",
                                    color = Theme.ink,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.width(96.dp)
                                )
                                // Grey track with an amber fill whose width is this day's count
                                // divided by max.
                                Box(Modifier.weight(1f).height(8.dp).background(Theme.hairline, RoundedCornerShape(4.dp))) {
                                    Box(
                                        Modifier
                                            .fillMaxWidth(d.count.toFloat() / max)
                                            .height(8.dp)
                                            .background(Theme.amber, RoundedCornerShape(4.dp))
                                    )
                                }
                                Text("${d.count} paket", color = Theme.inkSecondary, fontWeight = FontWeight.SemiBold)
                            }
                            // Only the row matching day gets the detail, placed directly under it
                            // inside the card.
                            if (day == d.day) DayOrders(detail, dayError)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** The tapped day's delivered orders, a spinner while they load, or the load error. */
@Composable
private fun DayOrders(detail: DayDetail?, error: String?) {
    // error is checked before detail, so a failed load shows its message instead of a spinner that
    // never ends. An empty orders list draws nothing but the padding.
    Column(Modifier.fillMaxWidth().padding(start = 8.dp, bottom = 12.dp)) {
        when {
            error != null -> Text(error, color = Theme.error, style = MaterialTheme.typography.bodySmall)
            detail == null -> CircularProgressIndicator(Modifier.size(20.dp), color = Theme.green, strokeWidth = 2.dp)
            else -> detail.orders.forEach { order ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each order gets a dot coloured from its platform through platformColor.
                    Box(Modifier.size(8.dp).background(platformColor(order.platform), CircleShape))
                    Text(
                        order.restaurant,
                        color = Theme.ink,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // An order without deliveredMillis gets an empty time column.
                    Text(
                        order.deliveredMillis?.let { formatTime(it) } ?: "",
                        color = Theme.inkSecondary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
