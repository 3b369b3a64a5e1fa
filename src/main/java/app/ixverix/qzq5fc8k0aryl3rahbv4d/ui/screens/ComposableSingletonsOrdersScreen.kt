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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.SectionLabel

internal object ComposableSingletonsOrdersScreen {
    val `lambda-1`: @Composable () -> Unit = @Composable {
      androidx.compose.material3.Text(text = "Tümü")
    }

    val `lambda-2`: @Composable () -> Unit = @Composable {
      androidx.compose.material3.Text(text = "Trendyol Go")
    }

    val `lambda-3`: @Composable () -> Unit = @Composable {
      androidx.compose.material3.Text(text = "Yemeksepeti")
    }

    val `lambda-4`: @Composable () -> Unit = @Composable {
      androidx.compose.material3.Text(text = "Migros")
    }

    /**
     * This header gets 8.dp of top padding, while lambda-6 and lambda-7 get 12.dp, so it sits
     * closer to whatever comes above it.
     */
    val `lambda-5`: @Composable LazyItemScope.() -> Unit = @Composable {
      SectionLabel(
        text = "Üzerimdeki",
        modifier = Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp),
      )
    }

    val `lambda-6`: @Composable LazyItemScope.() -> Unit = @Composable {
      SectionLabel(
        text = "Bekleyen",
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp),
      )
    }

    val `lambda-7`: @Composable LazyItemScope.() -> Unit = @Composable {
      SectionLabel(
        text = "Diğer kuryelerde",
        modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp),
      )
    }
}
