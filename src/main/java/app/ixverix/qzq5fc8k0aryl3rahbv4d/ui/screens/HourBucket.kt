/*
 * Pairs an hour value with a count, visible only in this file.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

private data class HourBucket(val hour: Int, val count: Int)
