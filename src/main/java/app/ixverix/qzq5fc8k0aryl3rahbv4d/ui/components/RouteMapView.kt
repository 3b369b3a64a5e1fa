/*
 * Shows an osmdroid map inside Compose with order pins, a live courier marker and a driving route
 * to the focused order's contact point. One MapView is created once and remembered, and three
 * LaunchedEffects, each keyed on different inputs, edit its shared overlay list. They find their
 * own overlays by id: "me" for the courier, the order id for each pin, and "route" for the
 * polyline. The pin effect clears every Marker and then re-adds the courier marker, so the courier
 * and pin effects can run in either order. The route effect asks the OSRM server for a route off
 * the main thread, then, for a newly focused order, either frames the route or pans to the
 * contact; pinBitmap draws the round icons for both kinds of marker.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.appJson
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.platformColor
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/// Map built on osmdroid + OpenStreetMap tiles: one pin per order (the platform
/// monogram, a contact marker for the active stop), a courier beacon, and a
/// road route polyline fetched from the public OSRM demo server (falls back to
/// centring on the contact if no route comes back).
@Composable
fun RouteMapView(
    pins: List<Order>,
    focus: Order?,
    courierLat: Double?,
    courierLng: Double?,
    interactive: Boolean,
    onPinTap: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val mapView = remember {
        // Configuration is filled in and loaded before the MapView is built, so tiles are cached
        // under the app's cache directory and requests carry the package name as user agent.
        Configuration.getInstance().apply {
            userAgentValue = context.packageName
            val base = File(context.cacheDir, "osmdroid").apply { mkdirs() }
            osmdroidBasePath = base
            osmdroidTileCache = File(base, "tiles")
            load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        }
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(interactive)
            setBuiltInZoomControls(false)
            controller.setZoom(15.5)
        }
    }
    // Kept across recompositions, so only the first courier fix moves the camera; later fixes just
    // move the marker and leave the user's panning alone.
    var hasCentered by remember { mutableStateOf(false) }
    // The focused order the camera was last framed on; the route effect frames only a new one.
    var framedID by remember { mutableStateOf<String?>(null) }

    // Detaches the map once the composable leaves the composition.
    DisposableEffect(Unit) { onDispose { mapView.onDetach() } }

    // Courier beacon — re-centre once when the first fix lands.
    LaunchedEffect(courierLat, courierLng) {
        val lat = courierLat ?: return@LaunchedEffect
        val lng = courierLng ?: return@LaunchedEffect
        val point = GeoPoint(lat, lng)
        // The courier marker is found by its "me" id, so a new fix moves the existing marker
        // instead of stacking duplicates.
        val me = mapView.overlays.filterIsInstance<Marker>().firstOrNull { it.id == "me" }
        if (me == null) {
            mapView.overlays += Marker(mapView).apply {
                id = "me"; position = point
                setAnchor(0.5f, 0.5f)
                // The courier icon uses the larger active size and a centre anchor, unlike order
                // pins, which are anchored at the bottom.
                icon = BitmapDrawable(mapView.resources, pinBitmap(mapView, Theme.green, "•", true))
            }
        } else {
            me.position = point
        }
        if (!hasCentered) { mapView.controller.setCenter(point); hasCentered = true }
        mapView.postInvalidate()
    }

    // Pins — rebuild only when the set of pins or which one is active changes.
    LaunchedEffect(pins, focus?.id) {
        // Taken before the wipe below, because removing all Markers also removes the courier
        // marker.
        val me = mapView.overlays.filterIsInstance<Marker>().firstOrNull { it.id == "me" }
        // Keep the route polyline across pin rebuilds; only drop the old markers.
        mapView.overlays.filterIsInstance<Marker>().forEach { mapView.overlays -= it }
        if (me != null) mapView.overlays += me
        pins.forEach { order ->
            val (lat, lng) = order.pinCoordinate ?: return@forEach
            // A focused order without a customer coordinate still gets its ordinary platform pin
            // rather than the contact marker.
            val active = focus != null && order.id == focus.id && order.customerCoordinate != null
            val (color, label, isActive) = if (active) {
                Triple(Theme.yemeksepeti, "👤", true) // contact marker
            } else {
                Triple(platformColor(order.platform), order.platformKind.monogram, false)
            }
            mapView.overlays += Marker(mapView).apply {
                id = order.id
                position = GeoPoint(lat, lng)
                setAnchor(0.5f, 1.0f)
                icon = BitmapDrawable(mapView.resources, pinBitmap(mapView, color, label, isActive))
                // Returning true consumes the tap so osmdroid's default marker handling doesn't
                // run.
                setOnMarkerClickListener { _, _ -> onPinTap(order.id); true }
            }
        }
        mapView.postInvalidate()
    }

    // Road route + framing — rebuild when the active stop (or its coords) changes.
    LaunchedEffect(focus?.id, focus?.customerLat, focus?.customerLng, courierLat, courierLng) {
        // The old route is removed first, so clearing the focus or losing the contact coordinate
        // also clears the drawn route.
        mapView.overlays.filterIsInstance<Polyline>().firstOrNull { it.id == "route" }?.let { mapView.overlays -= it }
        val contact = focus?.customerCoordinate ?: return@LaunchedEffect
        // Start from the live courier fix when we have one; fall back to the
        // stop's restaurant so route mode still resolves before the first GPS fix.
        val origin = courierLat?.let { la -> courierLng?.let { lo -> la to lo } }
            ?: focus.restaurantCoordinate ?: return@LaunchedEffect
        val route: List<GeoPoint>? = withContext(Dispatchers.IO) {
            try {
                // OSRM takes lng,lat, so each pair is written swapped: an origin of (41.0, 29.0)
                // becomes "29.0,41.0".
                val url = (System.getProperty("kurye.router.url") ?: "https://router.project-osrm.org") + "/route/v1/driving/" +
                    "${origin.second},${origin.first};${contact.second},${contact.first}" +
                    "?overview=full&geometries=geojson"
                val text = URL(url).readBytes().toString(Charsets.UTF_8)
                val root = appJson.parseToJsonElement(text).jsonObjectOrNull()
                val coords = root?.get("routes")?.jsonArrayOrNull()?.firstOrNull()?.jsonObjectOrNull()
                    ?.get("geometry")?.jsonObjectOrNull()?.get("coordinates")?.jsonArrayOrNull()
                    ?: return@withContext null
                // Skip coordinate entries that aren't a [lng, lat] pair.
                coords.mapNotNull { c ->
                    c.jsonArrayOrNull()?.takeIf { it.size >= 2 }
                        ?.let { GeoPoint(it[1].toString().toDouble(), it[0].toString().toDouble()) }
                }
            } catch (e: Exception) {
                // Any network or parsing failure ends in null, which leads to the pan-to-contact
                // branch below.
                null
            }
        }
        // A polyline needs at least two points; a one-point route is not drawn but is still framed
        // below.
        if (!route.isNullOrEmpty() && route.size > 1) {
            mapView.overlays += Polyline(mapView).apply {
                id = "route"
                setPoints(route)
                outlinePaint.strokeWidth = 12f
                outlinePaint.color = Theme.green.toArgb()
                outlinePaint.strokeCap = Paint.Cap.ROUND
            }
        }
        // Fit the route; without one, centre on the contact. Only a newly focused order is framed,
        // so later fixes redraw the route and leave the user's panning alone.
        val firstFrame = framedID != focus.id
        framedID = focus.id
        if (firstFrame && !route.isNullOrEmpty()) {
            // Scaling the box by 1.4 leaves a margin so the ends of the route aren't at the screen
            // edge.
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(route).increaseByScale(1.4f), false)
        } else if (firstFrame) {
            mapView.controller.animateTo(GeoPoint(contact.first, contact.second))
        }
        mapView.postInvalidate()
    }

    // The factory hands back the remembered view, so recomposition reuses the same MapView and its
    // overlays.
    AndroidView(factory = { mapView }, modifier = modifier)
}

/**
 * Size is 32dp, or 38dp when active, with a floor of 8px; at density 2.75 that is 88px, or 104px
 * (104.5 truncated).
 */
private fun pinBitmap(mapView: MapView, color: Color, label: String, active: Boolean): Bitmap {
    val size = ((if (active) 38f else 32f) * mapView.resources.displayMetrics.density).toInt().coerceAtLeast(8)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = color.toArgb()
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.5f * mapView.resources.displayMetrics.density
    paint.color = 0xFFFFFFFF.toInt()
    // The ring's radius shrinks by half the stroke width so the white outline isn't clipped at the
    // bitmap edge.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - paint.strokeWidth / 2, paint)
    paint.style = Paint.Style.FILL; paint.color = 0xFFFFFFFF.toInt()
    paint.textSize = 13f * mapView.resources.displayMetrics.density
    paint.textAlign = Paint.Align.CENTER; paint.isFakeBoldText = true
    val fm = paint.fontMetrics
    // Ascent is negative, so subtracting the mean of ascent and descent from the centre puts the
    // text's visual middle at the centre of the circle.
    val y = size / 2f - (fm.ascent + fm.descent) / 2f
    canvas.drawText(label, size / 2f, y, paint)
    return bmp
}

/**
 * Casting with as? gives null for any other element type, which lets the route parsing chain end
 * early with no exception.
 */
private fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject
private fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray
