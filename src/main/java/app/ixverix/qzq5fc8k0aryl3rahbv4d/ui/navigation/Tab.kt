/*
 * Pairs a title string with a vector icon for a tab of the app's navigation.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val title: String, val icon: ImageVector)
