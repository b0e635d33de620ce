/*
 * Everything has to be in place before setup() builds MainActivity, because the activity chooses
 * between the shop and the offline page as it is created. The server is stopped in finally so a
 * failed step does not leave it running. Native graphics mode is what lets the final draw put real
 * pixels into the bitmap.
 */
package ru.evrorel.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import shop.ShopServer
import java.io.File

/**
 * The start. Robolectric is the host here, so this does the phone's part and no more: it installs
 * the manifest's WorkManager initializer, brings the network up, starts the shop's stand-in over
 * stubs/data, launches MainActivity, lets the WebView report its page load, prints the address
 * the WebView opened and the selected tab, and writes a picture of the window to target/start.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The authority must be the one the manifest's startup provider declares, the application
        // id followed by .androidx-startup.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.evrorel.app.androidx-startup")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Without the INTERNET capability on the active network, MainActivity opens its offline
        // page instead of the shop.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val server = ShopServer.start(File("stubs/data"))
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Robolectric's WebView loads nothing, so the page-started and page-finished callbacks
            // are fired by hand.
            shadowOf(activity.web).performSuccessfulPageLoadClientCallbacks()
            // Runs what setup and those callbacks posted to the main thread, so the printed state
            // is settled.
            shadowOf(Looper.getMainLooper()).idle()
            println("WebView opened: " + shadowOf(activity.web).lastLoadedUrl)
            println("Selected tab: " + activity.nav.menu.findItem(activity.nav.selectedItemId).title)
            val root = activity.window.decorView
            // The window's size comes from Robolectric's layout; createBitmap throws on a zero
            // width or height.
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: target/start.png (${root.width}x${root.height})")
        } finally {
            server.stop()
        }
    }
}
