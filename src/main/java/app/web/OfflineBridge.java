/*
 * JavaScript-facing bridge for the offline page. Each method does nothing, or returns an empty
 * default, unless the activity's offlineMode is on. catalog returns a saved catalog.json file,
 * getCart returns the cart string from the offline shared preferences, and status reports the
 * stored connection state. Bridge methods run on a WebView background thread, so call and send
 * post ActivityAction modes 3 and 4 to the main handler. setCart passes the cart to
 * OfflineUtils.saveCart and may trigger a one-time notification permission request.
 */
package app.web;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import androidx.core.content.ContextCompat;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import ru.evrorel.app.MainActivity;

public final class OfflineBridge {

    public final MainActivity activity;

    public OfflineBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void call() {
        if (this.activity.offlineMode) {
            MainActivity mainActivity = this.activity;
            mainActivity.mainHandler.post(new ActivityAction(mainActivity, 3));
        }
    }

    @JavascriptInterface
    public final String catalog() throws IOException {
        if (!this.activity.offlineMode) {
            return "";
        }
        Context context = this.activity;
        Intrinsics.checkNotNullParameter(context, "c");
        // mkdirs only makes sure the folder exists. A missing file still yields an empty string
        // below.
        File dir = new File(context.getFilesDir(), "offline");
        dir.mkdirs();
        File file = new File(dir, "catalog.json");
        // Returns an empty string when no catalog file is stored, the same as outside offline
        // mode.
        if (!file.isFile()) {
            return "";
        }
        Charset charset = Charsets.UTF_8;
        Intrinsics.checkNotNullParameter(charset, "charset");
        // Reads the whole file in 8192-char chunks. The reader goes to closeFinally with the error on
        // failure and with null on success.
        Reader reader = new InputStreamReader(new FileInputStream(file), charset);
        String text;
        try {
            StringWriter writer = new StringWriter();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                writer.write(buffer, 0, read);
            }
            text = writer.toString();
            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(reader, e);
            }
        }
        CloseableKt.closeFinally(reader, null);
        return text;
    }

    @JavascriptInterface
    public final String getCart() {
        if (!this.activity.offlineMode) {
            return "{}";
        }
        Context context = this.activity;
        Intrinsics.checkNotNullParameter(context, "c");
        // A missing key and a null result both come back as "{}".
        String cart = context.getSharedPreferences("offline", Context.MODE_PRIVATE).getString("cart", "{}");
        return cart == null ? "{}" : cart;
    }

    @JavascriptInterface
    public final void send() {
        if (this.activity.offlineMode) {
            MainActivity mainActivity = this.activity;
            mainActivity.mainHandler.post(new ActivityAction(mainActivity, 4));
        }
    }

    @JavascriptInterface
    public final void setCart(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        if (!this.activity.offlineMode) {
            return;
        }
        OfflineUtils.saveCart(this.activity, json);
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("offline", Context.MODE_PRIVATE);
        // The notification permission is requested only on API 33 (TIRAMISU) and above, where it
        // is a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context c = this.activity;
            Intrinsics.checkNotNullParameter(c, "c");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The asked flag makes this a one-time prompt that fires on the first cart update
                // with at least one item. The flag is set before the request is posted, so later
                // cart updates never prompt again, even if the user declines.
                boolean asked = sharedPreferences.getBoolean("asked", false);
                if (!asked && OfflineUtils.getCartItemCount(this.activity) > 0) {
                    sharedPreferences.edit().putBoolean("asked", true).apply();
                    MainActivity mainActivity = this.activity;
                    mainActivity.mainHandler.post(new ActivityAction(mainActivity, 2));
                }
            }
        }
    }

    @JavascriptInterface
    public final String status() {
        // Empty outside offline mode. Otherwise it is the stored connectionState, which
        // ActivityTask mode 1 updates.
        return this.activity.offlineMode ? this.activity.connectionState : "";
    }
}
