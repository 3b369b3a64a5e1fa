/*
 * Navigation app choice, each with a Turkish display title.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

enum class NavApp(val title: String) {
    Google("Google Haritalar"),
    Yandex("Yandex Navigasyon"),
    Other("Haritalar");

    companion object {
        /**
         * Matches the exact enum constant name, case-sensitive; null or unknown input falls back
         * to Google.
         */
        fun from(raw: String?): NavApp = entries.firstOrNull { it.name == raw } ?: Google
    }
}
