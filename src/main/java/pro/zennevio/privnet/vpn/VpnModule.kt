/*
 * Bridges JavaScript to the WireGuard GoBackend so the app can get VPN consent, bring a tunnel up
 * or down and read its state. requestPermission runs the system consent dialog and parks its
 * promise until onActivityResult answers. connect and disconnect run one at a time on a
 * single-threaded IO scope and share the currentTunnel reference, which getStatus also reads.
 * Status events come from explicit steps in connect and disconnect and from the tunnel's own
 * onStateChange callbacks, so JavaScript may see several events for one call.
 */
package pro.zennevio.privnet.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

import java.io.BufferedReader
import java.io.StringReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * React Native bridge module for WireGuard VPN control.
 * Wraps com.wireguard.android:tunnel to provide a promise-based JS API.
 *
 * JS events emitted:
 *  - PrivNetVpnStatus: { status: "connecting" | "connected" | "disconnecting" | "disconnected" | "error", deviceName?: string, error?: string }
 */
class VpnModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    companion object {
        /**
         * onActivityResult matches on this code and ignores results for other requests.
         */
        private const val VPN_PERMISSION_REQUEST_CODE = 40535
    }

    /**
     * Lazy, so the backend is created only when connect, disconnect or getStatus first touches it.
     */
    private val backend: GoBackend by lazy {
        GoBackend(reactContext)
    }

    /**
     * Never cancelled here, so launched work outlives a single call; jobs run one at a time.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    /**
     * Volatile because it is written inside the IO scope but read by getStatus on the caller's
     * thread.
     */
    @Volatile private var currentTunnel: PrivNetTunnel? = null
    /**
     * Holds at most one waiting permission promise; set by requestPermission and cleared by
     * onActivityResult.
     */
    private var pendingPermissionPromise: Promise? = null

    init {
        // Registration is needed so the consent dialog's result reaches onActivityResult.
        reactContext.addActivityEventListener(this)
    }

    override fun getName() = "PrivNetVpn"

    /**
     * The deviceName and error keys are left out of the event when their values are null.
     */
    private fun emitStatus(status: String, deviceName: String? = null, error: String? = null) {
        val params: WritableMap = Arguments.createMap().apply {
            putString("status", status)
            deviceName?.let { putString("deviceName", it) }
            error?.let { putString("error", it) }
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("PrivNetVpnStatus", params)
    }

    /** Request VPN permission. Resolves true if permission was granted, false otherwise. */
    @ReactMethod
    fun requestPermission(promise: Promise) {
        // prepare returns null when this app already holds VPN consent, so no dialog is needed.
        val intent = VpnService.prepare(reactContext)
        if (intent == null) {
            // Already granted
            promise.resolve(true)
            return
        }
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "App must be in the foreground to request VPN permission")
            return
        }
        // A second request is rejected rather than replacing the first, so the earlier promise is
        // not left unresolved.
        if (pendingPermissionPromise != null) {
            promise.reject("PERMISSION_REQUEST_IN_PROGRESS", "A permission request is already pending")
            return
        }
        pendingPermissionPromise = promise
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VPN_PERMISSION_REQUEST_CODE) {
            // A result with this code but no pending promise is dropped.
            val promise = pendingPermissionPromise ?: return
            pendingPermissionPromise = null
            promise.resolve(resultCode == Activity.RESULT_OK)
        }
    }

    /**
     * Connect to the VPN.
     * Parses the wg-quick config string and brings up the tunnel via GoBackend.
     */
    @ReactMethod
    fun connect(deviceName: String, wgQuickConfig: String, promise: Promise) {
        // Launching on the single-threaded scope keeps a connect from interleaving with a
        // disconnect.
        scope.launch {
            try {
                emitStatus("connecting", deviceName)

                // A malformed config throws here and ends in the catch block, which emits "error"
                // and rejects.
                val config = BufferedReader(StringReader(wgQuickConfig)).use { reader ->
                    Config.parse(reader)
                }

                val tunnel = PrivNetTunnel(deviceName)
                // Stored before the tunnel comes up, so getStatus and disconnect target this
                // tunnel.
                currentTunnel = tunnel

                // The backend reports the resulting transition through onStateChange, which emits
                // "connected".
                backend.setState(tunnel, Tunnel.State.UP, config)

                promise.resolve(null)
            } catch (e: Exception) {
                emitStatus("error", deviceName, e.message ?: "Failed to start tunnel")
                promise.reject("CONNECT_FAILED", e)
            }
        }
    }

    /** Disconnect from VPN. */
    @ReactMethod
    fun disconnect(promise: Promise) {
        scope.launch {
            // With no tunnel, disconnect resolves without emitting any status event.
            val tunnel = currentTunnel
            if (tunnel == null) {
                promise.resolve(null)
                return@launch
            }
            try {
                emitStatus("disconnecting", tunnel.name)
                backend.setState(tunnel, Tunnel.State.DOWN, null)
                // Cleared only after the DOWN transition succeeds; if it throws, the tunnel stays
                // stored for another attempt.
                currentTunnel = null
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("DISCONNECT_FAILED", e)
            }
        }
    }

    /** Return current status string: "connected" or "disconnected" */
    @ReactMethod
    fun getStatus(promise: Promise) {
        // Runs outside the scope, so it may read the tunnel while a connect or disconnect is still
        // in progress.
        val tunnel = currentTunnel
        if (tunnel == null) {
            promise.resolve("disconnected")
            return
        }
        val state = backend.getState(tunnel)
        // Any state other than UP is reported as "disconnected".
        promise.resolve(if (state == Tunnel.State.UP) "connected" else "disconnected")
    }

    /** Required by NativeEventEmitter on Android. */
    @ReactMethod
    fun addListener(eventName: String) {}

    /** Required by NativeEventEmitter on Android. */
    @ReactMethod
    fun removeListeners(count: Int) {}

    /** Inner WireGuard Tunnel implementation. */
    private inner class PrivNetTunnel(private val tunnelName: String) : Tunnel {
        override fun getName() = tunnelName

        override fun onStateChange(newState: Tunnel.State) {
            // States other than UP and DOWN are shown to JavaScript as "connecting".
            val status = when (newState) {
                Tunnel.State.UP -> "connected"
                Tunnel.State.DOWN -> "disconnected"
                else -> "connecting"
            }
            emitStatus(status, tunnelName)
        }
    }

    /**
     * Empty body required by ActivityEventListener; new intents are not used.
     */
    override fun onNewIntent(intent: Intent?) {}
}
