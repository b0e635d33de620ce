/*
 * Checks what MainActivity does as it is launched: which URL the WebView loads for plain, offline,
 * link and cart-sending intents, and which unique WorkManager jobs it enqueues.
 */
package ru.evrorel.app

import android.content.Intent
import android.net.Uri
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class LaunchTest : Host() {
    /**
     * Counts the WorkInfos under a unique name; 1 means launch enqueued that work, 0 that it did
     * not.
     */
    private fun scheduled(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().size

    @Test fun launchOpensHomeWithHomeTabAndSchedulesSync() {
        val a = launch()
        assertEquals(MainActivity.HOME_URL, loaded(a))
        assertEquals(R.id.nav_home, a.nav.selectedItemId)
        assertEquals(listOf(1, 1), listOf(scheduled("sync"), scheduled("sync-now")))
    }

    @Test fun freshCatalogSkipsTheImmediateSync() {
        // A catalog file written a moment ago under files/offline makes launch enqueue only sync.
        File(app.filesDir, "offline").mkdirs()
        File(app.filesDir, "offline/catalog.json").writeText("{}")
        launch()
        assertEquals(listOf(1, 0), listOf(scheduled("sync"), scheduled("sync-now")))
    }

    @Test fun launchWithoutNetworkShowsOfflinePage() {
        network(false)
        val a = launch()
        assertEquals("https://appassets.androidplatform.net/assets/offline/index.html", loaded(a))
        assertTrue(a.offlineMode)
    }

    @Test fun launchIntentOpensShopLinksAndSendsTheCart() {
        assertEquals("https://evrorel.ru/lenti/", loaded(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://evrorel.ru/lenti/")))))
        assertEquals(MainActivity.HOME_URL, loaded(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/")))))
        app.getSharedPreferences("offline", 0).edit().putString("cart", """{"3":4}""").apply()
        // A cart of {"3":4} in prefs becomes add=3:4 on the cart URL.
        assertEquals("https://evrorel.ru/app/cart?add=3:4", loaded(launch(Intent(MainActivity.ACTION_SEND_CART))))
    }
}
