/*
 * Boots the React Native app: onCreate loads native libraries through SoLoader, and the host
 * builds the JS runtime from the "index" bundle with the core modules plus VpnPackage, with
 * developer support off.
 */
package pro.zennevio.privnet

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import pro.zennevio.privnet.vpn.VpnPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), VpnPackage())

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false
      }

  override fun onCreate() {
    super.onCreate()
    // This must run before React loads any native code.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
