/*
 * Provides the shared lenient JSON settings, which ignore unknown keys, and jsonBody, which builds
 * a flat JSON object from key/value pairs.
 */
@file:JvmName("ApiKt")

package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

@PublishedApi
internal val appJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** String/Number/Boolean/null için küçük JSON gövdesi. */
fun jsonBody(vararg pairs: Pair<String, Any?>): JsonElement =
    buildJsonObject {
        // Numbers and booleans stay typed primitives. Any other value, including a list or a map,
        // becomes its toString text. A repeated key keeps its last value.
        for ((key, value) in pairs) {
            when (value) {
                null -> put(key, JsonNull)
                is Number -> put(key, JsonPrimitive(value))
                is Boolean -> put(key, JsonPrimitive(value))
                else -> put(key, JsonPrimitive(value.toString()))
            }
        }
    }
