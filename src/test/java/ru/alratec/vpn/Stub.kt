/*
 * Property initialisers run in order: the server starts, its first output line gives the port, and
 * then init sets the system properties. Later reads of the same output serve the mail lookups.
 */
package ru.alratec.vpn

import java.io.File

/** Starts stubs/server.py once per test run and points the JVM's HTTPS at it. */
object Stub {
  val dir = File("target/stub").apply { mkdirs() }
  private val process = ProcessBuilder("python3", "stubs/server.py", "0", dir.path).redirectError(File(dir, "log")).start()
  private val out = process.inputStream.bufferedReader()
  /**
   * Blocks until the server prints its ready line, and passing port 0 lets the server choose the
   * port.
   */
  val port = out.readLine().removePrefix("ready ").toInt()
  private var accounts = 0

  init {
    // Stops the server when the JVM exits.
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", "$port")
    System.setProperty("javax.net.ssl.trustStore", "$dir/trust.p12")
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
  }

  /** The code of the reset mail that the stand-in printed for this email. */
  fun mail(email: String): String =
    generateSequence { out.readLine() }.first { it.startsWith("mail $email ") }.substringAfterLast(' ')

  /** Registers a new account on a new device; returns its email and token. */
  fun register(): Pair<String, String> {
    // The counter keeps every email unique within one run.
    val email = "user${++accounts}@mail.example"
    return email to Api.register(email, "secret1", "Pixel", "uid-$email", "fp").getString("token")
  }
}
