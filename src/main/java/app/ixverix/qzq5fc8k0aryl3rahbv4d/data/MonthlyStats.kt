/*
 * Serializable stats for one month, with optional month list and per-day counts.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
data class MonthlyStats(
    val month: String,
    val months: List<String> = emptyList(),
    val days: List<DayCount> = emptyList(),
)
