package walkthrough

import com.altatix.walkthrough.eval.Value

/**
 * Builds an error value: a [Value.Obj] of type [name] carrying a `message` field.
 */
internal fun makeError(name: String, message: String): Value.Obj =
  Value.Obj(name, linkedMapOf("message" to Value.Str(message)))
