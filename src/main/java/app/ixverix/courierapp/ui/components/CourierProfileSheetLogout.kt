/*
 * Logs out through Session and runs the sign-out callback once that call returns.
 */
package app.ixverix.courierapp.ui.components

import android.content.Context
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session

suspend fun courierProfileSheetLogout(context: Context, onSignedOut: () -> Unit) {
    Session.logout(context)
    onSignedOut()
}
