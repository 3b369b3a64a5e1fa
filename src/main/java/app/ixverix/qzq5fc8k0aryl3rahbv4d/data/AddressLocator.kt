package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import android.location.Geocoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sipariş adresini cihazın [Geocoder]'ı ile koordinata çevirir.
 */
object AddressLocator {
    /** [address] için (lat, lng) döndürür; başarısızsa null. */
    suspend fun locate(address: String): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        try {
            val results = Geocoder(AppContext.get(), Locale.getDefault()).getFromLocationName(address, 1)
                ?: return@withContext null
            results.firstOrNull()?.let { Pair(it.latitude, it.longitude) }
        } catch (_: Exception) {
            null
        }
    }
}
