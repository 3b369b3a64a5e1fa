/*
 * Deletes the account via Session, then clears the busy flag and runs the sign-out callback.
 */
package app.ixverix.courierapp.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session

suspend fun courierProfileSheetDelete(
    context: Context,
    onSignedOut: () -> Unit,
    deleting: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    deleteError: MutableState<String?>,
) {
    try {
        Session.deleteAccount(context)
        deleting.value = false
        onSignedOut()
    } catch (e: Exception) {
        // On failure the confirmation closes and the exception message, possibly null, becomes the
        // shown error.
        deleting.value = false
        confirmDelete.value = false
        deleteError.value = e.message
    }
}
