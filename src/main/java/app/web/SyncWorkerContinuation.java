/*
 * Holds SyncWorker.sync's suspended state between suspensions; each resume stores the new result
 * and calls sync again with this same object.
 */
package app.web;

import ru.evrorel.app.SyncWorker;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SyncWorkerContinuation extends ContinuationImpl {
    public Object result;
    public final SyncWorker worker;
    public int label;

    public SyncWorkerContinuation(SyncWorker syncWorker, Continuation continuation) {
        super(continuation);
        this.worker = syncWorker;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resume while keeping the lower bits that hold the
        // suspension point.
        this.label |= Integer.MIN_VALUE;
        return this.worker.sync(this);
    }
}
