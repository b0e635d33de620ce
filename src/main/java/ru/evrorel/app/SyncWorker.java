/*
 * Runs CatalogSyncJob.doWork() on the IO dispatcher for WorkManager and hands back whatever it
 * returns as the worker's result. doWork forwards to sync. On its first entry, sync builds a fresh
 * SyncWorkerContinuation, sets its label to 1 and calls withContext. When the job suspends, the
 * holder later re-enters sync with the resume bit set, and case 1 returns the job's value or
 * rethrows its failure.
 */
package ru.evrorel.app;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.web.CatalogSyncJob;
import app.web.SyncWorkerContinuation;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Catalog sync: runs CatalogSyncJob on the IO dispatcher. sync() is a suspending function written
 * out as the compiler does it, with SyncWorkerContinuation as its state holder.
 */
public final class SyncWorker extends CoroutineWorker {

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override // androidx.work.CoroutineWorker
    public final Object doWork(Continuation<? super ListenableWorker.Result> continuation) {
        return sync(continuation);
    }

    public final Object sync(Continuation continuation) {
        SyncWorkerContinuation cont;
        // A holder with the sign bit set is this call resuming; anything else starts a new call.
        if (continuation instanceof SyncWorkerContinuation && (((SyncWorkerContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            cont = (SyncWorkerContinuation) continuation;
            // Clearing the bit leaves the plain label for the switch, e.g. 0x80000001 becomes 1.
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new SyncWorkerContinuation(this, continuation);
        }
        Object result = cont.result;
        switch (cont.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Set before withContext so a later resume lands in case 1 instead of starting the
                // job again.
                cont.label = 1;
                result = BuildersKt.withContext(Dispatchers.getIO(), (scope, c) -> new CatalogSyncJob(this).doWork(), cont);
                // The job's result, or COROUTINE_SUSPENDED: then the holder calls sync() again with it.
                return result;
            case 1:
                ResultKt.throwOnFailure(result);
                return result;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
