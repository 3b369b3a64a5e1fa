/*
 * Holds the Application for code that has no Context of its own. get throws until init runs.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.data

import android.app.Application

object AppContext {
    private var app: Application? = null

    fun init(application: Application) {
        app = application
    }

    fun get(): Application = app ?: error("App not initialized")
}
