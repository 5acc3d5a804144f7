/*
 * Stand-in for the site's own backend, which cannot be had here: a small update server for
 * MainActivity.checkForUpdate. It keeps APK files in a folder, one folder per package
 * (FOLDER/com.briralix.webview/webview-3.apk), each named with its versionCode as the last number
 * before ".apk". For GET /api/public/apps/{package}/latest it answers the newest of them as
 * {"versionCode": 3, "apkPath": "/apks/{package}/webview-3.apk"}, or 404 when the package has none,
 * and it serves each APK at its apkPath.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=updateserver.UpdateServerKt -Dexec.args="PORT FOLDER"
 */
package updateserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

private val versioned = Regex("(\\d+)\\.apk$")

/** The package's APK with the highest versionCode, or null when it has none. */
fun newestApk(folder: File, packageName: String): Pair<Long, File>? =
    File(folder, packageName).listFiles().orEmpty()
        .mapNotNull { file -> versioned.find(file.name)?.let { it.groupValues[1].toLong() to file } }
        .maxByOrNull { it.first }

fun startUpdateServer(port: Int, folder: File): HttpServer {
    val server = HttpServer.create(InetSocketAddress(port), 0)
    server.createContext("/api/public/apps/") { exchange ->
        val parts = exchange.requestURI.path.removePrefix("/api/public/apps/").split("/")
        val newest = if (parts.size == 2 && parts[1] == "latest") newestApk(folder, parts[0]) else null
        if (newest == null) exchange.reply(404, "text/plain", "no APK".toByteArray())
        else exchange.reply(200, "application/json",
            "{\"versionCode\":${newest.first},\"apkPath\":\"/apks/${parts[0]}/${newest.second.name}\"}".toByteArray())
    }
    server.createContext("/apks/") { exchange ->
        val parts = exchange.requestURI.path.removePrefix("/apks/").split("/")
        val file = if (parts.size == 2 && versioned.containsMatchIn(parts[1])) File(File(folder, parts[0]), parts[1]) else null
        if (file == null || !file.isFile) exchange.reply(404, "text/plain", "no APK".toByteArray())
        else exchange.reply(200, "application/vnd.android.package-archive", file.readBytes())
    }
    server.start()
    return server
}

private fun HttpExchange.reply(status: Int, type: String, body: ByteArray) {
    println("$requestMethod $requestURI -> $status")
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, body.size.toLong())
    responseBody.use { it.write(body) }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val folder = File(args.getOrNull(1) ?: "apks")
    startUpdateServer(port, folder)
    println("Update server on http://localhost:$port, APKs from ${folder.absolutePath}")
}
