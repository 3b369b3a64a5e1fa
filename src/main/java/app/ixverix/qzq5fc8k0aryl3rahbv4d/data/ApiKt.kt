@file:JvmName("ApiKt")

package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.json.Json

@PublishedApi
internal val appJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** String/Number/Boolean/null için küçük JSON gövdesi. */
fun jsonBody(vararg pairs: Pair<String, Any?>): kotlinx.serialization.json.JsonElement =
    kotlinx.serialization.json.buildJsonObject {
        for ((key, value) in pairs) {
            when (value) {
                null -> put(key, kotlinx.serialization.json.JsonNull)
                is Number -> put(key, kotlinx.serialization.json.JsonPrimitive(value))
                is Boolean -> put(key, kotlinx.serialization.json.JsonPrimitive(value))
                else -> put(key, kotlinx.serialization.json.JsonPrimitive(value.toString()))
            }
        }
    }
