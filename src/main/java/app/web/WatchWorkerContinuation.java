/*
 * Holds WatchWorker.watch's suspended state between suspensions; each resume stores the new result
 * and calls watch again with this same object.
 */
package app.web;

import ru.evrorel.app.WatchWorker;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WatchWorkerContinuation extends ContinuationImpl {
    public Object result;
    public final WatchWorker worker;
    public int label;

    public WatchWorkerContinuation(WatchWorker watchWorker, Continuation continuation) {
        super(continuation);
        this.worker = watchWorker;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a resume while keeping the lower bits that hold the
        // suspension point.
        this.label |= Integer.MIN_VALUE;
        return this.worker.watch(this);
    }
}
