/*
 * Holds one delivery order as decoded from a serialized document, with raw string fields turned
 * into typed platform, status and payment values through computed getters. Coordinates are exposed
 * as latitude/longitude pairs only when both halves are present, and the map pin prefers the
 * customer over the restaurant. Timestamps are converted on every access. The helpers derive the
 * distance to the customer, the waiting time, courier ownership and a dial link from the stored
 * fields.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import kotlinx.serialization.Serializable

/**
 * Eine Bestellung. Fehlende Keys bekommen Defaults, damit ein
 * halb-gefülltes Dokument nie zum kompletten Fehler wird.
 */
@Serializable
data class Order(
    val id: String,
    /** Rohwert der Plattform. */
    val platform: String = "other",
    val restaurant: String = "",
    val neighborhood: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val address: String = "",
    val payment: String = "",
    val items: List<OrderItem> = emptyList(),
    val restaurantLat: Double? = null,
    val restaurantLng: Double? = null,
    val customerLat: Double? = null,
    val customerLng: Double? = null,
    val status: String = "waiting",
    val courier: String? = null,
    val courierId: String? = null,
    /** Schlüssel, der beim Anrufen nach der Nummer gewählt wird; optional. */
    val callCode: String? = null,
    val total: Double? = null,
    val paymentType: String? = null,
    val note: String? = null,
    val createdAt: Double = 0.0,
    val claimedAt: Double? = null,
    val departedAt: Double? = null,
    val deliveredAt: Double? = null,
) {
    /** Plattform als typisierter Wert. */
    val platformKind: Platform get() = Platform.from(platform)

    val orderStatus: OrderStatus get() = OrderStatus.from(status)

    /** Zahlungsart aus `paymentType` bzw. `payment`. */
    val paymentKind: PaymentKind get() = PaymentKind.from(paymentType, payment)

    /** Bestellsumme als Text, falls bekannt. */
    val totalText: String? get() = total?.let { PaymentKind.text(it) }

    /**
     * Yields null when either half is missing, so a lone latitude never produces a point.
     */
    val customerCoordinate: Pair<Double, Double>?
        get() = if (customerLat != null && customerLng != null) {
            customerLat to customerLng
        } else {
            null
        }

    val restaurantCoordinate: Pair<Double, Double>?
        get() = if (restaurantLat != null && restaurantLng != null) {
            restaurantLat to restaurantLng
        } else {
            null
        }

    /**
     * Wohin dieser Pin zeigen soll: die Adresse des Gastes, solange sie
     * bekannt ist, und erst ohne sie das Restaurant.
     */
    val pinCoordinate: Pair<Double, Double>?
        get() = customerCoordinate ?: restaurantCoordinate

    /**
     * Divides the stored value by 1000 and truncates it, e.g. 1500999.0 becomes 1500;
     * waitingMinutes measures against this value.
     */
    val createdMillis: Long get() = (createdAt / 1000).toLong()

    val deliveredMillis: Long? get() = deliveredAt?.let { (it / 1000).toLong() }

    val departedMillis: Long? get() = departedAt?.let { (it / 1000).toLong() }

    /** Direkte Entfernung in km bis zum Gast (Haversine), falls Standorte bekannt. */
    fun distanceKm(lat: Double?, lng: Double?): Double? {
        // Returns null first when the customer position is unknown, whatever position the caller
        // passes in.
        val (latitude, longitude) = customerCoordinate ?: return null
        if (lat == null || lng == null) return null
        val deltaLat = Math.toRadians(latitude - lat)
        val deltaLng = Math.toRadians(longitude - lng)
        // Haversine term: a lies between 0 and 1, and atan2 turns it into the central angle, which
        // times the radius and divided by 1000 gives kilometers.
        val a = Math.sin(deltaLat / 2).pow2() +
            Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(latitude)) *
            Math.sin(deltaLng / 2).pow2()
        // Erdradius in Metern
        return 2 * 6.371E06 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) / 1000
    }

    /** Distanz mit Dezimalkomma, z. B. `"1,2 km"`. */
    fun distanceText(lat: Double?, lng: Double?): String {
        val kilometers = distanceKm(lat, lng) ?: return "– km"
        // Formats with one decimal in the default locale, then swaps dots for commas, e.g. 1.234
        // becomes "1,2 km".
        return "%.1f km".format(kilometers).replace(".", ",")
    }

    /** Minuten, die diese Bestellung schon wartet. */
    fun waitingMinutes(nowMillis: Long): Int =
        ((nowMillis - createdMillis) / 60000).coerceAtLeast(0).toInt()

    /** Gehört diese Bestellung dem Fahrer mit dieser ID? */
    fun isMine(courierID: String): Boolean = courierID.isNotEmpty() && courierId == courierID

    /**
     * `tel:`-Link, der unmittelbar anruft, oder `null`, falls keine
     * Nummer bekannt ist. Ein bekannter Schlüssel wird nach einer
     * Pause angehängt.
     */
    fun callUri(): String? {
        // Keeps only digits and '+', so spaces, dashes and brackets in the stored number are
        // dropped.
        val digits = customerPhone.filter { it.isDigit() || it == '+' }
        if (digits.isEmpty()) return null
        // A null or digit-free code becomes an empty string, so no pause and no code are appended.
        val code = callCode?.filter { it.isDigit() }.orEmpty()
        // Each comma is a dialer pause, so the code is dialed only after four pauses.
        return if (code.isEmpty()) "tel:$digits" else "tel:$digits,,,,$code"
    }

    /**
     * Squaring helper used by the haversine term in distanceKm.
     */
    private fun Double.pow2(): Double = this * this
}
