/*
 * Lists the order platforms, each with display titles and a monogram.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

@Serializable
enum class Platform(val title: String, val shortTitle: String, val monogram: String) {
    Trendyol("Trendyol Go", "Trendyol Go", "T"),
    Yemeksepeti("Yemeksepeti", "Yemeksepeti", "Y"),
    Migros("Migros Yemek", "Migros", "M"),
    /**
     * Phone shares the monogram "T" with Trendyol, so a monogram alone doesn't identify the
     * platform.
     */
    Phone("Telefon", "Telefon", "T"),
    Other("Diğer", "Diğer", "•");

    companion object {
        /**
         * Matching ignores case, and both null and unknown names give Other.
         */
        fun from(raw: String?): Platform = entries.find { it.name.equals(raw, ignoreCase = true) } ?: Other
    }
}
