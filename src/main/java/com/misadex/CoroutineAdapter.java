/*
 * Extends an execution-context element with two operations, resuming with a value and suspending
 * on a context. Helpers forwards fold and minusKey to the element's default implementations, so
 * implementers can delegate to them.
 */
package com.misadex;

import kotlin.jvm.functions.Function2;

public interface CoroutineAdapter extends ExecutionContext.Element {

    public static abstract class Helpers {
        /**
         * The adapter itself is passed as the element being folded.
         */
        public static Object fold(CoroutineAdapter adapter, Object initial, Function2 operation) {
            return ExecutionContext.Element.Defaults.fold(adapter, initial, operation);
        }

        public static ExecutionContext minusKey(CoroutineAdapter adapter, ExecutionContext context) {
            return ExecutionContext.Element.Defaults.minusKey(adapter, context);
        }
    }

    void resumeWithValue(ExecutionContext context, Object value);

    Object suspendOn(ExecutionContext context);
}
