/*
 * Contract mapping a named call, its receiver, arguments and line to a CallResult.
 */
package walkthrough;

import com.altatix.walkthrough.eval.CallResult;
import com.altatix.walkthrough.eval.Value;

import java.util.List;

public interface CallHandler {

    public CallResult call(int line, String name, Value receiver, List<? extends Value> arguments);
}
