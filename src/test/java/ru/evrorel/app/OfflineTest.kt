/*
 * Robolectric tests for the app's offline mode, driving the launched MainActivity's WebView
 * client, its "BZ" JavaScript bridge and the connection watch, then checking what reaches the
 * page, the files and the saved preferences. The WebView client should answer the app-assets host
 * from the packaged offline page and from files under filesDir/offline, and leave other hosts to
 * the network. The bridge should act only while offlineMode is on. sendCart should hand the saved
 * cart to the shop when online and keep it in the offline page when not.
 */
package ru.evrorel.app

import android.Manifest
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.web.OfflineBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

class OfflineTest : Host() {
    private val assets = "https://appassets.androidplatform.net"

    @Test fun offlinePageAndCachedImagesComeFromTheApp() {
        val a = launch()
        File(a.filesDir, "offline/img").mkdirs()
        File(a.filesDir, "offline/img/12.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val client = shadowOf(a.web).webViewClient
        val page = client.shouldInterceptRequest(a.web, request("$assets/assets/offline/index.html"))
        assertTrue(page.data.reader().readText().contains("window.BZ_tab"))
        // The path mapping traced: $assets/data/img/12.jpg is served from
        // filesDir/offline/img/12.jpg, which was written after launch, just before this request.
        val image = client.shouldInterceptRequest(a.web, request("$assets/data/img/12.jpg"))
        assertArrayEquals(byteArrayOf(1, 2, 3), image.data.readBytes())
        // A null answer from shouldInterceptRequest lets the WebView load the URL from the network
        // as usual.
        assertNull(client.shouldInterceptRequest(a.web, request("https://evrorel.ru/")))
    }

    @Test fun bridgeWorksInOfflineModeOnly() {
        network(false)
        val a = launch()
        val bz = shadowOf(a.web).getJavascriptInterface("BZ") as OfflineBridge
        val catalog = """{"items":[{"id":12,"name":"Стропа","price":35,"i":"/img/12.jpg"}]}"""
        File(a.filesDir, "offline/catalog.json").writeText(catalog)
        assertEquals(catalog, bz.catalog())
        assertEquals("none", bz.status())
        // Input that is not JSON is dropped, so the cart stays {} and no notification permission
        // has been asked for yet.
        bz.setCart("not json")
        assertEquals("{}", bz.getCart())
        assertNull(shadowOf(a).lastRequestedPermission)
        bz.setCart("""{"12":2}""")
        bz.setCart("""{"12":3}""")
        // Of the two saves only the latest, {"12":3}, is kept. The permission request is checked
        // only after idle(), once a valid cart exists.
        idle()
        assertEquals("""{"12":3}""", bz.getCart())
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        bz.call()
        idle()
        assertEquals("tel:+15555550100", shadowOf(app).nextStartedActivity.dataString)
        bz.send()
        idle()
        assertEquals("BZ_tab('cart')", shadowOf(a.web).lastEvaluatedJavascript)
        shadowOf(app).clearNextStartedActivities()
        // With offlineMode off every bridge method is expected to do nothing. Reads give "" or {},
        // the stored cart keeps {"12":3}, and call and send start no activity.
        a.offlineMode = false
        bz.setCart("{}")
        bz.call(); bz.send(); idle()
        assertEquals(listOf("", "{}", ""), listOf(bz.catalog(), bz.getCart(), bz.status()))
        assertEquals("""{"12":3}""", a.getSharedPreferences("offline", 0).getString("cart", null))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun connectionWatchTellsThePageAndRepeats() {
        network(false)
        val a = launch()
        drain(a)
        network(true)
        shop("{}")
        // Four seconds of main-looper time is allowed for the watch to notice the change. The
        // script is guarded by window.BZ_status, so a page without that function throws nothing.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        drain(a)
        assertEquals("window.BZ_status&&BZ_status('online')", shadowOf(a.web).lastEvaluatedJavascript)
        assertEquals(0, shadowOf(a.web).lastHapticFeedbackPerformed())
        network(false)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        drain(a)
        assertEquals("window.BZ_status&&BZ_status('none')", shadowOf(a.web).lastEvaluatedJavascript)
        // Once offlineMode is off, coming back online is no longer reported, so the last script is
        // still the 'none' call.
        a.offlineMode = false
        network(true)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        drain(a)
        assertEquals("window.BZ_status&&BZ_status('none')", shadowOf(a.web).lastEvaluatedJavascript)
    }

    @Test fun sendCartLoadsTheShopCartOrKeepsItOffline() {
        val a = launch()
        a.currentUrl = "https://evrorel.ru/lenti/"
        a.sendCart()
        // With no saved cart, sendCart just reloads currentUrl.
        assertEquals("https://evrorel.ru/lenti/", loaded(a))
        a.getSharedPreferences("offline", 0).edit().putString("cart", """{"12":2,"40":0,"7":1}""").apply()
        network(false)
        a.sendCart()
        // Offline, the cart stays in the app and the offline page opens at its cart tab.
        assertEquals("$assets/assets/offline/index.html#cart", loaded(a))
        network(true)
        a.sendCart()
        // Entries with quantity 0 are dropped: {"12":2,"40":0,"7":1} becomes add=12:2,7:1, keeping
        // the stored order.
        assertEquals("https://evrorel.ru/app/cart?add=12:2,7:1", loaded(a))
        assertEquals(mapOf("X-EvroRel-App" to "1"), shadowOf(a.web).lastAdditionalHttpHeaders)
        val manager = NotificationManagerCompat.from(a)
        manager.notify(7001, NotificationCompat.Builder(a, "cart").setSmallIcon(R.drawable.ic_cart_notification).build())
        // A finished load of the cart page with imported=1 counts as the cart having reached the
        // shop. The saved cart resets to {} and reminder notification 7001 is cancelled.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, "https://evrorel.ru/cart?imported=1")
        assertEquals("{}", a.getSharedPreferences("offline", 0).getString("cart", null))
        assertEquals(0, manager.activeNotifications.size)
    }
}
