/*
 * Asynchronous service contract for walkthroughs: loading a target's structure, running a
 * walkthrough that streams events, evaluating walks, listing and tracing values, and producing
 * activity and sequence diagrams. Every method follows the Kotlin suspending-function convention,
 * with a Continuation as the last parameter and an Object return.
 */
package walkthrough;

import com.altatix.client.request.WalkEvalRequest;
import com.altatix.client.request.WalkthroughRequest;
import com.altatix.client.response.ActivityDiagram;
import com.altatix.client.response.FlowEntry;
import com.altatix.client.response.NamedValue;
import com.altatix.client.response.SequenceDiagram;
import com.altatix.client.response.ValueJourney;
import com.altatix.client.response.WalkEvaluation;
import com.altatix.client.response.WalkEvent;
import com.altatix.client.response.WalkStructureResponse;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface WalkthroughService {

    /**
     * The Object return is either the result itself or Kotlin's suspension marker, in which case
     * the result arrives later through the continuation.
     */
    public Object loadStructure(String target, Continuation<? super WalkStructureResponse> continuation);

    /**
     * The final result type is Unit, so walkthrough output reaches callers only as WalkEvent
     * values passed to onEvent, while cancelled is a callback an implementation can query.
     */
    public Object runWalkthrough(WalkthroughRequest walkthroughRequest, Function0<Boolean> cancelled, Function1<? super WalkEvent, Unit> onEvent, Continuation<? super Unit> continuation);

    public Object evaluateWalk(WalkEvalRequest walkEvalRequest, Continuation<? super WalkEvaluation> continuation);

    public Object listValues(String target, Continuation<? super List<NamedValue>> continuation);

    public Object traceValue(String target, String valueName, Continuation<? super ValueJourney> continuation);

    public Object getActivityDiagram(String target, Continuation<? super ActivityDiagram> continuation);

    public Object getSequenceDiagram(String target, int depth, Continuation<? super SequenceDiagram> continuation);

    public Object listFlows(Continuation<? super List<FlowEntry>> continuation);

    public Object buildSequenceDiagram(String target, String question, boolean force, Continuation<? super SequenceDiagram> continuation);
}
