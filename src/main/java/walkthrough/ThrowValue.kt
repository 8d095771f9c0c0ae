package walkthrough

import com.altatix.walkthrough.eval.Value

/** A value carried out by a throw, together with the line it belongs to. */
class ThrowValue(val value: Value, val line: Int) : RuntimeException(null, null, false, false)
