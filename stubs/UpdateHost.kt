package vn.vellavo.browser

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Stand-in for the update host https://updates.example/, which can't be had here.
 *
 * Serves the files of a folder laid out like the host (lists/manifest.json and the files it names,
 * android/latest.json and the APK it names) over HTTP on 127.0.0.1, 404 for what is not there, and
 * routes this JVM's requests for https://updates.example/ to it, so Lists and Updater keep their
 * URLs. Its state sits in system properties, as it is one per JVM whatever class loader asks.
 */
object UpdateHost {
    private const val ROOT = "updatehost.root"
    private const val PORT = "updatehost.port"

    /** Serves [folder] from now on; the first call starts the server and the routing. */
    fun serve(folder: File) {
        System.setProperty(ROOT, folder.canonicalPath)
        synchronized(System::class.java) {
            if (System.getProperty(PORT) != null) return
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange ->
                val root = File(System.getProperty(ROOT))
                val file = File(root, exchange.requestURI.path).canonicalFile
                val inside = file.path.startsWith(root.path + File.separator)
                val body = if (inside && file.isFile) file.readBytes() else null
                exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { out -> body?.let(out::write) }
            }
            server.start()
            val port = server.address.port
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") ToLocal(port) else null }
            System.setProperty(PORT, port.toString())
        }
    }

    private class ToLocal(private val port: Int) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            if (u.host != "updates.example") throw IOException("only https://updates.example/ is served here")
            return URL("http", InetAddress.getLoopbackAddress().hostAddress, port, u.file).openConnection()
        }
    }
}
