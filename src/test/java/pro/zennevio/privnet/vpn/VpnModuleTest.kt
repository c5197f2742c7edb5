/*
 * Robolectric tests drive VpnModule as the JS side would: jsPromise turns each promise outcome
 * into a string such as "resolve true" or "reject CODE message", and JsContext hands each emitted
 * event to a listener. play scripts one whole session (consent, connect, status, disconnect,
 * status) and reports each outcome and event through a callback. connectThenDisconnect checks that
 * transcript, and PrivNetExample prints it. Outcomes queue in the order they settle, so each test
 * reads them in that order.
 */
package pro.zennevio.privnet.vpn

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnModuleTest {

    private val events = CopyOnWriteArrayList<ReadableMap>()
    /**
     * Keeps each event's payload as a ReadableMap and drops the event name.
     */
    private val context = JsContext(RuntimeEnvironment.getApplication()) { _, data -> events += data as ReadableMap }
    private val module = VpnPackage().createNativeModules(context).single() as VpnModule
    private val settled = LinkedBlockingQueue<String>()

    /**
     * Runs job with a promise that queues its outcome, then waits up to five seconds; null means
     * nothing settled in time.
     */
    private fun call(job: (Promise) -> Unit): String? {
        job(jsPromise { settled += it })
        return settled.poll(5, TimeUnit.SECONDS)
    }

    @Test
    fun packageHandsOverThePrivNetVpnModule() = assertEquals("PrivNetVpn", module.name)

    @Test
    fun connectThenDisconnect() {
        val said = CopyOnWriteArrayList<String>()
        val config = File("example.conf").readText()
        play("home", config) { said += it }
        val event = "event PrivNetVpnStatus {deviceName=home, status="
        assertEquals(listOf("requestPermission: resolve true", event + "connecting}", event + "connected}", "connect: resolve null",
            "getStatus: resolve connected", event + "disconnecting}", event + "disconnected}", "disconnect: resolve null",
            "getStatus: resolve disconnected"), said)
        // Connect and disconnect go out back to back; call returns the first outcome and the poll
        // below drains the second, so getStatus must then report disconnected.
        call { module.connect("home", config, it); module.disconnect(it) }
        settled.poll(5, TimeUnit.SECONDS)
        assertEquals("resolve disconnected", call { module.getStatus(it) })
    }

    @Test
    fun malformedConfigFailsTheConnect() {
        assertTrue(call { module.connect("home", "[Interface]\nAddress = nowhere", it) }!!.startsWith("reject CONNECT_FAILED "))
        assertEquals(listOf("connecting", "error"), events.map { it.getString("status") })
        assertNotNull(events.last().getString("error"))
        // Disconnecting with nothing up still resolves, and the size check below shows that it
        // emits no event.
        assertEquals("resolve null", call { module.disconnect(it) })
        assertEquals("resolve disconnected", call { module.getStatus(it) })
        assertEquals(2, events.size)
    }

    @Test
    fun requestPermission() {
        // A null prepare result means consent is already given, so no consent screen is needed.
        ShadowVpnService.setPrepareResult(null)
        assertEquals("resolve true", call { module.requestPermission(it) })
        ShadowVpnService.setPrepareResult(Intent())
        assertTrue(call { module.requestPermission(it) }!!.startsWith("reject NO_ACTIVITY "))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        module.requestPermission(jsPromise { settled += it })
        assertEquals(40535, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertTrue(call { module.requestPermission(it) }!!.startsWith("reject PERMISSION_REQUEST_IN_PROGRESS "))
        // The cancel settles the pending request as false; the later OK finds nothing pending, so
        // the queue holds one outcome.
        context.onActivityResult(activity, 40535, Activity.RESULT_CANCELED, null)
        context.onActivityResult(activity, 40535, Activity.RESULT_OK, null)
        assertEquals(listOf("resolve false"), settled.toList())
    }
}

/** The start: mvn test -Dtest=PrivNetExample -Ddevice=NAME -Dconfig=FILE */
@RunWith(RobolectricTestRunner::class)
class PrivNetExample {

    @Test
    fun run() = play(System.getProperty("device"), File(System.getProperty("config")).readText(), ::println)
}

/** Plays the host, JS and the user through each job; tells [say] each outcome and event. */
fun play(device: String, config: String, say: (String) -> Unit) {
    val context = JsContext(RuntimeEnvironment.getApplication()) { name, data -> say("event $name $data") }
    val module = VpnPackage().createNativeModules(context).single() as VpnModule
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)
    // Consent starts out needed, so requestPermission must go through the consent screen.
    ShadowVpnService.setPrepareResult(Intent())
    val settled = LinkedBlockingQueue<String>()
    // Waits up to 30 seconds; a timeout is reported as "job: null".
    fun call(job: String, body: (Promise) -> Unit) {
        body(jsPromise { settled += it })
        say("$job: ${settled.poll(30, TimeUnit.SECONDS)}")
    }
    call("requestPermission") {
        module.requestPermission(it)
        // Acts as the user: takes the started consent intent, grants consent, then answers
        // RESULT_OK with its request code.
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        context.onActivityResult(activity, consent.requestCode, Activity.RESULT_OK, null)
    }
    call("connect") { module.connect(device, config, it) }
    call("getStatus") { module.getStatus(it) }
    call("disconnect") { module.disconnect(it) }
    call("getStatus") { module.getStatus(it) }
}
