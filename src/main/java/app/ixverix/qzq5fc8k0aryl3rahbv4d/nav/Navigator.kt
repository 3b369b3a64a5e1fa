/*
 * Launches external navigation and phone apps for an order. The public open reads the preferred
 * app from Session and tries a launch through the private open, which only fires when the target
 * package is installed. It falls back to geoFallback when that app is missing, has no handler, or
 * needs coordinates the order lacks. call works on its own and picks direct calling or the dialer
 * by permission.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.nav

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.content.ContextCompat

import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NavApp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Order
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session

/**
 * Opens turn-by-turn navigation for an order in the chosen app
 * (Google Maps / Yandex.Navi / fallback).
 */
object Navigator {

    fun open(context: Context, order: Order) {
        val app = Session.navApp(context)
        // Prefer coordinates when available, else the address, encoded so a '#' or '&' stays in it.
        val dest = order.customerCoordinate?.let { (lat, lon) -> "$lat,$lon" } ?: Uri.encode(order.address)

        val ok = try {
            when (app) {
                // With coordinate (55.75, 37.61) the URI becomes
                // google.navigation:q=55.75,37.61&mode=driving; without one, the encoded address is
                // used as q.
                NavApp.Google -> open(context, "com.google.android.apps.maps", "google.navigation:q=$dest&mode=driving")
                NavApp.Yandex -> {
                    // The Yandex URI takes only lat/lon, so orders with just an address go
                    // straight to geoFallback.
                    order.customerCoordinate?.let { (lat, lon) ->
                        open(context, "ru.yandex.yandexnavi", "yandexnavi://build_route_on_map?lat_to=$lat&lon_to=$lon")
                    } ?: geoFallback(context, order)
                }
                NavApp.Other -> geoFallback(context, order)
            }
        } catch (e: ActivityNotFoundException) {
            geoFallback(context, order)
        }
        if (!ok) geoFallback(context, order)
    }

    private fun open(context: Context, packageName: String, uri: String): Boolean {
        // Only launch when the target app is installed.
        try {
            // This throws when the package is not installed, and any exception here counts as not
            // installed.
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            return false
        }
        return try {
            // The Intent names no package, so any app handling the scheme may open it; NEW_TASK
            // lets a non-Activity context start it.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    private fun geoFallback(context: Context, order: Order): Boolean {
        val dest = order.customerCoordinate?.let { (lat, lon) -> "$lat,$lon" } ?: Uri.encode(order.address)
        return try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$dest"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Calls the order's customer, or opens the dialer without CALL_PHONE permission. Returns whether it started. */
    fun call(context: Context, order: Order): Boolean {
        val uri = order.callUri() ?: return false
        // With CALL_PHONE granted the call starts at once; otherwise ACTION_DIAL only fills in the
        // number.
        val action = if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
            == PackageManager.PERMISSION_GRANTED
        ) Intent.ACTION_CALL else Intent.ACTION_DIAL
        return try {
            context.startActivity(Intent(action, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            false
        }
    }
}
