/*
 * Handles downloads started from the WebView by queuing them with the system DownloadManager,
 * which saves them to the public Downloads folder and notifies the user on completion. The
 * WebView's cookies and user agent are copied onto the request so the server sees the same session
 * as the page. If building or queuing the request throws, the URL goes to the activity's
 * openExternal instead.
 */
package app.web

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import ru.evrorel.app.MainActivity
import ru.evrorel.app.R

class DownloadListenerImpl(private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {
        try {
            // The name comes from Content-Disposition when it is present, otherwise from the URL
            // and MIME type.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // If the download can't be queued, hand the URL to the activity instead
            activity.openExternal(Uri.parse(url))
        }
    }
}
