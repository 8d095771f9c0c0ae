package walkthrough

import com.altatix.walkthrough.eval.Value

/** Wraps a value in a single-field Some/Ok object and unwraps it again. */
internal object OptionWrapper {
    /**
     * The payload sits under field "0", which is where unwrap reads it.
     */
    fun wrap(type: String, inner: Value): Value.Obj = Value.Obj(type, linkedMapOf("0" to inner))

    /**
     * Returns null for types other than Some or Ok, or when field "0" is absent. Non-object
     * receivers throw.
     */
    fun unwrap(c: CallContext): Value? {
        val obj = c.objReceiver
        if (obj.type != "Some" && obj.type != "Ok") {
            return null
        }

        return obj.fields["0"]
    }
}
