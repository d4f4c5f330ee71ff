/*
 * A suspend function as a state machine: run suspends once, keeping its continuation in
 * suspended, and returns the value it is resumed with. A ResultContinuation whose label has the
 * sign bit set is a resumption; anything else starts a new call.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public class CoroutineOwner {
    public ResultContinuation suspended;

    public Object run(Object arg, Continuation continuation) {
        ResultContinuation state;
        if (continuation instanceof ResultContinuation && (((ResultContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            state = (ResultContinuation) continuation;
            state.label -= Integer.MIN_VALUE;
        } else {
            state = new ResultContinuation(this, continuation);
        }
        if (state.label == 0) {
            state.label = 1;
            suspended = state;
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        if (state.label == 1) {
            suspended = null;
            return state.result;
        }
        throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
    }
}
