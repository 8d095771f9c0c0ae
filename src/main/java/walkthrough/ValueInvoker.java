/*
 * Single-method contract that produces a Value from a CallContext.
 */
package walkthrough;

import com.altatix.walkthrough.eval.Value;

public interface ValueInvoker {
    Value call(CallContext ctx);
}
