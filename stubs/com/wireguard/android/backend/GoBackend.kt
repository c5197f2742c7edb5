// Stand-in for WireGuard's GoBackend (libwg-go.so and the phone's VPN): one tunnel up at a time, with consent.
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config

class GoBackend(private val context: Context) {

    private var upTunnel: Tunnel? = null

    @Synchronized
    fun getState(tunnel: Tunnel) = if (tunnel === upTunnel) Tunnel.State.UP else Tunnel.State.DOWN

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            requireNotNull(config)
            check(VpnService.prepare(context) == null) { "No VPN consent" }
            upTunnel?.takeIf { it !== tunnel }?.let { setState(it, Tunnel.State.DOWN, null) }
            upTunnel = tunnel
            // Only the field and the callback change here; WireGuard's GoBackend also brings up a
            // real tunnel.
            tunnel.onStateChange(state)
        } else if (tunnel === upTunnel) {
            upTunnel = null
            tunnel.onStateChange(state)
        }
        return getState(tunnel)
    }
}
