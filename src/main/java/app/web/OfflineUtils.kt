/*
 * Shared helpers for offline mode: the offline storage folder, the product count label, the cart
 * kept in shared preferences, connectivity and server reachability checks, and scheduling of the
 * unique "watch" work. Saving a cart decides whether that work is queued or the cart notification
 * is cancelled.
 */
package app.web

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject
import ru.evrorel.app.WatchWorker
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.TimeUnit

object OfflineUtils {

    fun getOfflineDirectory(c: Context): File {
        // mkdirs runs on every call, so callers always get an existing folder under internal
        // storage.
        val dir = File(c.filesDir, "offline")
        dir.mkdirs()
        return dir
    }

    @JvmStatic
    fun formatProductCount(count: Int): String {
        // Picks the noun form from the last one and two digits: 21 gives mod10 1 and mod100 21, so
        // the first form; 12 gives mod10 2 and mod100 12, so the third form; 3 gives the second.
        val mod10 = count % 10
        val mod100 = count % 100
        val word = when {
            mod10 == 1 && mod100 != 11 -> "товар"
            mod10 in 2..4 && (mod100 < 10 || mod100 >= 20) -> "товара"
            else -> "товаров"
        }
        return "$count $word"
    }

    @JvmStatic
    fun saveCart(c: Context, json: String) {
        val normalizedJson = try {
            // Input that is not a JSON object is stored as "{}", which makes the cart count 0.
            JSONObject(json).toString()
        } catch (_: Exception) {
            "{}"
        }
        c.getSharedPreferences("offline", Context.MODE_PRIVATE).edit()
            .putString("cart", normalizedJson)
            .putBoolean("notified", false)
            .apply()

        if (getCartItemCount(c) > 0) {
            scheduleWatchWork(c)
        } else {
            // An empty cart cancels the notification with this id instead of scheduling work.
            NotificationManagerCompat.from(c).cancel(7001)
        }
    }

    @JvmStatic
    fun getCartItemCount(c: Context): Int {
        return try {
            val prefs = c.getSharedPreferences("offline", Context.MODE_PRIVATE)
            val cartStr = prefs.getString("cart", "{}") ?: "{}"
            // Counts top-level keys, not quantities: {"a":2,"b":1} gives 2.
            JSONObject(cartStr).length()
        } catch (_: Exception) {
            0
        }
    }

    @JvmStatic
    fun isInternetConnected(c: Context): Boolean {
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline; only the internet
        // capability is checked, not whether it is validated.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @JvmStatic
    fun pingServer(timeoutMs: Int): Boolean {
        return try {
            val url = URL("https://shop.example/app/ping")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            // Redirects are not followed, so a 3xx reply also counts as reachable under the
            // 200..399 check below.
            conn.instanceFollowRedirects = false
            val code = conn.responseCode
            conn.disconnect()
            code in 200..399
        } catch (_: Exception) {
            false
        }
    }

    fun scheduleWatchWork(c: Context) {
        val builder = OneTimeWorkRequest.Builder(WatchWorker::class.java)
        builder.setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        // Backoff of 30 seconds; 30 000 ms lies within WorkManager's 10 000 to 18 000 000 ms, so
        // its range check keeps it.
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.SECONDS)
        val request = builder.build()
        // KEEP discards this request while a "watch" work item is already pending or running.
        WorkManager.getInstance(c).enqueueUniqueWork(
            "watch",
            ExistingWorkPolicy.KEEP,
            Collections.singletonList(request)
        )
    }
}
