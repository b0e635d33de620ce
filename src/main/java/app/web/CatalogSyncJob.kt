/*
 * Downloads the shop catalog JSON, checks that it parses and holds an "items" array, and stores it
 * as catalog.json in the offline directory. Then, on an unmetered network only, it fetches a JPEG
 * for each item that names an image path into the img subfolder and deletes image files that no
 * current item refers to. Errors while fetching or parsing the catalog return retry, and no
 * catalog file is written in those cases. Once the catalog is saved, the result is success even if
 * some image downloads failed.
 */
package app.web

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.ListenableWorker
import org.json.JSONObject
import ru.evrorel.app.SyncWorker
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

/**
 * Uses the SyncWorker only for its applicationContext.
 */
class CatalogSyncJob(val worker: SyncWorker) {
    fun doWork(): ListenableWorker.Result {
        val c = worker.applicationContext
        val dir = OfflineUtils.getOfflineDirectory(c)
        // The catalog is written here first and then renamed to catalog.json, so the final name
        // only ever receives a complete write.
        val tmpFile = File(dir, "catalog.json.tmp")
        val json = try {
            val url = URL("https://shop.example/app/catalog.json")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 20000
            // The server may ignore this request, so the reply's Content-Encoding is checked
            // before the body is wrapped in GZIPInputStream.
            conn.setRequestProperty("Accept-Encoding", "gzip")
            // This return leaves doWork from inside the try expression, so a non-200 status skips
            // parsing and writing entirely.
            if (conn.responseCode != 200) return ListenableWorker.Result.retry()

            val isGzip = "gzip".equals(conn.contentEncoding, ignoreCase = true)
            val stream: InputStream = if (isGzip) GZIPInputStream(conn.inputStream) else conn.inputStream
            val jsonBytes = stream.use {
                // available() is only a hint and is often 0, so the buffer starts at 8192 bytes at
                // least and grows as copyTo fills it.
                val baos = ByteArrayOutputStream(maxOf(8192, it.available()))
                it.copyTo(baos)
                baos.toByteArray()
            }
            String(jsonBytes, StandardCharsets.UTF_8)
        } catch (_: Exception) {
            return ListenableWorker.Result.retry()
        }
        val catalog = try {
            JSONObject(json)
        } catch (_: Exception) {
            return ListenableWorker.Result.retry()
        }
        // When "items" is missing or is not an array, nothing is written and the previous
        // catalog.json stays in place.
        val items = catalog.optJSONArray("items") ?: return ListenableWorker.Result.retry()

        tmpFile.outputStream().use { it.write(json.toByteArray(StandardCharsets.UTF_8)) }
        tmpFile.renameTo(File(dir, "catalog.json"))

        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On a metered network both the image downloads and the cleanup of stale images are
        // skipped.
        if (!cm.isActiveNetworkMetered) {
            val imgDir = File(OfflineUtils.getOfflineDirectory(c), "img")
            imgDir.mkdirs()
            // Holds the file name of every item that has an image path, including ones already on
            // disk, so the cleanup below keeps them.
            val active = HashSet<String>()
            var stopped = false

            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val path = item.optString("i")
                if (path.isEmpty()) continue
                // optInt returns 0 when "id" is missing, so every such item maps to 0.jpg.
                val name = "${item.optInt("id")}.jpg"
                val file = File(imgDir, name)
                active.add(file.getName())

                // A non-empty file is never fetched again, even if the server's image has changed.
                if (file.isFile && file.length() > 0) continue

                try {
                    val imgUrl = URL("https://shop.example$path")
                    val imgConn = imgUrl.openConnection() as HttpURLConnection
                    imgConn.connectTimeout = 6000
                    imgConn.readTimeout = 10000
                    if (imgConn.responseCode == 200) {
                        val ct = imgConn.contentType ?: ""
                        // Replies with another content type are dropped, so the file stays missing
                        // and a later run tries again.
                        if (ct.startsWith("image/jpeg")) {
                            val tmp = File(imgDir, file.getName() + ".tmp")
                            imgConn.inputStream.use { input ->
                                tmp.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }
                            tmp.renameTo(file)
                        }
                    }
                    imgConn.disconnect()
                } catch (e: Exception) {
                    // Stop downloading images once the server can't be reached
                    if (!OfflineUtils.pingServer(4000)) {
                        // The active set is incomplete at this point, so this flag stops the
                        // cleanup from deleting images of items that were never reached; if the
                        // ping succeeds, the loop moves on to the next item.
                        stopped = true
                        break
                    }
                }
            }
            if (!stopped) {
                // Leftover .tmp files are removed here too, because their names are never added to
                // the active set.
                imgDir.listFiles()?.forEach { existing ->
                    if (!active.contains(existing.name)) existing.delete()
                }
            }
        }
        return ListenableWorker.Result.success()
    }
}
