/*
 * The only activity shown here hosts the Compose App tree. It passes the order ID from a new-order
 * notification intent to NotificationTap.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NewOrderNotification
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NotificationTap
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.navigation.App

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This covers the intent that launched the activity.
        NotificationTap.set(NewOrderNotification.orderIDFrom(intent))
        setContent {
            App()
        }
    }

    /**
     * This covers intents delivered to an instance that already exists, so their order IDs are
     * forwarded as well.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        NotificationTap.set(NewOrderNotification.orderIDFrom(intent))
    }
}
