/*
 * Keeps two fixed composable lambdas with a ColumnScope receiver, so they fit only inside a column
 * content block. Each renders one message Text with 16.dp padding, inkSecondary colour and
 * bodyMedium typography.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme

internal object ComposableSingletonsPackagesScreen {
    val noActiveOrdersMessage: @Composable ColumnScope.() -> Unit = @Composable {
      Text(
        text = "Siparişler sekmesinden bir siparişi üstüne alabilirsin.",
        modifier = Modifier.padding(16.dp),
        color = Theme.inkSecondary,
        style = MaterialTheme.typography.bodyMedium,
      )
    }

    /**
     * Styled exactly like noActiveOrdersMessage, so a change to the padding, colour or style of one
     * should be copied to the other to keep them matching.
     */
    val noDeliveriesTodayMessage: @Composable ColumnScope.() -> Unit = @Composable {
      Text(
        text = "Bugün henüz teslim edilen paket yok.",
        modifier = Modifier.padding(16.dp),
        color = Theme.inkSecondary,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
}
