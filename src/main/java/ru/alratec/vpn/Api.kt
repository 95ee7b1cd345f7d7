/*
 * Wraps a JSON-over-HTTPS mobile account and connection API in one stateless singleton. Each
 * public endpoint method builds a path, an optional bearer token and an optional JSON body, and
 * hands them to one private helper. That helper opens a fresh connection, sends the request, and
 * either parses the reply into a JSONObject or throws. No session is kept here: callers take the
 * token returned by register or login and pass it to every authorized call. Extra helpers read the
 * public IP (optionally through a VPN network only), download raw bytes and decode a Base64 config
 * from a profile.
 */
package ru.alratec.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
  private const val BASE = "https://vpn.example"

  /**
   * Reads the whole body for both success and error replies. On a non-2xx status it throws a
   * RuntimeException holding the code and the server's raw text, so callers must catch it to show
   * server messages. A 2xx reply that is empty or not a JSON object makes the JSONObject
   * constructor throw JSONException. Defaults are a 12 s connect and 20 s read timeout.
   */
  private fun call(
    path: String,
    method: String = "GET",
    token: String? = null,
    body: JSONObject? = null,
    connectTimeout: Int = 12_000,
    readTimeout: Int = 20_000,
  ): JSONObject {
    val conn = URL(BASE + path).openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.connectTimeout = connectTimeout
    conn.readTimeout = readTimeout
    conn.useCaches = false
    conn.setRequestProperty("Accept", "application/json")
    conn.setRequestProperty("Cache-Control", "no-cache")
    // The header is set only when a token is given, so unauthenticated endpoints simply pass null.
    token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) {
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")
      // The body has to be written before responseCode is read, because reading the code is what
      // sends the request and ends the output phase.
      conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    }
    try {
      val code = conn.responseCode
      // errorStream may be null when the server sends no body; orEmpty then yields "", giving a
      // message such as "HTTP 404: ".
      val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
        ?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
      if (code !in 200..299) throw RuntimeException("HTTP $code: $text")
      return JSONObject(text)
    } finally {
      // Runs in finally, so the connection is released even when the status check or JSON parsing
      // throws.
      conn.disconnect()
    }
  }

  fun register(email: String, password: String, deviceName: String, deviceUid: String, deviceFingerprint: String): JSONObject =
    call("/api/mobile/account/register", "POST", body = JSONObject().apply {
      put("email", email)
      put("password", password)
      put("legal_accepted", true)
      put("terms_version", "2026-08-17")
      put("privacy_version", "2026-08-17")
      put("device_name", deviceName)
      put("platform", "android")
      put("device_uid", deviceUid)
      put("device_fingerprint", deviceFingerprint)
    })

  fun login(email: String, password: String, deviceName: String, deviceUid: String, deviceFingerprint: String): JSONObject =
    call("/api/mobile/account/login", "POST", body = JSONObject().apply {
      put("email", email)
      put("password", password)
      put("device_name", deviceName)
      put("platform", "android")
      put("device_uid", deviceUid)
      put("device_fingerprint", deviceFingerprint)
    })

  /**
   * An empty JSON object is posted so the request still carries a JSON body and Content-Type.
   */
  fun logout(token: String): JSONObject =
    call("/api/mobile/account/logout", "POST", token, JSONObject())

  fun passwordResetRequest(email: String): JSONObject =
    call("/api/mobile/password-reset/request", "POST", body = JSONObject().put("email", email))

  fun passwordResetConfirm(email: String, code: String, newPassword: String): JSONObject =
    call("/api/mobile/password-reset/confirm", "POST", body = JSONObject().apply {
      put("email", email)
      put("code", code)
      put("new_password", newPassword)
    })

  fun me(token: String): JSONObject =
    call("/api/mobile/me", token = token)

  fun accountUpdate(
    token: String,
    currentPassword: String,
    email: String,
    username: String,
    newPassword: String,
  ): JSONObject =
    call("/api/mobile/account/update", "POST", token = token, body = JSONObject().apply {
      put("current_password", currentPassword)
      put("email", email)
      put("username", username)
      put("new_password", newPassword)
    })

  fun subscription(token: String): JSONObject = call("/api/mobile/subscription", token = token)

  fun createPayment(token: String, plan: String): JSONObject =
    call("/api/mobile/billing/create", "POST", token = token, body = JSONObject().put("plan", plan))

  fun support(token: String, subject: String, message: String): JSONObject =
    call("/api/mobile/support", "POST", token = token, body = JSONObject().apply {
      put("subject", subject)
      put("message", message)
    })

  /**
   * The flag is encoded in the query string as "1" for true and "0" for false.
   */
  fun supportMessages(token: String, markRead: Boolean = false): JSONObject =
    call("/api/mobile/support/messages?mark_read=${if (markRead) "1" else "0"}", token = token)

  fun connect(token: String): JSONObject = call("/api/mobile/connect", "POST", token, JSONObject())

  fun failover(token: String): JSONObject = call("/api/mobile/failover", "POST", token, JSONObject())

  fun profile(token: String): JSONObject = call("/api/mobile/profile", token = token)

  /**
   * ping and pingConfirm hit the same endpoint and differ only in timeouts: 2.5 s for a quick
   * probe, 5 s for a confirming check.
   */
  fun ping(token: String): JSONObject = call("/api/mobile/ping", token = token, connectTimeout = 2500, readTimeout = 2500)

  fun pingConfirm(token: String): JSONObject = call("/api/mobile/ping", token = token, connectTimeout = 5000, readTimeout = 5000)

  fun confirm(token: String): JSONObject = call("/api/mobile/confirm", "POST", token, JSONObject())

  // Публичный IP. requireVpn=true: запрос идёт только через сеть с транспортом VPN;
  // если такая сеть не найдена, бросает исключение. requireVpn=false: обычный запрос
  // по сети по умолчанию.
  fun publicIp(context: Context, requireVpn: Boolean): String {
    val url = URL("https://api.ipify.org?format=json")
    val c: HttpURLConnection = if (requireVpn) {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // Takes the first network that has both the VPN transport and internet capability.
      // Capabilities are null for a network that has just gone away, and the == true comparison
      // treats that as no match.
      val net = cm.allNetworks.firstOrNull { n ->
        cm.getNetworkCapabilities(n)?.let {
          it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } == true
      } ?: throw IllegalStateException("vpn_network_not_ready")
      // Opening through the Network object binds the socket to that network, so the reported IP is
      // the VPN exit address rather than the default route's.
      net.openConnection(url) as HttpURLConnection
    } else {
      url.openConnection() as HttpURLConnection
    }
    c.requestMethod = "GET"
    c.connectTimeout = 5000
    c.readTimeout = 5000
    c.useCaches = false
    c.setRequestProperty("Accept", "application/json")
    c.setRequestProperty("Cache-Control", "no-cache")
    try {
      if (c.responseCode !in 200..299) throw RuntimeException("IP HTTP ${c.responseCode}")
      val text = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
      // getString throws JSONException if the reply has no "ip" field.
      return JSONObject(text).getString("ip")
    } finally {
      c.disconnect()
    }
  }

  fun checkUpdate(currentVersionCode: Int): JSONObject =
    call("/api/mobile/update?version_code=$currentVersionCode", "GET")

  /**
   * Loads the whole response into memory. The 120 s read timeout limits each wait for data, not
   * the total transfer time.
   */
  fun download(absoluteUrl: String): ByteArray {
    val c = URL(absoluteUrl).openConnection() as HttpURLConnection
    c.requestMethod = "GET"
    c.connectTimeout = 15_000
    c.readTimeout = 120_000
    c.instanceFollowRedirects = true
    c.useCaches = false
    try {
      if (c.responseCode !in 200..299) throw RuntimeException("Download HTTP ${c.responseCode}")
      return c.inputStream.use { it.readBytes() }
    } finally {
      c.disconnect()
    }
  }

  fun configBytes(profile: JSONObject): ByteArray {
    // A missing or blank field is treated as "not ready yet": it throws config_pending instead of
    // returning empty bytes. Invalid Base64 makes decode throw IllegalArgumentException.
    val b64 = profile.optString("config_b64", "")
    if (b64.isBlank()) throw IllegalStateException("config_pending")
    return Base64.decode(b64, Base64.DEFAULT)
  }
}
