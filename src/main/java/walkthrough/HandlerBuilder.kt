package walkthrough

import com.altatix.walkthrough.eval.Value

class HandlerBuilder {
    internal val handlers = HashMap<String, ValueInvoker>()

    /** Register [handler] for every name in [names]; one closure instance, several entries. */
    fun reg(vararg names: String, handler: CallContext.() -> Value?) {
        // One invoker is shared by all the names, and re-registering a name replaces its handler.
        val invoker = ValueInvoker { handler(it) }
        for (name in names) {
            handlers[name] = invoker
        }
    }

    /** [reg] with the context as the handler's parameter. */
    fun register(vararg names: String, handler: (CallContext) -> Value?) = reg(*names, handler = handler)

    fun on(names: Array<String>, handler: (CallContext) -> Value?) = reg(*names, handler = handler)
}
