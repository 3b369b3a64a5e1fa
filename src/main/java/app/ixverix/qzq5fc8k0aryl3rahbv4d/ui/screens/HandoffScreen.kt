/*
 * Order handoff between couriers: the give half gets a code for one of my active orders (or the
 * one order the screen was opened for), the take half accepts another courier's order by its code
 * and opens it.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStore
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Card
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PlatformBadge
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PrimaryButton
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.SectionLabel
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import kotlinx.coroutines.launch

/**
 * Orders are read from store on every recomposition, and only the give and take UI state is kept
 * in remember. Both halves share the one coroutine scope but no other state, and each half shows
 * its own error line.
 */
@Composable
fun HandoffScreen(
    store: OrderStore,
    courierID: String,
    orderID: String?,
    onBack: () -> Unit,
    onOpenOrder: (String) -> Unit
) {
    // Coroutines started by row and button clicks run in this scope. It is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // This is not remembered, so the list is re-read on each recomposition. With an orderID it
    // holds at most that one order, and it is empty when store.order returns null, which shows the
    // empty message. Without an orderID it holds every active order of courierID.
    val orders = if (orderID != null) listOfNotNull(store.order(orderID)) else store.myActiveOrders(courierID)
    // This stays null until a startHandoff call succeeds. A later tap on any row replaces it with
    // that order's code.
    var giveCode by remember { mutableStateOf<String?>(null) }
    var giveError by remember { mutableStateOf<String?>(null) }
    // Raw text of the take field; it is trimmed only when sent.
    var code by remember { mutableStateOf("") }
    // This is true from a Devral tap until acceptHandoff returns or throws. While it is true the
    // button is disabled and its label is swapped for a spinner.
    var takeBusy by remember { mutableStateOf(false) }
    var takeError by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().background(Theme.canvas)) {
        // toolbar
        Row(
            Modifier.fillMaxWidth().background(Theme.canvas).padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text("Devret", color = Theme.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // give
            SectionLabel("Siparişi devret")
            Spacer(Modifier.height(8.dp))
            if (orders.isEmpty()) {
                Text("Üzerinde devredilecek sipariş yok.", color = Theme.inkSecondary, modifier = Modifier.padding(start = 4.dp))
            } else {
                Card {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        orders.forEachIndexed { i, order ->
                            if (i > 0) HorizontalDivider(color = Theme.hairline)
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The old error is cleared before the call, so a stale
                                        // message is not left beside a fresh result. giveCode is
                                        // left as it is until the new call returns.
                                        giveError = null
                                        scope.launch {
                                            try {
                                                // startHandoff suspends, so it runs in scope. Its
                                                // return value is the code shown in large type below
                                                // the list.
                                                giveCode = store.startHandoff(order)
                                            } catch (e: Exception) {
                                                // An exception without a message leaves giveError
                                                // null, so no error line appears for it.
                                                giveError = e.message
                                            }
                                        }
                                    }
                                    .padding(vertical = 14.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                PlatformBadge(order.platformKind, true)
                                Text(
                                    order.restaurant,
                                    color = Theme.ink,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(order.neighborhood, color = Theme.inkSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
            // This is drawn only once a code exists, centred and with wide letter spacing, above
            // the hint to pass it on.
            giveCode?.let {
                Spacer(Modifier.height(16.dp))
                Text(
                    it,
                    color = Theme.green,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 8.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                Text(
                    "Bu kodu diğer kuryeye söyle.",
                    color = Theme.inkSecondary,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
            }
            giveError?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Theme.error)
            }

            // take
            Spacer(Modifier.height(28.dp))
            SectionLabel("Sipariş devral")
            Spacer(Modifier.height(8.dp))
            // Each edit clears takeError, so a rejected code's message disappears as soon as the
            // courier types again. KeyboardType.Number only picks the keyboard and does not filter
            // the characters entered.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it; takeError = null },
                label = { Text("Devir kodu") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            takeError?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Theme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            // takeBusy is set before the launch, so enabled turns false on the next recomposition.
            // That blocks a second tap from starting a parallel acceptHandoff.
            PrimaryButton(
                onClick = {
                    takeBusy = true
                    takeError = null
                    scope.launch {
                        try {
                            // Surrounding spaces are dropped before sending, so " 123456 " goes
                            // out as "123456". On success the returned order's id is passed to
                            // onOpenOrder.
                            val order = store.acceptHandoff(code.trim())
                            onOpenOrder(order.id)
                        } catch (e: Exception) {
                            takeError = e.message
                        }
                        // This runs after both success and a caught failure, so the button is
                        // re-enabled either way.
                        takeBusy = false
                    }
                },
                enabled = code.isNotBlank() && !takeBusy
            ) {
                // The spinner replaces the label for exactly as long as the request is in flight.
                if (takeBusy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Devral", fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
