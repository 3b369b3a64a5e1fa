/*
 * Checks a shop-line PIN with the backend and, if it is accepted, marks the shop line as enabled
 * in Session and in the UI state. The PIN is posted as JSON with the session token. A non-success
 * status becomes a BackendError, and a success reply whose ok flag is false becomes a plain
 * exception. Any caught exception's message lands in pinError, and pinBusy is cleared after either
 * success or a caught exception.
 */
package app.ixverix.courierapp.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Api
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Backend
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.BackendError
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.ErrorBody
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OkResponse
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.appJson
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.jsonBody
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

suspend fun courierProfileSheetVerifyPin(
    context: Context,
    pinText: MutableState<String>,
    shopLine: MutableState<Boolean>,
    pinDialog: MutableState<Boolean>,
    pinError: MutableState<String>,
    pinBusy: MutableState<Boolean>,
) {
    try {
        val api = Api(context)
        val path = "shop-line/verify"
        val body = jsonBody("pin" to pinText.value)
        val requestUrl = Backend.baseURL + "/" + path
        val token = Session.token(api.context)
        val response = api.client.post {
            url(requestUrl)
            // Without a stored token, the request goes out with no Authorization header.
            if (token != null) bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // An expired session is dropped unless the failing call was the login itself
            if (response.status.value == 401 && token != null && !path.startsWith("auth/login")) {
                Session.clear(api.context)
            }
            // The server's error field is used when the body parses as ErrorBody; otherwise a
            // fallback message carrying the status code, such as 500, is used.
            val error = try {
                appJson.decodeFromString(ErrorBody.serializer(), text).error
            } catch (e: Exception) {
                "Sunucuya ulaşılamadı (${response.status.value})."
            }
            throw BackendError(response.status.value, error)
        }
        if (!appJson.decodeFromString(OkResponse.serializer(), text).ok) {
            throw Exception("Şifre hatalı.")
        }
        Session.setShopLine(context, true)
        shopLine.value = true
        pinDialog.value = false
    } catch (e: Exception) {
        // A null exception message falls back to a default text, and pinDialog is left unchanged
        // so the dialog stays as it was.
        pinError.value = e.message ?: "Doğrulanamadı."
    }
    pinBusy.value = false
}
