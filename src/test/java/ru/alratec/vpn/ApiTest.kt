/*
 * Runs every Api call end to end, under Robolectric, against the local stub that Stub starts.
 * Tests needing an account call Stub.register, which returns a fresh email and token, so tests
 * sharing one stub process never collide. Later calls depend on server state left by earlier ones,
 * such as connect before failover or confirm before pingConfirm.
 */
package ru.alratec.vpn

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
  /**
   * Reading Stub.port makes the Stub object initialise, which starts the server and sets the proxy
   * and trust-store properties before any test reaches Api.
   */
  init {
    Stub.port
  }

  /**
   * Fails the test unless the call throws a RuntimeException or a subclass, and returns that
   * exception's message for exact comparison.
   */
  private fun fails(call: () -> Any): String? = assertThrows(RuntimeException::class.java) { call() }.message

  @Test
  fun configBytes() {
    // The encoded value contains a line break that configBytes must tolerate, and an object
    // without config_b64 must fail with config_pending.
    assertArrayEquals("[Interface]\n".toByteArray(), Api.configBytes(JSONObject().put("config_b64", "W0ludGVyZmFj\nZV0K")))
    assertEquals("config_pending", fails { Api.configBytes(JSONObject()) })
  }

  @Test
  fun register() {
    assertEquals("new", Api.register("new@mail.example", "secret1", "Pixel", "uid-1", "fp").getString("username"))
  }

  @Test
  fun loginAndLogout() {
    val (email, _) = Stub.register()
    val token = Api.login(email, "secret1", "Pixel", "uid-2", "fp").getString("token")
    Api.logout(token)
    fails { Api.me(token) }
  }

  @Test
  fun passwordReset() {
    val (email, _) = Stub.register()
    Api.passwordResetRequest(email)
    // The reset code comes from the mail line the stub printed for this email.
    Api.passwordResetConfirm(email, Stub.mail(email), "fresh1")
    assertEquals(email, Api.login(email, "fresh1", "Pixel", "uid-3", "fp").getString("email"))
  }

  @Test
  fun me() {
    val (email, token) = Stub.register()
    assertEquals(email, Api.me(token).getString("email"))
  }

  @Test
  fun accountUpdate() {
    val (email, token) = Stub.register()
    // The update needs the current password, which Stub.register always sets to secret1, and the
    // login below checks the new credentials.
    assertEquals("neo", Api.accountUpdate(token, "secret1", "new-$email", "neo", "changed1").getString("username"))
    assertEquals("new-$email", Api.login("new-$email", "changed1", "Pixel", "uid-4", "fp").getString("email"))
  }

  @Test
  fun subscriptionAndPayment() {
    val (_, token) = Stub.register()
    val payment = Api.createPayment(token, "year")
    assertEquals("year" to "pending", payment.getString("plan") to payment.getString("status"))
    assertFalse(Api.subscription(token).getBoolean("active"))
  }

  @Test
  fun support() {
    val (_, token) = Stub.register()
    Api.support(token, "Slow", "Nodes are slow")
    val messages = Api.supportMessages(token, markRead = true)
    assertEquals("Nodes are slow", messages.getJSONArray("messages").getJSONObject(0).getString("message"))
    // The call that marks messages read still reports 1 unread and a later plain call reports 0,
    // so the count is taken before marking.
    assertEquals(1 to 0, messages.getInt("unread") to Api.supportMessages(token).getInt("unread"))
  }

  @Test
  fun connectAndFailover() {
    val (_, token) = Stub.register()
    val first = Api.connect(token).getString("server")
    val second = Api.failover(token).getString("server")
    assertNotEquals(first, second)
    // The stored profile follows the failover, so its Endpoint line names the second server.
    assertTrue(String(Api.configBytes(Api.profile(token))).contains("Endpoint = $second:"))
  }

  @Test
  fun pingAndConfirm() {
    val (_, token) = Stub.register()
    val server = Api.connect(token).getString("server")
    assertFalse(Api.ping(token).getBoolean("confirmed"))
    Api.confirm(token)
    val ping = Api.pingConfirm(token)
    assertEquals(server to true, ping.getString("server") to ping.getBoolean("confirmed"))
  }

  @Test
  fun update() {
    val apk = byteArrayOf(80, 75, 3, 4, 42)
    // Putting an APK one version above this build in the stub's directory makes checkUpdate offer
    // it, and download must return those bytes unchanged.
    File(Stub.dir, "app-${BuildConfig.VERSION_CODE + 1}.apk").writeBytes(apk)
    val update = Api.checkUpdate(BuildConfig.VERSION_CODE)
    assertArrayEquals(apk, Api.download(update.getString("url")))
  }

  @Test
  fun errors() {
    val (email, _) = Stub.register()
    // Server errors read as HTTP, the status and the raw body, while download failures use a
    // shorter form.
    assertEquals("HTTP 401: {\"error\": \"wrong_credentials\"}", fails { Api.login(email, "bad", "d", "u", "f") })
    assertEquals("Download HTTP 404", fails { Api.download("https://vpn.example/files/app-1.apk") })
  }
}
