/*
 * Base for the app's Robolectric tests. Before each test it clears the static
 * MainActivity.resumed, installs a test WorkManager and brings the network up; after each test,
 * the last shop server started through shop() is stopped. The helpers let a test start the
 * activity, run main-thread work, read the WebView's last URL, and build WebView requests and
 * errors to feed the activity's clients.
 */
package ru.evrorel.app

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import shop.ShopServer
import java.io.File
import java.nio.file.Files

/** The phone's part for the tests: WorkManager, the network state, the shop's stand-in, the looper. */
@RunWith(RobolectricTestRunner::class)
abstract class Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    var server: ShopServer? = null

    @Before fun host() {
        // The flag is static and WatchWorker reads it, so a value left by an earlier test must not
        // reach the next.
        MainActivity.resumed = false
        // With SynchronousExecutor, enqueued work runs right away on the calling thread, so tests
        // can read work state without waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        network(true)
    }

    @After fun stopShop() { server?.stop() }

    fun network(up: Boolean, metered: Boolean = false) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val type = if (metered) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI
        // The NetworkInfo always says connected. up only decides whether the INTERNET capability
        // is present, and metered picks a mobile rather than a Wi-Fi type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        if (up) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Starts the shop's stand-in over a catalog (none: 404) and files (path to bytes) of the test's own. */
    fun shop(catalog: String?, vararg files: Pair<String, ByteArray>): ShopServer {
        // Only one server runs, and server always refers to the last one, which stopShop ends.
        server?.stop()
        val dir = Files.createTempDirectory("shop").toFile()
        if (catalog != null) File(dir, "catalog.json").writeText(catalog)
        // mkdirs lets a file path name subfolders, e.g. "img/a.png".
        for ((path, bytes) in files) File(dir, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
        return ShopServer.start(dir).also { server = it }
    }

    /**
     * setup() takes the activity through create, start and resume; a null intent leaves
     * Robolectric's default one.
     */
    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the activity's background thread finish, then runs what it posted. */
    fun drain(a: MainActivity) { a.backgroundExecutor.submit {}.get(); idle() }

    fun loaded(a: MainActivity): String? = shadowOf(a.web).lastLoadedUrl

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }
}
