/*
 * Issue 3: the app signs in through Session and loads orders through OrderStore against the
 * stand-in backend; an off-shift courier gets the shift message; a 401 clears the session.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.OrderStore
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackendSessionTest {
    @get:Rule
    val backend = TestBackend()

    /**
     * Main-dispatched scope handed to each OrderStore. SupervisorJob keeps one failed child from
     * cancelling the others, and cancelScope stops anything still running after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @After
    fun cancelScope() = scope.cancel()

    @Test
    fun signedInCourierLoadsTheShopsOrders() {
        backend.signIn(ALI)
        // refresh starts the load in scope, and idleUntil then waits on hasLoaded before anything
        // is asserted.
        val store = OrderStore(backend.app, scope).apply { refresh() }
        idleUntil { store.hasLoaded }
        assertEquals("c1", Session.courierID(backend.app))
        // ALI's courier id is c1, with o4 and o5 active and o1 to o3 waiting.
        assertEquals(listOf("o4", "o5"), store.myActiveOrders("c1").map { it.id })
        assertEquals(listOf("o1", "o2", "o3"), store.waitingOrders.map { it.id })
        assertNull(store.shiftMessage)
    }

    @Test
    fun offShiftCourierGetsShiftMessageAndNoOrders() {
        backend.signIn(VELI)
        val store = OrderStore(backend.app, scope).apply { refresh() }
        idleUntil { store.hasLoaded }
        // For the off-shift VELI the store is expected to hold a shift message and no orders,
        // rather than fail.
        assertNotNull(store.shiftMessage)
        assertTrue(store.orders.isEmpty())
    }

    @Test
    fun unknownTokenClearsTheSession() {
        backend.signIn(ALI)
        // commit writes synchronously, so the bogus token is stored before refresh reads it. The
        // test then waits for the token to be cleared and expects an empty courier id.
        Session.prefs(backend.app).edit().putString(Session.KEY_TOKEN, "bogus").commit()
        val store = OrderStore(backend.app, scope).apply { refresh() }
        idleUntil { Session.token(backend.app) == null }
        assertEquals("", Session.courierID(backend.app))
    }
}
