/*
 * Decides whether to remind the user about an offline cart. Two pieces of shared state steer it:
 * the "notified" flag in the "offline" SharedPreferences, which stops a second reminder once one
 * was posted, and the static MainActivity.resumed. The server ping runs on the IO dispatcher under
 * withContext, so watch is entered once from doWork and possibly again by WatchWorkerContinuation
 * with the ping's Boolean. Both paths meet after the switch, where false asks for a retry and true
 * posts notification 7001 unless the activity is in front.
 */
package ru.evrorel.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.web.OfflineUtils;
import app.web.WatchWorkerContinuation;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Cart reminder: once the network is back and the shop answers, notification 7001 offers to send
 * the offline cart. watch() is a suspending function written out as the compiler does it, with
 * WatchWorkerContinuation as its state holder.
 */
public final class WatchWorker extends CoroutineWorker {

    public WatchWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override // androidx.work.CoroutineWorker
    public final Object doWork(Continuation<? super ListenableWorker.Result> continuation) {
        return watch(continuation);
    }

    public final Object watch(Continuation continuation) {
        WatchWorkerContinuation cont;
        // A holder with the sign bit set is this call resuming; anything else starts a new call.
        if (continuation instanceof WatchWorkerContinuation && (((WatchWorkerContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            cont = (WatchWorkerContinuation) continuation;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new WatchWorkerContinuation(this, continuation);
        }
        // Looked up on every entry, the resume included, because the code after the switch writes
        // the flag in both paths.
        Context c = getApplicationContext();
        SharedPreferences prefs = c.getSharedPreferences("offline", Context.MODE_PRIVATE);
        Object result = cont.result;
        switch (cont.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Nothing to send, or this cart was already announced.
                if (OfflineUtils.getCartItemCount(c) == 0 || prefs.getBoolean("notified", false)) {
                    return ListenableWorker.Result.success();
                }
                // Set before withContext so a resume lands in case 1 with the ping's Boolean
                // instead of pinging again.
                cont.label = 1;
                result = BuildersKt.withContext(Dispatchers.getIO(), (scope, k) -> OfflineUtils.pingServer(4000), cont);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                // The ping finished without suspending, so its Boolean is already in result.
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // The shop does not answer yet: WorkManager runs the work again after its backoff.
        if (!((Boolean) result)) {
            return ListenableWorker.Result.retry();
        }
        // The activity on screen cancels 7001 anyway, so nothing is posted then.
        if (!MainActivity.resumed) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(c);
            manager.createNotificationChannel(new NotificationChannelCompat.Builder("cart", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(c.getString(R.string.cart_channel)).build());
            Intent intent = new Intent(c, MainActivity.class).setAction(MainActivity.ACTION_SEND_CART)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping opens MainActivity with ACTION_SEND_CART. FLAG_UPDATE_CURRENT refreshes an
            // existing PendingIntent with request code 0, and a mutability flag is mandatory from
            // Android 12.
            PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The cart count is read again rather than kept from the first check, since the resume
            // may come later; formatProductCount turns it into the text's placeholder.
            String count = OfflineUtils.formatProductCount(OfflineUtils.getCartItemCount(c));
            Notification notification = new NotificationCompat.Builder(c, "cart")
                    .setSmallIcon(R.drawable.ic_cart_notification)
                    .setContentTitle(c.getString(R.string.cart_notification_title))
                    .setContentText(c.getString(R.string.cart_notification_text, count))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
            manager.notify(7001, notification);
            // Set only after posting; when the activity was in front the flag stays false, so a
            // later run can still post once the activity leaves.
            prefs.edit().putBoolean("notified", true).apply();
        }
        return ListenableWorker.Result.success();
    }
}
