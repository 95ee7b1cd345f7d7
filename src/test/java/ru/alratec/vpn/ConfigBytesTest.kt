package ru.alratec.vpn

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigBytesTest {
  @Test
  fun decodesConfigAndRejectsBlankOne() {
    val profile = JSONObject().put("config_b64", "W0ludGVyZmFj\nZV0K")
    assertArrayEquals("[Interface]\n".toByteArray(), Api.configBytes(profile))
    for (p in listOf(JSONObject(), JSONObject().put("config_b64", " "))) {
      assertEquals("config_pending", assertThrows(IllegalStateException::class.java) { Api.configBytes(p) }.message)
    }
  }
}
