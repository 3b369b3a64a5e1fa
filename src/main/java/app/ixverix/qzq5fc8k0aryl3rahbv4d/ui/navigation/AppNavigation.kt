/*
 * The app's shell: the login screen without a session, otherwise the signed-in app with its three
 * tabs (map, orders, packages), the screens opened over them and the app-wide dialogs. It owns the
 * one OrderStore and LocationTracker, starts polling, follows the app's foreground state and the
 * courier's focus order, asks for the location and notification permissions and routes tapped
 * notifications.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.navigation

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.ixverix.courierapp.ui.components.CourierProfileSheet
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NewOrderNotification
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NotificationTap
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStatus
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStore
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import app.ixverix.qzq5fc8k0aryl3rahbv4d.location.LocationTracker
import app.ixverix.qzq5fc8k0aryl3rahbv4d.nav.Navigator
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens.HandoffScreen
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens.HistoryScreen
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens.LoginScreen
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens.MapHomeScreen
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens.OrderDetailScreen
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens.OrdersScreen
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens.PackagesScreen
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens.PermissionGateScreen
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens.ShiftGateScreen
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.AppTheme
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PlatformBadge
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows LoginScreen while there is no token and SignedInApp while there is one. signedIn is the
 * only switch between the two.
 */
@Composable
fun App() {
    AppTheme {
        val context = LocalContext.current
        // The starting value comes from Session.token. After that, signedIn changes through
        // LoginScreen's callback, SignedInApp's sign-out callback or the preferences listener
        // below.
        var signedIn by remember { mutableStateOf(Session.token(context) != null) }
        // A 401 or a sign-out clears the session's preferences; the app follows the token.
        val prefs = remember { Session.prefs(context) }
        // remember keeps one listener instance, so the same object is registered and later
        // unregistered. It also keeps a strong reference, which matters because SharedPreferences
        // holds its listeners only weakly. Every key change re-reads the token, so a write to any
        // other key sets signedIn to the value it already has.
        val listener = remember {
            SharedPreferences.OnSharedPreferenceChangeListener { p, _ ->
                signedIn = p.getString(Session.KEY_TOKEN, null) != null
            }
        }
        // The listener stays registered for as long as App is composed with these prefs.
        DisposableEffect(prefs) {
            prefs.registerOnSharedPreferenceChangeListener(listener)
            onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }
        if (signedIn) {
            // The sign-out callback sets signedIn directly, so the switch to the login screen does
            // not wait for the listener.
            SignedInApp(onSignedOut = { signedIn = false })
        } else {
            Scaffold(containerColor = Theme.canvas) { padding ->
                Box(Modifier.padding(padding)) { LoginScreen(onSignedIn = { signedIn = true }) }
            }
        }
    }
}

@Composable
private fun SignedInApp(onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store is given this composable's coroutine scope, which Compose cancels when SignedInApp
    // leaves composition, for example on sign-out. remember keeps one store across recompositions.
    val store = remember { OrderStore(context, scope) }
    // The order whose arrival notification is up, cleared once it is delivered.
    var arrivedID by remember { mutableStateOf<String?>(null) }
    // onArrive posts the arrival notification only if the store has that order and it is on the
    // way. A claimed, delivered or unknown id does nothing. When the notification is posted, the
    // id is kept in arrivedID so it can be cleared later.
    val tracker = remember {
        LocationTracker(context).apply {
            onArrive = { id ->
                store.order(id)?.takeIf { it.orderStatus == OrderStatus.onTheWay }?.let {
                    NewOrderNotification.postArrival(context, it)
                    arrivedID = id
                }
            }
        }
    }
    // The tracker goes with this screen (sign-out or the activity's end), so its GPS updates go too.
    DisposableEffect(tracker) { onDispose { tracker.stopUpdates() } }
    // courierID and courierName are re-read from Session on every recomposition, not remembered.
    val courierID = Session.courierID(context)
    val courierName = Session.prefs(context).getString(Session.KEY_NAME, "") ?: ""

    // Runs once each time SignedInApp enters composition, not on recomposition. Polling starts
    // first, then refreshSessionProfile runs in the same coroutine.
    LaunchedEffect(Unit) {
        store.startPolling()
        refreshSessionProfile(context)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Maps the lifecycle onto the store's active flag: ON_START gives true, ON_STOP gives false,
    // and other events are ignored. A newly added observer is brought up to the current state, so
    // if the owner is already started, onAppActive(true) is called right away.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> store.onAppActive(true)
                Lifecycle.Event.ON_STOP -> store.onAppActive(false)
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This call is the last expression of DisposableEffect, so its result is what runs when
        // the owner changes or SignedInApp leaves composition.
        AppNavigationLifecycleDisposable(lifecycleOwner, observer)
    }

    // Location: asked on entry.
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) tracker.onPermissionGranted()
    }
    // On entry, an authorized tracker is started through requestIfNeeded. Otherwise both fine and
    // coarse location are requested. The launcher's callback calls onPermissionGranted if either
    // one is granted, so coarse alone is enough.
    LaunchedEffect(Unit) {
        if (tracker.isAuthorized(context)) {
            tracker.requestIfNeeded()
        } else {
            locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    // Notifications: the gate stands until they are allowed or skipped.
    fun notificationsAllowed(): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    // notificationsAllowed is true only when notifications are enabled for the app and, from API
    // 33 on, POST_NOTIFICATIONS is also granted; below 33 the first check alone decides. The state
    // is computed once here, then recomputed after the permission request and by the gate's check
    // action.
    var notificationsOK by remember { mutableStateOf(notificationsAllowed()) }
    // gateSkipped is held only in this composition. If notifications are still off, the gate shows
    // again the next time SignedInApp is composed.
    var gateSkipped by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    // The returned boolean is not used. notificationsAllowed is called instead, because a granted
    // permission still gives false while notifications are turned off for the app.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationsOK = notificationsAllowed()
    }

    // The tracker follows the focus order: the restaurant while claimed, the customer on the way.
    val focus = store.focusOrder(courierID)
    // Restarts only when the focus order's id, status or pin coordinate changes; other changes to
    // the order do not move the tracker. A claimed order tracks the restaurant and an order on the
    // way tracks the customer. No focus, any other status or a null coordinate stops tracking.
    // Example: moving from claimed to on the way changes the status, so the effect reruns, calls
    // resetArrival for that id and switches the target to the customer.
    LaunchedEffect(focus?.id, focus?.status, focus?.pinCoordinate) {
        val target = when (focus?.orderStatus) {
            OrderStatus.claimed -> focus.restaurantCoordinate
            OrderStatus.onTheWay -> {
                tracker.resetArrival(focus.id)
                focus.customerCoordinate
            }
            else -> null
        }
        if (focus != null && target != null) tracker.track(focus.id, target.first, target.second) else tracker.stopTracking()
    }
    // Reruns whenever arrivedID or the orders list changes. It removes the arrival notification
    // once the store shows that order as delivered. Any other status, or an id the store no longer
    // has, leaves the notification in place.
    LaunchedEffect(arrivedID, store.orders) {
        val id = arrivedID ?: return@LaunchedEffect
        if (store.order(id)?.orderStatus == OrderStatus.delivered) {
            NewOrderNotification.clearArrival(context, id)
            arrivedID = null
        }
    }

    // tab is an index into tabs: 0 is map, 1 is orders, 2 is packages.
    var tab by remember { mutableIntStateOf(0) }
    var openOrderID by remember { mutableStateOf<String?>(null) }
    var showHandoff by remember { mutableStateOf(false) }
    // Holds the detail screen's order when handoff is opened from there, and null when it is
    // opened from the packages tab.
    var handoffOrderID by remember { mutableStateOf<String?>(null) }
    var showHistory by remember { mutableStateOf(false) }
    var showProfile by remember { mutableStateOf(false) }
    var departOrder by remember { mutableStateOf<Order?>(null) }
    var addressOrder by remember { mutableStateOf<Order?>(null) }

    // A tapped notification: a waiting order is announced, any other opens.
    val tappedID = NotificationTap.pendingOrderID
    // Keyed on both values, so a tap that arrives before the first load is handled once hasLoaded
    // turns true. A waiting order goes to the store's announcement and any other id opens the
    // detail screen. The pending id is cleared only after it has been routed.
    LaunchedEffect(tappedID, store.hasLoaded) {
        val id = tappedID ?: return@LaunchedEffect
        if (!store.hasLoaded) return@LaunchedEffect
        if (store.waitingOrders.any { it.id == id }) store.openAnnouncement(id) else openOrderID = id
        NotificationTap.set(null)
    }

    val tabs = remember {
        listOf(
            Tab("Harita", Icons.Filled.Map),
            Tab("Siparişler", Icons.AutoMirrored.Filled.List),
            Tab("Paketlerim", Icons.Filled.Inventory2),
        )
    }
    // The bottom bar is hidden while the notification gate stands or a full-screen overlay is
    // open. The profile sheet does not count as an overlay.
    val gate = !notificationsOK && !gateSkipped
    val overlay = openOrderID != null || showHandoff || showHistory
    Scaffold(
        containerColor = Theme.canvas,
        bottomBar = {
            if (!gate && !overlay) {
                NavigationBar(containerColor = Theme.surface) {
                    tabs.forEachIndexed { index, item ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(item.title) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            val shiftMessage = store.shiftMessage
            val opened = openOrderID
            // The first match wins: gate, history, handoff, detail, shift gate, then the tab.
            // Because handoff comes before detail, opening handoff from a detail screen covers it.
            // Going back from handoff then returns to that detail, since openOrderID is still set.
            when {
                gate -> PermissionGateScreen(
                    notificationsOK = notificationsOK,
                    onRequest = { notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                    onCheck = {
                        scope.launch {
                            // checking stays true through a 400 ms wait before the recheck and is
                            // passed to the gate screen.
                            checking = true
                            delay(400)
                            notificationsOK = notificationsAllowed()
                            checking = false
                        }
                    },
                    checking = checking,
                    onSkip = { gateSkipped = true },
                )
                showHistory -> HistoryScreen(onBack = { showHistory = false })
                showHandoff -> HandoffScreen(
                    store, courierID, handoffOrderID,
                    onBack = { showHandoff = false },
                    onOpenOrder = { showHandoff = false; openOrderID = it },
                )
                opened != null -> OrderDetailScreen(
                    opened, store, tracker, courierID,
                    onBack = { openOrderID = null },
                    onOpenHandoff = { handoffOrderID = opened; showHandoff = true },
                    onDepartPrompt = { departOrder = it },
                    onShowAddress = { addressOrder = it },
                )
                // A shift message blocks the map and orders tabs but not packages. It never blocks
                // the gate or the overlays matched above it.
                tab != 2 && shiftMessage != null -> ShiftGateScreen(shiftMessage)
                tab == 0 -> MapHomeScreen(
                    store, tracker, courierID,
                    onOpenOrder = { openOrderID = it },
                    onDepartPrompt = { departOrder = it },
                    onShowAddress = { addressOrder = it },
                )
                tab == 1 -> OrdersScreen(store, tracker, courierID, onOpenOrder = { openOrderID = it })
                else -> PackagesScreen(
                    store, courierID, courierName,
                    onOpenHistory = { showHistory = true },
                    onOpenProfile = { showProfile = true },
                    onOpenHandoff = { handoffOrderID = null; showHandoff = true },
                    onOpenAbout = {},
                    onOpenOrder = { openOrderID = it },
                    onDepartPrompt = { departOrder = it },
                )
            }
        }
    }

    // The sheet is composed after the Scaffold, so it sits over whatever screen is showing. Its
    // sign-out closes the sheet and then calls App's onSignedOut.
    if (showProfile) {
        CourierProfileSheet(
            onDismiss = { showProfile = false },
            onSignedOut = { showProfile = false; onSignedOut() },
        )
    }

    // Both dismissing and OK clear store.errorMessage, which is what removes the dialog.
    store.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { store.errorMessage = null },
            title = ComposableSingletonsAppNavigation.errorDialogTitle,
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { store.errorMessage = null }, content = ComposableSingletonsAppNavigation.okButtonText)
            },
        )
    }

    // Confirms a depart whose payment kind has a departPrompt; the map, detail and packages
    // screens reach it through onDepartPrompt. departOrder is cleared before perform, so the
    // dialog closes at once. A successful depart opens navigation only when the open-maps setting
    // is on, the same rule OrderActionPanel applies to a direct depart.
    departOrder?.let { order ->
        AlertDialog(
            onDismissRequest = { departOrder = null },
            title = { Text(order.paymentKind.title, fontWeight = FontWeight.Bold) },
            text = { Text(order.paymentKind.departPrompt ?: "") },
            confirmButton = {
                TextButton(onClick = {
                    departOrder = null
                    store.perform(OrderStore.Action.depart, order) { ok ->
                        if (ok && Session.openMapsOnDepart(context)) Navigator.open(context, order)
                    }
                }) { Text("Evet, yola çık") }
            },
            dismissButton = { TextButton(onClick = { departOrder = null }) { Text("Vazgeç") } },
        )
    }

    // Directions are always offered, and tapping them closes the dialog before opening navigation.
    addressOrder?.let { order ->
        AlertDialog(
            onDismissRequest = { addressOrder = null },
            title = { Text("Adres", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(order.address, color = Theme.ink, fontWeight = FontWeight.SemiBold)
                    if (order.neighborhood.isNotEmpty()) Text(order.neighborhood, color = Theme.inkSecondary)
                    // The note line shows only when the note is non-null and non-empty.
                    order.note?.takeIf { it.isNotEmpty() }?.let { Text(it, color = Theme.inkSecondary) }
                }
            },
            confirmButton = {
                TextButton(onClick = { addressOrder = null; Navigator.open(context, order) }) { Text("Yol tarifi") }
            },
            dismissButton = {
                if (order.isMine(courierID) && order.customerPhone.isNotEmpty()) {
                    // Ara is offered only for the courier's own order with a non-empty customer
                    // phone.
                    TextButton(onClick = { addressOrder = null; Navigator.call(context, order) }) { Text("Ara") }
                }
            },
        )
    }

    // Üstüme al dismisses the announcement, starts the claim and opens the detail screen at once,
    // without waiting for the claim's result. Kapat and dismissing only close the announcement.
    store.newOrderAlert?.let { order ->
        AlertDialog(
            onDismissRequest = { store.dismissNewOrderAnnouncement() },
            title = { Text("Yeni sipariş", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    PlatformBadge(order.platformKind)
                    Text(order.restaurant, color = Theme.ink, fontWeight = FontWeight.Bold)
                    Text(order.neighborhood, color = Theme.inkSecondary)
                    // The distance is measured from the tracker's latitude and longitude as they
                    // are when the dialog is composed.
                    Text(order.distanceText(tracker.latitude, tracker.longitude), color = Theme.green, fontWeight = FontWeight.SemiBold)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    store.dismissNewOrderAnnouncement()
                    store.perform(OrderStore.Action.claim, order)
                    openOrderID = order.id
                }) { Text("Üstüme al") }
            },
            dismissButton = { TextButton(onClick = { store.dismissNewOrderAnnouncement() }) { Text("Kapat") } },
        )
    }
}
