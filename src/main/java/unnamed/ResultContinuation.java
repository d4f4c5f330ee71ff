/*
 * Continuation that CoroutineOwner.run uses for its state. Resuming stores the result, sets the
 * sign bit of label, and calls run again with this object.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class ResultContinuation extends SuspendContinuation {
    public Object result;
    public int label;
    public final CoroutineOwner owner;

    public ResultContinuation(CoroutineOwner coroutineOwner, Continuation continuation) {
        super(continuation);
        this.owner = coroutineOwner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.run(null, this);
    }
}
