/*
 * Routes WebView chrome events to MainActivity. Requests for new windows get a fresh WebView with
 * its own MainWebViewClient. Load progress drives the activity's progress indicator. File chooser
 * requests store the WebView's callback on the activity and start its fileChooserLauncher with a
 * single MIME type, so the activity is expected to answer that stored callback.
 */
package app.web

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import ru.evrorel.app.MainActivity

class WebViewChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // Hand a new WebView to the transport for the requested window
        val popup = WebView(activity)
        popup.webViewClient = MainWebViewClient(activity, 1)
        (resultMsg.obj as WebView.WebViewTransport).setWebView(popup)
        resultMsg.sendToTarget()
        // Returning true tells WebView that the new window was supplied through the transport.
        return true
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        activity.progressIndicator.setProgressCompat(newProgress, true)
        if (newProgress >= 100) {
            // The indicator is hidden once loading reaches 100; this method never makes it visible
            // again.
            activity.progressIndicator.visibility = android.view.View.GONE
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // A still-pending earlier request is answered with null first, so it finishes as cancelled
        // before being replaced.
        activity.uploadCallback?.onReceiveValue(null)
        activity.uploadCallback = callback

        val acceptTypes = params.acceptTypes
        var mimeType = acceptTypes?.find { it.isNotBlank() } ?: "*/*"
        if (mimeType.startsWith(".")) mimeType = "*/*"

        return try {
            activity.fileChooserLauncher.launch(mimeType)
            true
        } catch (_: ActivityNotFoundException) {
            // With no app to pick files, the stored callback is dropped and false tells WebView
            // that no chooser was shown.
            activity.uploadCallback = null
            false
        }
    }
}
