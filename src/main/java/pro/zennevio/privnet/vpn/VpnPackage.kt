/*
 * Registers the VPN bridge with React Native: each createNativeModules call builds a fresh
 * VpnModule on the given context, so every context gets its own module.
 */
package pro.zennevio.privnet.vpn

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands React Native the PrivNetVpn module; it has no views. */
class VpnPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(VpnModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
