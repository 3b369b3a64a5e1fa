package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import android.content.Context
import android.content.SharedPreferences
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement

/**
 * Oturum bilgisini saklar.
 */
object Session {
    private const val FILE = "kurye_session"
    const val KEY_TOKEN = "token"
    const val KEY_ID = "courierID"
    const val KEY_NAME = "courierName"
    const val KEY_PHONE = "courierPhone"
    const val KEY_IS_MANAGER = "courierIsManager"

    /** İnceleme hesabı mı — sunucudan gelen bayrak. */
    const val KEY_IS_REVIEW = "courierIsReview"

    /** Kullanıcının tercih ettiği harici navigasyon uygulaması. */
    const val KEY_NAV_APP = "navApp"

    /** "Yola çık" tuşu basıldığında yol tarifi uygulamasını otomatik aç. */
    const val KEY_OPEN_MAPS_ON_DEPART = "openMapsOnDepart"

    /** Kurye "Mağaza için bekleyen siparişler" satırını görsün mü. */
    const val KEY_SHOP_LINE = "shopLineEnabled"

    /** Ön uçuş satırı kapatıldı mı — varsayılan açık. */
    const val KEY_PREFLIGHT_DISMISSED = "preflight.dismissed"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun token(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)
    fun courierID(context: Context): String = prefs(context).getString(KEY_ID, "") ?: ""

    /** İnceleme hesabı mı; profil tazelendiğinde sunucudan gelen /auth/me ile güncellenir. */
    fun isReview(context: Context): Boolean = prefs(context).getBoolean(KEY_IS_REVIEW, false)

    /** Kurye tercih ettiği harici navigasyon uygulaması. */
    fun navApp(context: Context): NavApp =
        NavApp.from(prefs(context).getString(KEY_NAV_APP, null))

    /** "Yola çık" basıldığında yol tarifi uygulaması otomatik açılsın mı. */
    fun openMapsOnDepart(context: Context): Boolean =
        prefs(context).getBoolean(KEY_OPEN_MAPS_ON_DEPART, false)

    /** Kurye mağaza satırı görsün mü. Varsayılan kapalı. */
    fun shopLine(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHOP_LINE, false)

    /** Mağaza satırı açık mı kapalı mı. */
    fun setShopLine(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOP_LINE, value).apply()
    }

    fun setNavApp(context: Context, app: NavApp) {
        prefs(context).edit().putString(KEY_NAV_APP, app.name).apply()
    }

    fun setOpenMapsOnDepart(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_OPEN_MAPS_ON_DEPART, value).apply()
    }

    /**
     * Yolu hazırlıyorum ön uçuş satırı kapatılmış mı. Varsayılan AÇIK —
     * yalnız kurye dokunarak kapatınca kapanır.
     */
    fun preflightDismissed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PREFLIGHT_DISMISSED, false)

    fun setPreflightDismissed(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_PREFLIGHT_DISMISSED, value).apply()
    }

    /** Telefonu 0XXX XXX XX XX biçiminde gösterir. */
    fun formatPhone(digits: String): String {
        if (digits.length != 10) return digits
        val a = digits.substring(0, 3)
        val b = digits.substring(3, 6)
        val c = digits.substring(6, 8)
        val d = digits.substring(8, 10)
        return "0$a $b $c $d"
    }

    /**
     * Sunucuya istek atar ve yanıtı [T] olarak çözer. GET dışındaki her yöntem
     * POST olarak gönderilir; gövde yalnız POST isteklerine eklenir.
     */
    private suspend inline fun <reified T> request(
        api: Api,
        method: HttpMethod,
        path: String,
        body: JsonElement? = null,
    ): T {
        val url = Backend.baseURL.trimEnd('/') + "/" + path.trimStart('/')
        val token = token(api.context)
        val response = if (method == HttpMethod.Get) {
            api.client.get(url) {
                if (token != null) bearerAuth(token)
            }
        } else {
            api.client.post(url) {
                if (token != null) bearerAuth(token)
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
            }
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            // Oturum düşmüşse yerel bilgiyi sil (giriş isteği hariç).
            if (response.status.value == 401 && token != null && !path.startsWith("auth/login")) {
                clear(api.context)
            }
            val error = try {
                appJson.decodeFromString<ErrorBody>(text).error
            } catch (e: Exception) {
                "Sunucuya ulaşılamadı (${response.status.value})."
            }
            throw BackendError(response.status.value, error)
        }
        return appJson.decodeFromString(text)
    }

    suspend fun login(context: Context, phone: String, password: String) {
        val api = Api(context)
        val res: LoginResponse = request(
            api,
            HttpMethod.Post,
            "auth/login",
            jsonBody("phone" to phone, "password" to password)
        )
        prefs(context).edit()
            .putString(KEY_TOKEN, res.token)
            .putString(KEY_ID, res.courier.id)
            .putString(KEY_NAME, res.courier.name)
            .putString(KEY_PHONE, res.courier.phone)
            .putBoolean(KEY_IS_MANAGER, res.courier.isManager == true)
            .putBoolean(KEY_IS_REVIEW, res.courier.isReview == true)
            .apply()
    }

    /** Oturum açıkken profil bilgisini sunucudan tazeler; hatalar yok sayılır. */
    suspend fun refreshProfile(context: Context) {
        if (token(context) == null) return
        try {
            val res: MeResponse = request(Api(context), HttpMethod.Get, "auth/me")
            prefs(context).edit()
                .putString(KEY_ID, res.courier.id)
                .putString(KEY_NAME, res.courier.name)
                .putString(KEY_PHONE, res.courier.phone)
                .putBoolean(KEY_IS_MANAGER, res.courier.isManager == true)
                .putBoolean(KEY_IS_REVIEW, res.courier.isReview == true)
                .apply()
        } catch (e: Exception) {
            // Tazeleme başarısızsa mevcut bilgi kalır.
        }
    }

    suspend fun logout(context: Context) {
        if (token(context) == null) { clear(context); return }
        try {
            request<OkResponse>(Api(context), HttpMethod.Post, "auth/logout")
        } catch (e: Exception) {
            // Sunucu hatası yerel oturumun kapanmasını engellemez.
        }
        clear(context)
    }

    suspend fun deleteAccount(context: Context) {
        if (token(context) == null) return
        request<OkResponse>(Api(context), HttpMethod.Delete, "auth/me")
        clear(context)
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
