/*
 * Robolectric tests for how MainActivity's WebView clients route navigation and react to failures.
 * route() calls shouldOverrideUrlLoading as the WebView would: false keeps the link in the app,
 * and true means the client dealt with it itself. started() pops the next activity the app asked
 * to start as "action data", so each case can be checked right after its route call. The tests
 * cover which links stay, intent: links with and without fallbacks, popup windows, load errors,
 * the delayed server check and the offline view's buttons.
 */
package ru.evrorel.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class WebClientTest : Host() {
    private val offlinePage = "https://appassets.androidplatform.net/assets/offline/index.html"

    private fun route(a: MainActivity, url: String, mainFrame: Boolean = true) =
        shadowOf(a.web).webViewClient.shouldOverrideUrlLoading(a.web, request(url, mainFrame))

    /**
     * The safe call gives null when no activity was started since the last pop.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.let { it.action + " " + it.data }

    @Test fun siteLinksStayOthersLeave() {
        val a = launch()
        // Site pages, this login host, links inside subframes and blob: URLs are all expected to
        // stay in the WebView and start nothing.
        assertFalse(route(a, "https://evrorel.ru/lenti/"))
        assertFalse(route(a, "https://oauth.vk.com/authorize"))
        assertFalse(route(a, "https://t.me/evrorel", mainFrame = false))
        assertFalse(route(a, "blob:https://evrorel.ru/1"))
        assertEquals(null, started())
        // The same outside link that stayed in a subframe leaves the app when it is in the main
        // frame.
        assertTrue(route(a, "https://t.me/evrorel"))
        assertEquals("android.intent.action.VIEW https://t.me/evrorel", started())
        assertTrue(route(a, "tel:+70000000000"))
        assertEquals("android.intent.action.VIEW tel:+70000000000", started())
        assertTrue(route(a, "mailto:shop@evrorel.ru"))
        // mailto: goes out as SENDTO, while tel: and web links use VIEW.
        assertEquals("android.intent.action.SENDTO mailto:shop@evrorel.ru", started())
        // Unlike the login host above, this one is expected to open in a custom tab, with the
        // custom tabs title-visibility extra set to 1.
        assertTrue(route(a, "https://id.vk.com/authorize?client_id=1"))
        val tab = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("https://id.vk.com/authorize?client_id=1"), tab.data)
        assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0))
    }

    @Test fun intentLinksFallBackAndMissingAppsToast() {
        // checkActivities(true) makes Robolectric refuse startActivity for intents that no
        // activity resolves, so only the store intent registered below can start.
        shadowOf(app).checkActivities(true)
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.rustore.ru/app/com.example.scan"))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        val a = launch()
        // The fallback URL is percent-encoded inside the intent: link. The test expects it decoded
        // and loaded in the WebView because no app handles the link's scheme.
        assertTrue(route(a, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;S.browser_fallback_url=https%3A%2F%2Fevrorel.ru%2Fapp;end"))
        assertEquals("https://evrorel.ru/app", loaded(a))
        // With no fallback, the app is expected to open the package's page in the store, the only
        // resolvable activity here.
        assertTrue(route(a, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"))
        assertEquals("android.intent.action.VIEW https://apps.rustore.ru/app/com.example.scan", started())
        // With activity checks on, nothing answers tel:, so the app is expected to show the no-app
        // toast.
        assertTrue(route(a, "tel:+70000000000"))
        assertEquals(a.getString(R.string.error_no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test fun newWindowHandsFirstUrlOnAndIsDestroyed() {
        val a = launch()
        for (url in listOf("https://evrorel.ru/popup", "https://t.me/evrorel")) {
            val transport = a.web.WebViewTransport()
            // onCreateWindow must return true and pass a new WebView back through the transport in
            // the message, or the page's new window is never created.
            assertTrue(shadowOf(a.web).webChromeClient.onCreateWindow(a.web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
            val popup: WebView = transport.webView
            // The popup's first URL is caught: a site URL is loaded by the main WebView, an
            // outside one goes to another app, and the popup is destroyed either way.
            assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(url)))
            assertTrue(shadowOf(popup).wasDestroyCalled())
        }
        assertEquals("https://evrorel.ru/popup", loaded(a))
        assertEquals("android.intent.action.VIEW https://t.me/evrorel", started())
    }

    @Test fun mainFrameLoadErrorShowsOfflinePage() {
        val a = launch()
        val client = shadowOf(a.web).webViewClient
        // A failed subresource, not in the main frame, is ignored.
        client.onReceivedError(a.web, request("https://evrorel.ru/style.css", mainFrame = false), error(-2))
        // The reaction depends on the error code: -11 on the main frame gives a load of HOME_URL,
        // while -2 below gives the offline page.
        client.onReceivedError(a.web, request("https://evrorel.ru/lenti/"), error(-11))
        assertEquals(MainActivity.HOME_URL, loaded(a))
        client.onReceivedError(a.web, request("https://evrorel.ru/cart"), error(-2))
        // The offline page opens at the tab named by the failed path, cart here. The state becomes
        // limited with pageError set.
        assertEquals("$offlinePage#cart", loaded(a))
        assertEquals("limited", a.connectionState)
        assertTrue(a.pageError)
    }

    @Test fun serverCheckTwelveSecondsAfterOpenUrl() {
        shop("{}")
        val a = launch()
        shadowOf(a.web).webViewClient.onPageStarted(a.web, MainActivity.HOME_URL, null)
        // Twelve seconds after a page starts, the app checks the server. While it answers, nothing
        // new loads and the last load stays HOME_URL.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        drain(a)
        assertEquals(MainActivity.HOME_URL, loaded(a))
        // With the server stopped, the same check shows the offline page, while currentUrl keeps
        // the page the user was on.
        server!!.stop()
        a.openUrl("https://evrorel.ru/lenti/")
        shadowOf(a.web).webViewClient.onPageStarted(a.web, "https://evrorel.ru/lenti/", null)
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        drain(a)
        assertEquals(offlinePage, loaded(a))
        assertEquals("https://evrorel.ru/lenti/", a.currentUrl)
    }

    @Test fun offlineViewRetryAndBack() {
        val a = launch()
        a.currentUrl = "https://evrorel.ru/lenti/"
        a.offline.visibility = View.VISIBLE
        // Retry reloads currentUrl and hides the offline view.
        a.findViewById<View>(R.id.offlineRetryBtn).performClick()
        assertEquals("https://evrorel.ru/lenti/", loaded(a))
        assertEquals(View.GONE, a.offline.visibility)
        shadowOf(a.web).setCanGoBack(true)
        // Back walks WebView history when it can. In offlineMode it opens the page's list tab
        // through BZ_tab instead.
        a.findViewById<View>(R.id.offlineBackBtn).performClick()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        a.offlineMode = true
        a.findViewById<View>(R.id.offlineBackBtn).performClick()
        assertEquals("BZ_tab('list')", shadowOf(a.web).lastEvaluatedJavascript)
    }
}
