/*
 * Suspends while Session reloads the profile, using the given Android context.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.navigation

import android.content.Context
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session

internal suspend fun refreshSessionProfile(context: Context) {
    Session.refreshProfile(context)
}
