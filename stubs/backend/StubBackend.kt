/*
 * Stand-in for the shop's backend server and the OSRM route server, used by the tests and the app's
 * start. On 127.0.0.1, with the JDK's HttpServer, it serves the calls that the app makes: Session's
 * auth/login, auth/me, auth/logout and account deletion (auth/me, sent as POST); OrderStore's
 * orders, orders/{id}/{claim,release,depart,deliver}, orders/handoff and orders/handoff/accept;
 * ShopCallReceiver's shop-call; LocationTracker's location; the profile sheet's shop-line/verify;
 * HistoryScreen's history and history/day; RouteMapView's route/v1/driving; and panel/orders, where
 * the shop's panel adds a waiting order. It keeps every courier, token and order in memory (seeded
 * from /seed.json on the class path) and computes each answer from that state and the request.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

@Serializable
private data class Item(val qty: Int = 0, val name: String = "")

/** Same fields as the app's Order; timestamps are epoch microseconds. */
@Serializable
private data class Order(
    val id: String = "",
    val platform: String = "phone",
    val restaurant: String = "",
    val neighborhood: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val address: String = "",
    val payment: String = "",
    val paymentType: String? = null,
    val items: List<Item> = emptyList(),
    val restaurantLat: Double? = null,
    val restaurantLng: Double? = null,
    val customerLat: Double? = null,
    val customerLng: Double? = null,
    val status: String = "waiting",
    val courier: String? = null,
    val courierId: String? = null,
    val callCode: String? = null,
    val total: Double? = null,
    val note: String? = null,
    val createdAt: Long = 0,
    val claimedAt: Long? = null,
    val departedAt: Long? = null,
    val deliveredAt: Long? = null,
)

/** Same fields as the app's CourierAccount (the password is kept apart and never sent). */
@Serializable
private data class Account(
    val id: String,
    val name: String,
    val phone: String,
    val shiftStart: String? = null,
    val shiftEnd: String? = null,
    val offDays: List<Int> = emptyList(),
    val isManager: Boolean = false,
    val isReview: Boolean = false,
)

private class Fail(val status: Int, message: String) : Exception(message)

class StubBackend private constructor(private val server: HttpServer, private val executor: ExecutorService) {
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val zone = ZoneId.systemDefault()
    private var linePin = ""
    private val accounts = LinkedHashMap<String, Account>()
    private val passwords = HashMap<String, String>()
    private val tokens = HashMap<String, String>()        // token -> courier id
    private val orders = LinkedHashMap<String, Order>()
    private val handoffs = HashMap<String, String>()      // code -> order id
    private val lineVerified = HashSet<String>()
    private val locs = HashMap<String, Pair<Double, Double>>()
    private val calls = ArrayList<Pair<String, String?>>()

    /** courierId -> last posted (lat, lng). */
    val locations: Map<String, Pair<Double, Double>> get() = synchronized(this) { HashMap(locs) }

    /** (courierId, ringing number, or null when the call ended) in arrival order. */
    val shopCalls: List<Pair<String, String?>> get() = synchronized(this) { ArrayList(calls) }

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    private fun loadSeed() {
        val seed = json.parseToJsonElement(javaClass.getResource("/seed.json")!!.readText()).jsonObject
        linePin = seed.str("shopLinePin")!!
        for (c in seed["couriers"]!!.jsonArray) {
            val account = json.decodeFromJsonElement<Account>(c)
            accounts[account.id] = account
            passwords[account.id] = c.jsonObject.str("password")!!
        }
        val now = System.currentTimeMillis()
        val firstMinuteToday = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli() + 60_000
        for (element in seed["orders"]!!.jsonArray) {
            val o = element.jsonObject
            val days = o.long("daysAgo") ?: 0
            val base = now - days * 86_400_000
            fun at(key: String) = o.long(key)?.let { (base - it * 60_000) * 1000 }
            var delivered = at("deliveredMinutesAgo")
            // Today's deliveries stay inside today, even right after midnight.
            if (days == 0L && delivered != null) delivered = minOf(now, maxOf(delivered / 1000, firstMinuteToday)) * 1000
            val order = json.decodeFromJsonElement<Order>(o).copy(
                createdAt = at("createdMinutesAgo") ?: (now * 1000),
                claimedAt = at("claimedMinutesAgo"),
                departedAt = at("departedMinutesAgo"),
                deliveredAt = delivered,
            )
            orders[order.id] = order
        }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.path.trim('/')
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val input = if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
            val auth = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            200 to synchronized(this) { route(exchange.requestMethod, path, query, input, auth) }
        } catch (e: Fail) {
            e.status to obj("error" to e.message)
        } catch (e: Exception) {
            400 to obj("error" to "İstek okunamadı.")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: JsonObject, auth: String?): JsonElement {
        val parts = path.split('/')
        // Calls that need no courier token.
        when {
            method == "POST" && path == "auth/login" -> return login(body)
            method == "POST" && path == "panel/orders" -> return addOrder(body)
            method == "GET" && path.startsWith("route/v1/driving/") -> return straightRoute(parts.last())
        }
        val me = accounts[tokens[auth]] ?: throw Fail(401, "Oturum geçersiz. Tekrar giriş yap.")
        return when {
            method == "GET" && path == "auth/me" -> obj("courier" to account(me))
            method == "POST" && path == "auth/logout" -> ok { tokens.remove(auth) }
            method == "POST" && path == "auth/me" -> ok {
                accounts.remove(me.id)
                tokens.values.removeAll { it == me.id }
            }
            method == "GET" && path == "orders" -> openOrders(me)
            method == "POST" && path == "orders/handoff" -> startHandoff(me, body.str("orderId").orEmpty())
            method == "POST" && path == "orders/handoff/accept" -> acceptHandoff(me, body.str("token").orEmpty())
            method == "POST" && parts.size == 3 && parts[0] == "orders" -> obj("order" to encode(move(me, parts[1], parts[2])))
            method == "POST" && path == "location" -> ok {
                locs[me.id] = body.double("lat")!! to body.double("lng")!!
            }
            method == "POST" && path == "shop-call" -> ok {
                calls += me.id to (if (body["ended"]?.jsonPrimitive?.booleanOrNull == true) null else body.str("number"))
            }
            method == "POST" && path == "shop-line/verify" -> {
                val matches = body.str("pin") == linePin
                if (matches) lineVerified += me.id
                obj("ok" to matches)
            }
            method == "GET" && path == "history" -> history(me, query["month"] ?: monthOf(System.currentTimeMillis() * 1000))
            method == "GET" && path == "history/day" -> obj("orders" to encode(
                delivered(me).filter { monthOf(it.deliveredAt!!) == query["month"] && dayOf(it.deliveredAt) == query["day"]?.toIntOrNull() }
                    .sortedByDescending { it.deliveredAt }
            ))
            else -> throw Fail(404, "Bulunamadı.")
        }
    }

    private fun login(body: JsonObject): JsonElement {
        val phone = body.str("phone").orEmpty().filter { it.isDigit() }.takeLast(10)
        val me = accounts.values.firstOrNull { it.phone == phone && passwords[it.id] == body.str("password") }
            ?: throw Fail(401, "Telefon numarası ya da şifre hatalı.")
        val token = UUID.randomUUID().toString()
        tokens[token] = me.id
        return obj("token" to token, "courier" to account(me))
    }

    private fun openOrders(me: Account): JsonElement {
        val message = shiftMessage(me)
        val visible = if (message != null) emptyList() else orders.values.filter {
            it.status in OPEN || (it.status == "delivered" && it.courierId == me.id)
        }
        return obj("orders" to encode(visible), "shiftMessage" to message)
    }

    /** Null while [me] is on shift; otherwise a sentence saying when the next shift starts. */
    private fun shiftMessage(me: Account): String? {
        val now = LocalDateTime.now(zone)
        val start = me.shiftStart?.let(LocalTime::parse)
        val end = me.shiftEnd?.let(LocalTime::parse)
        val offToday = now.dayOfWeek.value in me.offDays
        val inHours = start == null || end == null || (now.toLocalTime() >= start && now.toLocalTime() < end)
        if (!offToday && inHours) return null
        val at = me.shiftStart?.let { " $it'${locativeSuffix(it)}" }.orEmpty()
        if (!offToday && start != null && now.toLocalTime() < start) return "Vardiyan$at başlıyor."
        val ahead = (1..7).firstOrNull { now.plusDays(it.toLong()).dayOfWeek.value !in me.offDays }
            ?: return "Bu hafta vardiyan yok."
        val day = if (ahead == 1) "yarın" else DAY_NAMES[now.plusDays(ahead.toLong()).dayOfWeek.value - 1]
        return "Vardiyan $day$at başlıyor."
    }

    /** "da"/"de"/"ta"/"te" for a clock time read aloud, e.g. 09:00'da, 08:30'da, 14:00'te. */
    private fun locativeSuffix(time: String): String {
        val (h, m) = time.split(':').map { it.toInt() }
        val n = if (m != 0) m else h
        return if (n % 10 != 0) listOf("", "de", "de", "te", "te", "te", "da", "de", "de", "da")[n % 10]
        else listOf("da", "da", "de", "da", "ta", "de")[n / 10]
    }

    private fun move(me: Account, id: String, action: String): Order {
        val o = orders[id] ?: throw Fail(404, "Sipariş bulunamadı.")
        val now = System.currentTimeMillis() * 1000
        val mine = o.courierId == me.id
        val next = when (action) {
            "claim" -> if (o.status == "waiting") o.copy(status = "claimed", courierId = me.id, courier = me.name, claimedAt = now) else null
            "release" -> if (mine && o.status == "claimed") o.copy(status = "waiting", courierId = null, courier = null, claimedAt = null) else null
            "depart" -> if (mine && o.status == "claimed") o.copy(status = "onTheWay", departedAt = now) else null
            "deliver" -> if (mine && o.status == "onTheWay") o.copy(status = "delivered", deliveredAt = now) else null
            else -> throw Fail(404, "Bulunamadı.")
        } ?: throw Fail(409, when (action) {
            "claim" -> "Bu sipariş artık beklemede değil."
            "deliver" -> if (mine && o.status == "claimed") "Önce yola çıkmalısın." else "Sipariş üzerinde değil."
            else -> "Sipariş üzerinde değil."
        })
        orders[id] = next
        return next
    }

    private fun startHandoff(me: Account, orderId: String): JsonElement {
        val o = orders[orderId] ?: throw Fail(404, "Sipariş bulunamadı.")
        if (o.courierId != me.id || o.status !in setOf("claimed", "onTheWay")) throw Fail(409, "Sipariş üzerinde değil.")
        val code = "%06d".format(Random.nextInt(1_000_000))
        handoffs[code] = orderId
        return obj("ok" to true, "orderId" to orderId, "token" to code)
    }

    private fun acceptHandoff(me: Account, code: String): JsonElement {
        val id = handoffs.remove(code) ?: throw Fail(404, "Devir kodu geçersiz.")
        val moved = orders.getValue(id).copy(courierId = me.id, courier = me.name)
        orders[id] = moved
        return obj("order" to encode(moved))
    }

    private fun history(me: Account, month: String): JsonElement {
        val mine = delivered(me)
        val days = mine.filter { monthOf(it.deliveredAt!!) == month }.groupingBy { dayOf(it.deliveredAt!!) }.eachCount()
        return obj(
            "month" to month,
            "months" to array(mine.map { monthOf(it.deliveredAt!!) }.distinct().sortedDescending()),
            "days" to buildJsonArray { days.toSortedMap().forEach { (d, n) -> add(obj("day" to d, "count" to n)) } },
        )
    }

    private fun addOrder(body: JsonObject): JsonElement {
        val given = json.decodeFromJsonElement<Order>(body)
        val id = given.id.ifEmpty { generateSequence(orders.size + 1) { it + 1 }.map { "o$it" }.first { it !in orders } }
        val order = given.copy(
            id = id, status = "waiting", courier = null, courierId = null, createdAt = System.currentTimeMillis() * 1000,
            claimedAt = null, departedAt = null, deliveredAt = null,
        )
        orders[id] = order
        return obj("order" to encode(order))
    }

    /** "lng1,lat1;lng2,lat2" -> the straight line between the two points. */
    private fun straightRoute(coordinates: String): JsonElement {
        // Unlike OSRM, which snaps each coordinate to the road network and returns a path that
        // follows roads, this stub takes the given lng,lat pairs as they are and uses them, in
        // order, as the whole geometry, so a two-point request gives a two-point straight line;
        // query options such as geometries or overview are not read.
        val points = coordinates.split(';').map { p -> array(p.split(',').map { it.toDouble() }) }
        // The reply holds only routes[0].geometry.coordinates, whereas OSRM's answer also carries
        // a code field, each route's distance, duration and legs, and the snapped waypoints, none
        // of which are sent here.
        return obj("routes" to buildJsonArray { add(obj("geometry" to obj("coordinates" to array(points)))) })
    }

    private fun delivered(me: Account) = orders.values.filter { it.status == "delivered" && it.courierId == me.id }

    private fun local(micros: Long) = Instant.ofEpochMilli(micros / 1000).atZone(zone)
    private fun monthOf(micros: Long) = local(micros).toLocalDate().toString().take(7)
    private fun dayOf(micros: Long) = local(micros).dayOfMonth

    private fun account(a: Account) = json.encodeToJsonElement(a)
    private fun encode(o: Order) = json.encodeToJsonElement(o)
    private fun encode(list: List<Order>) = buildJsonArray { list.forEach { add(encode(it)) } }

    private inline fun ok(change: () -> Unit): JsonElement {
        change()
        return obj("ok" to true)
    }

    companion object {
        private val OPEN = setOf("waiting", "claimed", "onTheWay")
        private val DAY_NAMES = listOf("Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar")

        /** Binds 127.0.0.1 ([port] 0 picks a free port), loads the seed and starts serving. */
        fun start(port: Int = 0): StubBackend {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val executor = Executors.newFixedThreadPool(4)
            val stub = StubBackend(server, executor)
            stub.loadSeed()
            server.createContext("/") { stub.handle(it) }
            server.executor = executor
            server.start()
            return stub
        }
    }
}

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull
private fun JsonObject.double(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull

private fun array(values: List<Any>) = buildJsonArray { values.forEach { add(element(it)) } }

private fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to element(v) })
