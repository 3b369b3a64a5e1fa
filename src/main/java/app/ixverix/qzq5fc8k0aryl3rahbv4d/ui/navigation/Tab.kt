/*
 * Pairs a title string with a vector icon, private to this file.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

private data class Tab(val title: String, val icon: ImageVector)
