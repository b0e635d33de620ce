/*
 * Drives a launched MainActivity through its screen controls and WebView callbacks, and checks the
 * outcome mostly by the last URL the WebView was asked to load. Robolectric shadows stand in for
 * the user: they reach the WebView's chrome client and download listener, the latest dialog,
 * started activities and activity results, DownloadManager requests and toasts. Host supplies the
 * network, WorkManager and looper setup each test starts from.
 */
package ru.evrorel.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : Host() {
    /**
     * The category menu is the latest dialog shown; the cast fails if some other dialog came after
     * it.
     */
    private fun sheet() = ShadowDialog.getLatestDialog() as BottomSheetDialog

    @Test fun bottomNavigationOpensTabsAndFollowsUrl() {
        val a = launch()
        a.nav.selectedItemId = R.id.nav_account
        assertEquals("https://evrorel.ru/index.php?route=account/account", loaded(a))
        a.nav.selectedItemId = R.id.nav_cart
        assertEquals("https://evrorel.ru/index.php?route=checkout/simplecheckout", loaded(a))
        a.nav.selectedItemId = R.id.nav_catalog
        assertTrue(sheet().isShowing)
        sheet().dismiss()
        // Selecting the catalog tab again after dismissing shows the sheet again rather than doing
        // nothing.
        a.nav.selectedItemId = R.id.nav_catalog
        assertTrue(sheet().isShowing)
        a.nav.selectedItemId = R.id.nav_home
        assertEquals(MainActivity.HOME_URL, loaded(a))
        a.offlineMode = true
        a.nav.selectedItemId = R.id.nav_cart
        // In offline mode the cart tab opens the bundled offline page at its #cart fragment
        // instead of the shop's checkout.
        assertEquals("https://appassets.androidplatform.net/assets/offline/index.html#cart", loaded(a))
        MainActivity.selectNavItemFor(a, "https://evrorel.ru/molniya/")
        assertEquals(R.id.nav_catalog, a.nav.selectedItemId)
        // selectNavItemFor only moves the selection to the tab for the URL; nothing is loaded.
        assertEquals("https://appassets.androidplatform.net/assets/offline/index.html#cart", loaded(a))
    }

    @Test fun categoryTapDismissesSheetAndOpensCategory() {
        val a = launch()
        a.showCategoryMenu()
        sheet().findViewById<LinearLayout>(R.id.categoryList)!!.getChildAt(1).performClick()
        assertFalse(sheet().isShowing)
        assertEquals("https://shop.example/lenti/", loaded(a))
    }

    @Test fun searchOpensEncodedQueryAndIgnoresBlank() {
        val a = launch()
        a.showCategoryMenu()
        val input = sheet().findViewById<EditText>(R.id.searchInput)!!
        input.setText("   ")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(MainActivity.HOME_URL, loaded(a))
        assertTrue(sheet().isShowing)
        input.setText("нитки")
        // Enter arriving as IME_NULL with a key event triggers the search as well as the search
        // action.
        shadowOf(input).onEditorActionListener.onEditorAction(input, EditorInfo.IME_NULL, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("https://shop.example/search?q=%D0%BD%D0%B8%D1%82%D0%BA%D0%B8", loaded(a))
        input.setText(" лента & стропа ")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The query is trimmed and UTF-8 percent-encoded, with spaces as %20 rather than + and &
        // as %26, so it cannot split the query string.
        assertEquals("https://shop.example/search?q=%D0%BB%D0%B5%D0%BD%D1%82%D0%B0%20%26%20%D1%81%D1%82%D1%80%D0%BE%D0%BF%D0%B0", loaded(a))
        assertFalse(sheet().isShowing)
    }

    @Test fun progressAndPullToRefresh() {
        val a = launch()
        val chrome = shadowOf(a.web).webChromeClient
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read by reflection; a renamed field breaks this test.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(a.swipe) as SwipeRefreshLayout.OnRefreshListener
        a.progressIndicator.visibility = View.VISIBLE
        chrome.onProgressChanged(a.web, 40)
        assertEquals(40, a.progressIndicator.progress)
        a.currentUrl = "https://evrorel.ru/lenti/"
        a.swipe.isRefreshing = true
        // While the progress bar is still showing, a refresh stops the spinner and does not load
        // currentUrl; the last load stays HOME_URL.
        refresh.onRefresh()
        assertFalse(a.swipe.isRefreshing)
        assertEquals(MainActivity.HOME_URL, loaded(a))
        chrome.onProgressChanged(a.web, 100)
        assertEquals(View.GONE, a.progressIndicator.visibility)
        // Once progress 100 has hidden the bar, the same refresh loads currentUrl.
        refresh.onRefresh()
        assertEquals("https://evrorel.ru/lenti/", loaded(a))
    }

    @Test fun fileUploadDeliversChosenFiles() {
        val a = launch()
        val chrome = shadowOf(a.web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("", "image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val got = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { got.add(it?.toList()) }
        chrome.onShowFileChooser(a.web, callback, params)
        // A second chooser request while the first is open answers the first callback with null,
        // so got starts with null.
        chrome.onShowFileChooser(a.web, callback, params)
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        assertEquals("image/*", chooser.intent.type)
        val one = Uri.parse("content://files/1"); val two = Uri.parse("content://files/2")
        // Several picks come back as ClipData items, and all of them are passed on in order.
        val result = Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, result)
        assertEquals(listOf(null, listOf(one, two)), got)
        assertNull(a.uploadCallback)
    }

    @Test fun downloadIsQueuedWithCookiesAndUserAgent() {
        val a = launch()
        android.webkit.CookieManager.getInstance().setCookie("https://evrorel.ru/", "sid=42")
        shadowOf(a.web).downloadListener.onDownloadStart("https://evrorel.ru/price.pdf", "UA/1", "attachment; filename=price.pdf", "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(android.app.DownloadManager::class.java))
        val headers = shadowOf(dm.getRequest(0)).requestHeaders.map { it.first + "=" + it.second }
        // The cookie stored for the URL and the user agent from onDownloadStart are both sent with
        // the DownloadManager request.
        assertEquals(listOf("Cookie=sid=42", "User-Agent=UA/1"), headers)
        assertEquals(a.getString(R.string.download_started), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        shadowOf(a.web).downloadListener.onDownloadStart("ftp://evrorel.ru/price.pdf", "UA/1", "", "application/pdf", 10)
        // A URL with another scheme, here ftp, is handed to an activity as its data.
        assertEquals(Uri.parse("ftp://evrorel.ru/price.pdf"), shadowOf(app).nextStartedActivity.data)
    }

    @Test fun backGoesThroughHistoryThenFinishes() {
        val a = launch()
        shadowOf(a.web).setCanGoBack(true)
        a.offline.visibility = View.VISIBLE
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, a.offline.visibility)
        a.onBackPressedDispatcher.onBackPressed()
        // Two goBack calls after two presses: the first press hid the offline view and also went
        // back.
        assertEquals(2, shadowOf(a.web).goBackInvocations)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        // With no history left, back finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test fun reloadAndCallButtons() {
        val a = launch()
        a.web.loadUrl("https://evrorel.ru/lenti/")
        a.findViewById<View>(R.id.reloadBtn).performClick()
        // Online, the button reloads the page the WebView is on, so the last load is still the
        // lenti page.
        assertEquals("https://evrorel.ru/lenti/", loaded(a))
        a.currentUrl = "https://evrorel.ru/nitki/"
        a.offlineMode = true
        a.findViewById<View>(R.id.reloadBtn).performClick()
        // In offline mode it loads currentUrl instead, here the nitki page.
        assertEquals("https://evrorel.ru/nitki/", loaded(a))
        a.findViewById<View>(R.id.callBtn).performClick()
        assertEquals(Uri.parse("tel:+15555550100"), shadowOf(app).nextStartedActivity.data)
    }

    @Test fun keyboardHidesNavigationAndPadsContent() {
        val a = launch()
        val content = a.findViewById<View>(android.R.id.content)
        fun insets(ime: Boolean) = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, if (ime) 300 else 0))
            .setVisible(WindowInsetsCompat.Type.ime(), ime).build()
        ViewCompat.dispatchApplyWindowInsets(content, insets(true))
        assertEquals(View.GONE, a.nav.visibility)
        // With the keyboard up, the navigation is hidden and the content is padded by the
        // keyboard's 300 instead of the 48 bar inset; the status bar's 24 stays on top.
        assertEquals(listOf(24, 300, 0), listOf(content.paddingTop, content.paddingBottom, a.nav.paddingBottom))
        ViewCompat.dispatchApplyWindowInsets(content, insets(false))
        assertEquals(View.VISIBLE, a.nav.visibility)
        // With the keyboard down, the 48 bar inset moves to the navigation's bottom padding and
        // the content's bottom goes back to 0.
        assertEquals(listOf(24, 0, 48), listOf(content.paddingTop, content.paddingBottom, a.nav.paddingBottom))
    }

    @Test fun newIntentOpensShopLinksOnly() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.evrorel.ru/lenti/")))
        assertEquals("https://m.evrorel.ru/lenti/", loaded(a))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")))
        // Unlike a first launch, a foreign link on a new intent changes nothing instead of opening
        // HOME_URL; m.evrorel.ru is accepted as a shop link.
        assertEquals("https://m.evrorel.ru/lenti/", loaded(a))
        a.getSharedPreferences("offline", 0).edit().putString("cart", "{\"5\":1}").apply()
        controller.newIntent(Intent(MainActivity.ACTION_SEND_CART))
        // The cart {"5":1} is sent as add=5:1.
        assertEquals("https://evrorel.ru/app/cart?add=5:1", loaded(a))
    }

    @Test fun webViewStateSurvivesRecreation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get().web).pushEntryToHistory("https://evrorel.ru/lenti/")
        controller.recreate()
        // The restored history, not a fresh start page.
        assertEquals("https://evrorel.ru/lenti/", loaded(controller.get()))
    }
}
