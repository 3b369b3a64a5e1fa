/*
 * Runs once per process before any activity. It registers the Application with AppContext, turns
 * Backend's debug flag off, creates the notification channels and points osmdroid's settings at
 * the app's storage.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import android.app.Application
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.AppContext
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Backend
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NewOrderNotification
import java.io.File
import org.osmdroid.config.Configuration

class KuryeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // This must come first, since AppContext.get throws until init has run.
        AppContext.init(this)
        Backend.appIsDebug = false
        NewOrderNotification.createChannels(this)
        // osmdroid yapılandırması: kullanıcı aracısı + yerel tile önbelleği.
        val cfg = Configuration.getInstance()
        cfg.userAgentValue = packageName
        // When external storage is unavailable this is null, and osmdroid keeps its default paths.
        getExternalFilesDir(null)?.let {
            cfg.osmdroidBasePath = it
            cfg.osmdroidTileCache = File(it, "tiles")
        }
        cfg.load(applicationContext, getSharedPreferences("osmdroid", MODE_PRIVATE))
    }
}
