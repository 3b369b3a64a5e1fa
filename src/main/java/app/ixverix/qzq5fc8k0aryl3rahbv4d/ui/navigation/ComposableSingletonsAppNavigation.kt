/*
 * Holds fixed composable lambdas for dialog content, created once and reused on every
 * recomposition.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsAppNavigation {
    /**
     * Has a RowScope receiver, so it fits a button's content slot.
     */
    val okButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Tamam")
    }

    /**
     * Title content drawn in bold weight.
     */
    val errorDialogTitle: @Composable () -> Unit = @Composable {
        Text("Bir sorun oluştu", fontWeight = FontWeight.Bold)
    }
}
