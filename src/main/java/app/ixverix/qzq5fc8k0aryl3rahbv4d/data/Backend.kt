/*
 * Picks the server address requests go to, driven by one mutable flag.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

// Backend endpoints: the published URL is used normally, the preview URL
// when `appIsDebug` is set.
object Backend {
    /** The JVM system property `kurye.backend.url`, when set, points the app at another server. */
    val publishedURL: String
        get() = System.getProperty("kurye.backend.url") ?: "https://app-published.example"
    val previewURL = "https://app-preview.example"

    var appIsDebug: Boolean = false

    /**
     * Recomputed on every read, so changing appIsDebug affects all later lookups.
     */
    val baseURL: String
        get() = if (appIsDebug) previewURL else publishedURL
}
