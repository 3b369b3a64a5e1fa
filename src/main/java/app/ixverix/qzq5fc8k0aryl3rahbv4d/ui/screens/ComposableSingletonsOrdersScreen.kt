/*
 * Holds fixed composable lambdas as vals of one object, so each instance is built once when the
 * object is initialized and the same one is handed out on every use. The first four need no
 * receiver and each renders a single plain Text. The last three need a LazyItemScope receiver, so
 * they fit only where a lazy list item block is expected, and each renders a SectionLabel with
 * 20.dp start padding.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.SectionLabel

internal object ComposableSingletonsOrdersScreen {
    val allChipLabel: @Composable () -> Unit = @Composable {
      Text(text = "Tümü")
    }

    val trendyolChipLabel: @Composable () -> Unit = @Composable {
      Text(text = "Trendyol Go")
    }

    val yemeksepetiChipLabel: @Composable () -> Unit = @Composable {
      Text(text = "Yemeksepeti")
    }

    val migrosChipLabel: @Composable () -> Unit = @Composable {
      Text(text = "Migros")
    }

    /**
     * This header gets 8.dp of top padding, while waitingHeader and othersHeader get 12.dp, so it
     * sits closer to whatever comes above it.
     */
    val mineHeader: @Composable LazyItemScope.() -> Unit = @Composable {
      SectionLabel(
        text = "Üzerimdeki",
        modifier = Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp),
      )
    }

    val waitingHeader: @Composable LazyItemScope.() -> Unit = @Composable {
      SectionLabel(
        text = "Bekleyen",
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp),
      )
    }

    val othersHeader: @Composable LazyItemScope.() -> Unit = @Composable {
      SectionLabel(
        text = "Diğer kuryelerde",
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp),
      )
    }
}
