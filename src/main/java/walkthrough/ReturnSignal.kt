/*
 * Exception that carries a returned Value; its stack trace and suppression are disabled.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value

class ReturnSignal(val value: Value) : RuntimeException(null, null, false, false)
