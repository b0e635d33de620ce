/*
 * Tests for the background workers. SyncWorker downloads the shop catalog and its item images into
 * filesDir/offline, and WatchWorker reminds about a cart left in the app. run() drives work the
 * app itself enqueued: it uses WorkManager's test driver to meet the constraints of the pending
 * unique work and polls until it ends. sync() and watch() build and start a worker directly and
 * return its Result. Each test seeds the shop and the offline folder, then checks the files,
 * notifications and Result left behind.
 */
package ru.evrorel.app

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.web.OfflineUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class WorkersTest : Host() {
    private val jpeg = byteArrayOf(-1, -40, -1, -32, 7)
    private val offline get() = File(app.filesDir, "offline")

    /** Meets the constraints of the pending unique work, as the phone would, and waits until it has run. */
    private fun run(name: String): WorkInfo {
        val manager = WorkManager.getInstance(app)
        // single fails the test unless exactly one unfinished run of the named work exists, which
        // also proves the app enqueued it.
        val id = manager.getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // The work runs on other threads, so idling alternates with short sleeps for up to about
        // five seconds (500 × 10 ms).
        repeat(500) {
            idle()
            val info = manager.getWorkInfoById(id).get()!!
            if (info.state.isFinished) return info
            Thread.sleep(10)
        }
        throw AssertionError("work $name did not finish")
    }

    /**
     * TestListenableWorkerBuilder starts the worker without WorkManager, so constraints and
     * back-off play no part and the Result comes back directly.
     */
    private fun sync() = TestListenableWorkerBuilder<SyncWorker>(app).build().startWork().get()
    private fun watch() = TestListenableWorkerBuilder<WatchWorker>(app).build().startWork().get()

    @Test fun launchSyncReplacesCatalogAndCachesJpegImages() {
        val catalog = """{"items":[{"id":1,"i":"/img/1.jpg"},{"id":2,"i":"/img/2.png"},{"id":3,"i":"/img/3.jpg"},{"id":4}]}"""
        shop(catalog, "img/1.jpg" to jpeg, "img/2.png" to jpeg, "img/3.jpg" to jpeg)
        File(offline, "img").mkdirs()
        File(offline, "img/3.jpg").writeText("cached")
        File(offline, "img/9.jpg").writeText("gone from the catalog")
        launch()
        // sync-now is the unique work name that launching the activity is expected to enqueue.
        assertEquals(WorkInfo.State.SUCCEEDED, run("sync-now").state)
        assertEquals(catalog, File(offline, "catalog.json").readText())
        assertArrayEquals(jpeg, File(offline, "img/1.jpg").readBytes())
        // Item 2's image is a .png and item 4 has none, so only 1.jpg and 3.jpg are cached. The
        // existing 3.jpg is kept as it was, and 9.jpg, named by no item, is deleted.
        assertEquals("cached", File(offline, "img/3.jpg").readText())
        assertEquals(listOf("1.jpg", "3.jpg"), File(offline, "img").list()!!.sorted())
    }

    @Test fun syncKeepsTheOldCatalogOnEveryFault() {
        File(offline, "catalog.json").apply { parentFile!!.mkdirs(); writeText("old") }
        // Each shop setup below must give retry and leave the old catalog untouched, including
        // JSON with no items array.
        val retry = ListenableWorker.Result.retry()
        assertEquals(retry, sync())
        shop(null)
        assertEquals(retry, sync())
        shop("not json")
        assertEquals(retry, sync())
        shop("""{"products":[]}""")
        assertEquals(retry, sync())
        assertEquals("old", File(offline, "catalog.json").readText())
    }

    @Test fun syncStopsWhenTheShopGoesAwayAndSkipsImagesWhenMetered() {
        val catalog = """{"items":[{"id":1,"i":"/img/1.jpg"},{"id":2,"i":"/img/2.jpg"}]}"""
        shop(catalog, "img/1.jpg" to jpeg, "img/2.jpg" to jpeg)
        File(offline, "img").mkdirs()
        File(offline, "img/9.jpg").writeText("old")
        // On a metered network the catalog is still saved, but no image is fetched and the old
        // 9.jpg survives.
        network(true, metered = true)
        assertEquals(ListenableWorker.Result.success(), sync())
        assertEquals(catalog, File(offline, "catalog.json").readText())
        assertEquals(listOf("9.jpg"), File(offline, "img").list()!!.toList())
        network(true)
        // The shop stops answering after serving 1.jpg. The sync still succeeds with 1.jpg saved
        // and 2.jpg missing, and 9.jpg survives this interrupted run.
        server!!.goneAfter("/img/1.jpg")
        assertEquals(ListenableWorker.Result.success(), sync())
        assertEquals(listOf("1.jpg", "9.jpg"), File(offline, "img").list()!!.sorted())
    }

    @Test fun cartReminderNotifiesOncePerCart() {
        shop("{}")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        OfflineUtils.saveCart(controller.get(), """{"12":2,"7":1}""")
        // Pausing the activity is expected to enqueue the unique watch work.
        controller.pause()
        assertEquals(WorkInfo.State.SUCCEEDED, run("watch").state)
        val manager = app.getSystemService(android.app.NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification(7001)
        // The text counts cart entries: {"12":2,"7":1} has two entries, so it shows 2, not the 3
        // units.
        assertTrue(notification.extras.getCharSequence("android.text").toString().contains("2 товара"))
        // Tapping the notification is to start MainActivity with ACTION_SEND_CART.
        assertEquals(MainActivity.ACTION_SEND_CART, shadowOf(notification.contentIntent).savedIntent.action)
        manager.cancelAll()
        // A second run for the same cart posts nothing, so each cart is reminded about once.
        assertEquals(ListenableWorker.Result.success(), watch())
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test fun cartReminderRetriesWhileTheShopIsSilentAndSkipsAnEmptyCart() {
        OfflineUtils.saveCart(app, """{"12":1}""")
        // A non-empty cart with no reachable shop makes the worker retry.
        assertEquals(ListenableWorker.Result.retry(), watch())
        OfflineUtils.saveCart(app, "{}")
        shop("{}")
        assertEquals(ListenableWorker.Result.success(), watch())
        // An empty cart succeeds without setting the notified flag.
        assertFalse(app.getSharedPreferences("offline", 0).getBoolean("notified", false))
    }
}
