/*
 * Checks that Api.publicIp asks the stub for the address over the default network, or over a VPN
 * network when asked, and refuses when no usable VPN network exists. Fake networks are added to
 * Robolectric's ConnectivityManager shadow, and DnsShadowNetwork gives them working name lookup.
 */
package ru.alratec.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkInfo
import android.net.ProxyInfo
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Stands in for the device's per-network DNS, which Robolectric lacks (InetAddress.getAllByNameOnNet). */
@Implements(Network::class)
class DnsShadowNetwork : ShadowNetwork() {
  /**
   * Resolves through the JVM's own resolver, whichever network this is.
   */
  @Implementation
  fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DnsShadowNetwork::class])
class PublicIpTest {
  private val context = RuntimeEnvironment.getApplication()
  private val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))

  /**
   * Registers a connected network with the VPN transport, and with the internet capability only
   * when internet is true.
   */
  private fun vpn(internet: Boolean): Network {
    val network = ShadowNetwork.newInstance(100)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(TRANSPORT_VPN)
    if (internet) shadowOf(capabilities).addCapability(NET_CAPABILITY_INTERNET)
    connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(null, 17, 0, true, NetworkInfo.State.CONNECTED))
    connectivity.setNetworkCapabilities(network, capabilities)
    return network
  }

  @Test
  fun defaultNetwork() {
    // Starts the stub so the default path reaches it through the JVM proxy properties.
    Stub.port
    assertEquals("127.0.0.1", Api.publicIp(context, false))
  }

  @Test
  fun vpnNetwork() {
    // The VPN network's own proxy points straight at the stub, so a request sent through that
    // network reaches it.
    connectivity.setProxyForNetwork(vpn(true), ProxyInfo.buildDirectProxy("127.0.0.1", Stub.port))
    assertEquals("127.0.0.1", Api.publicIp(context, true))
  }

  @Test
  fun noVpnNetwork() {
    // Runs first with no VPN network, then with one lacking the internet capability, and both must
    // fail with vpn_network_not_ready.
    for (add in listOf({}, { vpn(false) })) {
      add()
      assertEquals("vpn_network_not_ready", assertThrows(IllegalStateException::class.java) { Api.publicIp(context, true) }.message)
    }
  }
}
