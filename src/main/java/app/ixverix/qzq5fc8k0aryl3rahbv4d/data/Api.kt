/*
 * Sends requests to Backend.baseURL with Ktor and decodes the JSON reply into the caller's type.
 * The session token, when present, is added as a bearer header. A non-success status becomes a
 * BackendError, using the server's error text when it parses. A 401 may also clear the stored
 * session.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

/** HTTP istemcisi. baseURL sonundaki '/' silinir; path başındaki '/' atılır → "{base}/{path}". */
class Api(@PublishedApi internal val context: Context) {
    /**
     * One client serves every call on this instance. A whole request may take up to 25 s, and
     * connecting up to 15 s.
     */
    @PublishedApi
    internal val client: HttpClient = HttpClient(Android) {
        install(HttpTimeout) {
            requestTimeoutMillis = 25_000
            connectTimeoutMillis = 15_000
        }
    }

    suspend inline fun <reified T> request(
        path: String,
        method: HttpMethod = HttpMethod.Get,
        query: String? = null,
        body: JsonElement? = null
    ): T {
        // For example, a base of "b/" and a path of "/orders" with query "a=1" give
        // "b/orders?a=1". The query is appended exactly as given.
        val base = Backend.baseURL.trimEnd('/')
        val p = path.trimStart('/')
        val qs = if (query != null) "?$query" else ""
        val url = "$base/$p$qs"
        val token = Session.token(context)
        val response: HttpResponse = if (method == HttpMethod.Get) {
            val request = HttpRequestBuilder().apply {
                url(url)
                if (token != null) {
                    bearerAuth(token)
                }
                this.method = HttpMethod.Get
            }
            HttpStatement(request, client).execute()
        } else {
            // GET dışındaki her istek POST olarak gönderilir.
            val request = HttpRequestBuilder().apply {
                this.method = HttpMethod.Post
                url(url)
                if (token != null) {
                    bearerAuth(token)
                }
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
            }
            HttpStatement(request, client).execute()
        }

        // The body is read before the status check, so a failure can still take its message from
        // it.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // A 401 clears the session only if a token was sent and the raw path doesn't start
            // with "auth/login".
            if (response.status.value == 401 && token != null && !path.startsWith("auth/login")) {
                Session.clear(context)
            }
            var msg = "Sunucuya ulaşılamadı (${response.status.value})."
            // If the body doesn't parse as ErrorBody, the generic status message stays.
            try {
                msg = appJson.decodeFromString(ErrorBody.serializer(), text).error
            } catch (_: Exception) {
            }
            throw BackendError(response.status.value, msg)
        }
        // A decode failure here reaches the caller as a serialization exception, not as a
        // BackendError.
        return appJson.decodeFromString<T>(text)
    }
}
