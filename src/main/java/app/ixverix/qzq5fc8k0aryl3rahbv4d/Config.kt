/*
 * Holds fixed string settings as compile-time constants and also exposes them through allValues,
 * so code can look each one up by its constant name.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

/**
 * Uygulama yapılandırma sabitleri.
 */
object Config {
    const val EXPO_PUBLIC_PROJECT_ID: String = ""
    const val EXPO_PUBLIC_RORK_API_BASE_URL: String = ""
    const val EXPO_PUBLIC_RORK_APP_KEY: String = ""
    const val EXPO_PUBLIC_RORK_AUTH_URL: String = "https://api.rork.com"
    const val EXPO_PUBLIC_RORK_FUNCTIONS_URL: String = "https://api-host.example"
    const val EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY: String = ""
    const val EXPO_PUBLIC_TEAM_ID: String = ""
    const val EXPO_PUBLIC_TOOLKIT_URL: String = "https://toolkit.rork.com"

    /**
     * The keys are typed by hand to match the constant names, so a new or renamed constant needs a
     * matching entry here. mapOf keeps insertion order, so iterating follows the declaration
     * order.
     */
    val allValues: Map<String, String> = mapOf(
        "EXPO_PUBLIC_PROJECT_ID" to EXPO_PUBLIC_PROJECT_ID,
        "EXPO_PUBLIC_RORK_API_BASE_URL" to EXPO_PUBLIC_RORK_API_BASE_URL,
        "EXPO_PUBLIC_RORK_APP_KEY" to EXPO_PUBLIC_RORK_APP_KEY,
        "EXPO_PUBLIC_RORK_AUTH_URL" to EXPO_PUBLIC_RORK_AUTH_URL,
        "EXPO_PUBLIC_RORK_FUNCTIONS_URL" to EXPO_PUBLIC_RORK_FUNCTIONS_URL,
        "EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY" to EXPO_PUBLIC_RORK_TOOLKIT_SECRET_KEY,
        "EXPO_PUBLIC_TEAM_ID" to EXPO_PUBLIC_TEAM_ID,
        "EXPO_PUBLIC_TOOLKIT_URL" to EXPO_PUBLIC_TOOLKIT_URL,
    )
}
