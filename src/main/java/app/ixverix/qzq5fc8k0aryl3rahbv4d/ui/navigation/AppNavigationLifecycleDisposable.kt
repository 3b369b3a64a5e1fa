/*
 * Unregisters a lifecycle observer when a Compose disposable effect is disposed.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AppNavigationLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this removal, the observer would keep receiving lifecycle events after its effect
     * leaves composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
