/*
 * Classifies a payment into a kind with a display title and an optional prompt, which is null for
 * Online and Other, and formats amounts as lira text.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

enum class PaymentKind(val title: String, val departPrompt: String?) {
    Cash("Kapıda nakit", "Para üstü aldın mı?"),
    Card("Kapıda kart", "POS cihazını aldın mı?"),
    Online("Online", null),
    Other("Diğer", null);

    companion object {
        fun from(paymentType: String?, payment: String): PaymentKind {
            // Önce paymentType alanını enum adıyla eşleştir; eşleşmezse ödeme metninden tahmin et.
            paymentType?.let { t ->
                entries.find { it.name.equals(t, ignoreCase = true) }?.let { return it }
            }
            val lower = payment.lowercase()
            // Branch order matters: "Kredi Kartı" lowercases to "kredi kartı", which contains
            // "kart", so it becomes Card before the Online check is reached; a text that says
            // "online" ("Online Kredi Kartı") is prepaid and stays Online.
            return when {
                "nakit" in lower || "cash" in lower -> Cash
                ("kart" in lower || "card" in lower || "pos" in lower) && "online" !in lower -> Card
                "online" in lower || "kredi" in lower -> Online
                else -> Other
            }
        }

        /**
         * Works with any decimal separator, since both dot and comma end up as a comma: 12.5
         * becomes "12,50 TL", and there is no digit grouping.
         */
        fun text(value: Double) = "%.2f TL".format(value).replace(".", ",")
    }
}
