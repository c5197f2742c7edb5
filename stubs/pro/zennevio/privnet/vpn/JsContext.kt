// Stand-in for the JS side of the bridge: hands each device event, and each promise's outcome, to a listener.
package pro.zennevio.privnet.vpn

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.reflect.Proxy

class JsContext(base: Context, private val listener: (String, Any?) -> Unit) : BridgeReactContext(base) {

    /**
     * Any requested interface gets the event emitter here, unlike React Native.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>) = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = listener(eventName, data)
    } as T
}

/** Tells [settle] "resolve value" or "reject code message". */
fun jsPromise(settle: (String) -> Unit) = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    settle(method.name + args.joinToString("") { " " + ((it as? Throwable)?.message ?: it) })
} as Promise
