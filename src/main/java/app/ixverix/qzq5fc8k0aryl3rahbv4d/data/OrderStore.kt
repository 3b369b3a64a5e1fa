package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ixverix.qzq5fc8k0aryl3rahbv4d.audio.NewOrderAlarm
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Siparişlerin ana kaynağı: liste, yenileme, havuz bildirimi ve sipariş eylemleri.
 */
class OrderStore(private val context: Context, private val scope: CoroutineScope) {

    /** Sipariş sorgu aralığı (sn). */
    private val pollSeconds: Long = 8

    private var pollJob: Job? = null

    // ---------- Gösterilecek durum ----------

    var orders: List<Order> by mutableStateOf(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    /** İlk başarılı yüklemeden sonra true olur. */
    var hasLoaded by mutableStateOf(false)
        private set
    /** Kullanıcıya gösterilecek son hata (Türkçe). null = hata yok. */
    var errorMessage by mutableStateOf<String?>(null)
    /** İşlem yapılan siparişler — butonlarda "hazırlanıyor" göstermek için. */
    var busyOrderIDs by mutableStateOf<Set<String>>(emptySet())
        private set
    /** Backend'den gelen vardiya durum metni. */
    var shiftMessage by mutableStateOf<String?>(null)
        private set

    // ---------- Yeni sipariş haberdarlığı ----------

    /** Gösterilen "yeni sipariş" anonsu. null = gösterilmiyor. */
    var newOrderAlert by mutableStateOf<Order?>(null)

    /** Uygulama ön planda mı. */
    var isAppActive by mutableStateOf(true)
        private set

    /** Uygulamanın öne/arkaya durumu değişti; alarm kurala göre senkronlanır. */
    fun onAppActive(active: Boolean) {
        isAppActive = active
        syncAlarm()
    }

    /** Alarm kuralını tek yerde uygular: uygulama arka plandayken, havuzda
     *  bekleyen sipariş varsa ve üzerimde aktif sipariş yoksa alarm sürer;
     *  başka her durumda durdurulur. */
    private fun syncAlarm() {
        val closed = waitingOrders.isNotEmpty()
            && myActiveOrders(Session.courierID(context)).isEmpty()
        if (isAppActive || !closed) NewOrderAlarm.stop()
    }

    /** Son görülen havuz (bildirim için "yeni gelen"leri bulmak üzere). */
    private var knownWaitingIDs: MutableSet<String> = mutableSetOf()
    /** Havuzu en az bir kez gördük mü — açılıştaki hazır havuz yeni sayılmasın. */
    private var hasSeenPool = false

    /**
     * Backend'in koordinat göndermediği siparişler için çözülen adres konumları.
     * [lookedUp] denenmiş adresleri (başarısızlar dahil) tutar; tekrar denenmez.
     */
    private val resolved = mutableMapOf<String, Pair<Double, Double>>()
    private val lookedUp = mutableSetOf<String>()

    // ---------- Yaşam döngüsü ----------

    /** Siparişleri 8 sn'de bir yeniler. */
    fun startPolling() {
        if (pollJob != null) return
        pollJob = scope.launch {
            while (isActive) {
                refresh()
                delay(pollSeconds * 1000)
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    // ---------- Yükleme ----------

    /** Siparişleri yeniler. İlk yüklemede spinner, sonrasında sessiz (eski liste
     *  kalır). */
    fun refresh() {
        if (Session.token(context) == null) return
        if (!hasLoaded) isLoading = true
        scope.launch {
            try {
                val api = Api(context)
                val path = "orders"
                val authToken = Session.token(api.context)
                val response = api.client.get("${Backend.baseURL}/$path") {
                    if (authToken != null) bearerAuth(authToken)
                }
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    if (response.status.value == 401 && authToken != null && !path.startsWith("auth/login")) {
                        Session.clear(api.context)
                    }
                    val error = try {
                        appJson.decodeFromString(ErrorBody.serializer(), text).error
                    } catch (e: Exception) {
                        "Sunucuya ulaşılamadı (${response.status.value})."
                    }
                    throw BackendError(response.status.value, error)
                }
                val page = appJson.decodeFromString(OrdersResponse.serializer(), text)
                shiftMessage = page.shiftMessage
                orders = page.orders.map { withResolvedPin(it) }
                updateNotifications()
                hasLoaded = true
                resolveMissingPins()
            } catch (e: Exception) {
                // Elde sipariş varken yenileme hatası gösterilmez.
                if (!(hasLoaded && orders.isNotEmpty())) {
                    errorMessage = "Siparişler yüklenemedi. İnternet bağlantını kontrol et."
                }
            } finally {
                isLoading = false
            }
        }
    }

    fun order(id: String): Order? = orders.firstOrNull { it.id == id }

    // ---------- Gruplar ----------

    val openOrders: List<Order> get() = orders.filter { it.orderStatus != OrderStatus.delivered }
    val waitingOrders: List<Order> get() = orders.filter { it.orderStatus == OrderStatus.waiting }

    fun myActiveOrders(courierID: String): List<Order> =
        orders.filter {
            it.isMine(courierID) &&
                (it.orderStatus == OrderStatus.claimed || it.orderStatus == OrderStatus.onTheWay)
        }

    /** Üzerindekiler içinde yolda olan öne çıkar. */
    fun focusOrder(courierID: String): Order? {
        val active = myActiveOrders(courierID)
        return active.firstOrNull { it.orderStatus == OrderStatus.onTheWay } ?: active.firstOrNull()
    }

    fun myDeliveredToday(courierID: String): List<Order> {
        val today = Calendar.getInstance()
        // Cihazın yerel günü.
        val todayKey = "${today.get(Calendar.YEAR)}-" +
            "${today.get(Calendar.MONTH)}-${today.get(Calendar.DAY_OF_MONTH)}"
        return orders
            .filter { it.isMine(courierID) && it.orderStatus == OrderStatus.delivered }
            .filter { it.deliveredMillis?.let(::dayKey) == todayKey }
            .sortedByDescending { it.deliveredAt ?: 0.0 }
    }

    private fun dayKey(millis: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        return "${cal.get(Calendar.YEAR)}-" +
            "${cal.get(Calendar.MONTH)}-${cal.get(Calendar.DAY_OF_MONTH)}"
    }

    // ---------- Sipariş eylemleri ----------

    enum class Action { claim, release, depart, deliver }

    /** Eylemi backend'e gönderir. Hata olursa mesaj gösterilir ve liste
     *  yenilenir. [onDone] başarılıysa true'yla çağrılır. */
    fun perform(action: Action, order: Order, onDone: (Boolean) -> Unit = {}) {
        busyOrderIDs = busyOrderIDs + order.id
        scope.launch {
            var ok = true
            try {
                val api = Api(context)
                val path = "orders/${order.id}/${action.name}"
                val authToken = Session.token(api.context)
                val response = api.client.post("${Backend.baseURL}/$path") {
                    if (authToken != null) bearerAuth(authToken)
                }
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    if (response.status.value == 401 && authToken != null && !path.startsWith("auth/login")) {
                        Session.clear(api.context)
                    }
                    val error = try {
                        appJson.decodeFromString(ErrorBody.serializer(), text).error
                    } catch (e: Exception) {
                        "Sunucuya ulaşılamadı (${response.status.value})."
                    }
                    throw BackendError(response.status.value, error)
                }
                val fresh = appJson.decodeFromString(OrderResponse.serializer(), text)
                replace(fresh.order)
                // Bildirim ve alarm durumu yeni listeye göre güncellensin.
                updateNotifications()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Bir sorun oluştu."
                refresh()
                ok = false
            }
            busyOrderIDs = busyOrderIDs - order.id
            onDone(ok)
        }
    }

    // ---------- Yeni sipariş haberdarlığı ----------

    /**
     * Havuz listesini işler:
     *  1. Gösterilen anonsun siparişi artık havuzda değilse anonsu kapatır.
     *  2. Uygulama arka plandayken havuza yeni gelen her sipariş için bildirim
     *     basar ve alarmı başlatır (ilk görülen havuz yeni sayılmaz).
     *  3. Sonra alarmı kurala göre senkronlar.
     */
    private fun updateNotifications() {
        newOrderAlert?.let { shown -> if (waitingOrders.none { it.id == shown.id }) newOrderAlert = null }
        val firstPass = !hasSeenPool
        hasSeenPool = true
        val fresh = waitingOrders.filter { it.id !in knownWaitingIDs }
        knownWaitingIDs = waitingOrders.map { it.id }.toMutableSet()
        if (!firstPass && fresh.isNotEmpty() && !isAppActive) {
            // Her yeni sipariş kendi bildirimiyle basılır.
            fresh.forEach { NewOrderNotification.post(context, it) }
            NewOrderAlarm.start(context)
        }
        syncAlarm()
    }

    /** Sipariş havuzda bekliyorsa onun anonsunu gösterir. */
    fun openAnnouncement(orderID: String) {
        val order = waitingOrders.firstOrNull { it.id == orderID } ?: return
        newOrderAlert = order
    }

    /** Anonsu kapatır. */
    fun dismissNewOrderAnnouncement() {
        newOrderAlert = null
    }

    // ---------- Katıl akışı ----------

    /** Sipariş için devir anahtarı ister. */
    @Throws(BackendError::class)
    suspend fun startHandoff(order: Order): String {
        val api = Api(context)
        val path = "orders/handoff"
        val body = jsonBody("orderId" to order.id)
        val authToken = Session.token(api.context)
        val response = api.client.post("${Backend.baseURL}/${path.trimStart('/')}") {
            if (authToken != null) bearerAuth(authToken)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            if (response.status.value == 401 && authToken != null && !path.startsWith("auth/login")) {
                Session.clear(api.context)
            }
            val error = try {
                appJson.decodeFromString(ErrorBody.serializer(), text).error
            } catch (e: Exception) {
                "Sunucuya ulaşılamadı (${response.status.value})."
            }
            throw BackendError(response.status.value, error)
        }
        return appJson.decodeFromString(HandoffResponse.serializer(), text).token
    }

    /** Girilen anahtarla siparişi devralır; ardından listeyi yeniler. */
    @Throws(BackendError::class)
    suspend fun acceptHandoff(token: String): Order {
        val api = Api(context)
        val path = "orders/handoff/accept"
        val body = jsonBody("token" to token)
        val authToken = Session.token(api.context)
        val response = api.client.post("${Backend.baseURL}/${path.trimStart('/')}") {
            if (authToken != null) bearerAuth(authToken)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            if (response.status.value == 401 && authToken != null && !path.startsWith("auth/login")) {
                Session.clear(api.context)
            }
            val error = try {
                appJson.decodeFromString(ErrorBody.serializer(), text).error
            } catch (e: Exception) {
                "Sunucuya ulaşılamadı (${response.status.value})."
            }
            throw BackendError(response.status.value, error)
        }
        val resp = appJson.decodeFromString(OrderResponse.serializer(), text)
        refresh()
        return resp.order
    }

    // ---------- Harita yer işareti çözümleme (adres → koordinat) ----------

    /** Koordinatı olmayan siparişlerin adresleri konuma çevrilir ve siparişler
     *  pinle yeniden yazılır. Her adres bir kez denenir. */
    private fun resolveMissingPins() {
        val pending = orders
            .filter { it.customerCoordinate == null && it.address !in lookedUp }
            .map { it.address }
        if (pending.isEmpty()) return
        scope.launch {
            for (address in pending.distinct()) {
                lookedUp += address
                val spot = AddressLocator.locate(address) ?: continue
                resolved[address] = spot
                orders = orders.map { withResolvedPin(it) }
            }
        }
    }

    /** Uygulamanın çözdüğü yeri eksik koordinatın üstüne yazar. */
    private fun withResolvedPin(order: Order): Order {
        if (order.customerCoordinate != null) return order
        val spot = resolved[order.address] ?: return order
        return order.copy(customerLat = spot.first, customerLng = spot.second)
    }

    // ---------- Temizlik ----------

    /** Tüm durumu temizler ve sorguyu durdurur. */
    fun reset() {
        orders = emptyList()
        hasLoaded = false
        errorMessage = null
        shiftMessage = null
        newOrderAlert = null
        knownWaitingIDs.clear()
        hasSeenPool = false
        stopPolling()
    }

    private fun replace(order: Order) {
        val updated = withResolvedPin(order)
        val index = orders.indexOfFirst { it.id == updated.id }
        orders = if (index >= 0) orders.toMutableList().also { it[index] = updated }
            else orders + updated
    }
}
