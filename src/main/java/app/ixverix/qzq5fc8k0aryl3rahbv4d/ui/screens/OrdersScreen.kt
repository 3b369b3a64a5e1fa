/*
 * Renders the courier's open orders. The list is narrowed by a saved platform filter, split into
 * three groups and shown in a lazy list. A pulsing skeleton covers the first load, and an empty
 * state appears once loading finishes with nothing matching. OrdersScreen reads openOrders,
 * hasLoaded and isLoading from the store and hands tracker and courierID to each row. Tapping a
 * row reports the order's id through onOpenOrder. SkeletonRow and chipColors are private helpers
 * used only by this screen.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStatus
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStore
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Platform
import app.ixverix.qzq5fc8k0aryl3rahbv4d.location.LocationTracker
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.SectionLabel
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme

/**
 * Recomposes whenever the store's observed fields or the filter change, so the three groups below
 * are recomputed on every pass rather than cached.
 */
@Composable
fun OrdersScreen(
    store: OrderStore,
    tracker: LocationTracker,
    courierID: String,
    onOpenOrder: (String) -> Unit,
) {
    // Platform filter; null = all platforms. Kept via rememberSaveable.
    var platform by rememberSaveable { mutableStateOf<Platform?>(null) }
    // A null filter lets every open order through; with Platform.Migros selected, only orders
    // whose platformKind is Migros remain, and all three groups draw from this narrowed list.
    val matching = store.openOrders.filter { platform == null || it.platformKind == platform }
    val mine = matching.filter { it.isMine(courierID) }
    val waiting = matching.filter { it.orderStatus == OrderStatus.waiting }
    // Excluding both waiting and own orders means every matching order falls into at least one of
    // the three groups.
    val others = matching.filter { it.orderStatus != OrderStatus.waiting && !it.isMine(courierID) }

    Column(
        modifier = Modifier.fillMaxSize().background(Theme.canvas),
    ) {
        // Platform filter chip row, always visible.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip assigns a fixed value rather than toggling, so tapping an already selected
            // chip leaves it selected; only this chip returns to showing all platforms.
            FilterChip(selected = platform == null, onClick = { platform = null }, label = { Text("Tümü") }, colors = chipColors())
            FilterChip(selected = platform == Platform.Trendyol, onClick = { platform = Platform.Trendyol }, label = { Text("Trendyol") }, colors = chipColors())
            FilterChip(selected = platform == Platform.Yemeksepeti, onClick = { platform = Platform.Yemeksepeti }, label = { Text("Yemeksepeti") }, colors = chipColors())
            FilterChip(selected = platform == Platform.Migros, onClick = { platform = Platform.Migros }, label = { Text("Migros") }, colors = chipColors())
        }
        // The skeleton appears only before the first successful load; later reloads keep hasLoaded
        // true, so the existing list stays on screen while isLoading is set.
        if (!store.hasLoaded && store.isLoading) {
            // Skeleton placeholders while the first load is running.
            Column(modifier = Modifier.fillMaxSize().padding(top = 8.dp)) {
                SectionLabel("Üzerimdeki", Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp))
                repeat(2) { SkeletonRow() }
                SectionLabel("Bekleyen", Modifier.padding(start = 20.dp, top = 16.dp, bottom = 4.dp))
                repeat(3) { SkeletonRow() }
            }
        } else if (store.hasLoaded && matching.isEmpty()) {
            // Reached only after a load has finished; if nothing has loaded and nothing is
            // loading, control falls through to the else branch and shows an empty list instead.
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(76.dp).background(Theme.greenSoft, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Inventory2, null, Modifier.size(32.dp), tint = Theme.green) }
                Spacer(Modifier.padding(12.dp))
                Text("Sipariş yok", fontWeight = FontWeight.Bold, color = Theme.ink)
                Spacer(Modifier.padding(4.dp))
                // Because platform is a delegated property, Kotlin cannot smart-cast it after the
                // null check, hence the safe call with an empty-string fallback.
                Text(
                    if (platform == null)
                        "Platformlardan yeni sipariş düştüğünde burada görünecek."
                    else "${platform?.title ?: ""} için açık sipariş yok.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Theme.inkSecondary,
                )
            }
        } else {
            // Sections are always ordered own, waiting, then other couriers, and each header is
            // emitted only when its group has at least one order.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                if (mine.isNotEmpty()) {
                    item(content = ComposableSingletonsOrdersScreen.mineHeader)
                    // Keying by order id keeps each row's state attached to the same order as the
                    // list reorders or shrinks.
                    items(mine.size, key = { mine[it].id }) {
                        OrderItemContent(mine, courierID, tracker, onOpenOrder).invoke(this, it)
                    }
                }
                if (waiting.isNotEmpty()) {
                    item(content = ComposableSingletonsOrdersScreen.waitingHeader)
                    items(waiting.size, key = { waiting[it].id }) {
                        OrderItemContent2(waiting, courierID, tracker, onOpenOrder).invoke(this, it)
                    }
                }
                if (others.isNotEmpty()) {
                    item(content = ComposableSingletonsOrdersScreen.othersHeader)
                    items(others.size, key = { others[it].id }) {
                        OrderItemContent3(others, courierID, tracker, onOpenOrder).invoke(this, it)
                    }
                }
            }
        }
    }
}

// Pulsing gray placeholder row shown while the first order load is in flight.
@Composable
private fun SkeletonRow() {
    // Every SkeletonRow owns its own infinite transition, started when that row enters
    // composition.
    val pulse = rememberInfiniteTransition(label = "skeleton")
    // Alpha climbs linearly from 0.4 to 1 in 650 ms and then reverses, giving a full pulse every
    // 1300 ms.
    val alpha by pulse.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(650, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeletonAlpha",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .graphicsLayer { this.alpha = alpha },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(104.dp, 24.dp).background(Theme.hairline, RoundedCornerShape(7.dp)))
        Spacer(Modifier.size(12.dp))
        // The weight gives this column the row width left after the 104 dp block and 12 dp spacer;
        // the two bars then take 60% and 40% of that width.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(modifier = Modifier.fillMaxWidth(0.6f).height(14.dp).background(Theme.hairline, RoundedCornerShape(7.dp)))
            Box(modifier = Modifier.fillMaxWidth(0.4f).height(11.dp).background(Theme.hairline, RoundedCornerShape(7.dp)))
        }
    }
}

/**
 * All four filter chips share these colors: the surface color with an ink label when unselected,
 * green with a white label when selected.
 */
@Composable
private fun chipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    containerColor = Theme.surface, labelColor = Theme.ink,
    selectedContainerColor = Theme.green, selectedLabelColor = Color.White,
)
