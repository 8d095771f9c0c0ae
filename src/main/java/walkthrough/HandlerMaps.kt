package walkthrough

/** Builds a handler map with a [HandlerBuilder]. */
internal object HandlerMaps {

    /**
     * A name registered twice keeps its last handler.
     */
    fun build(builder: HandlerBuilder.() -> Unit): Map<String, ValueInvoker> {
        return HandlerBuilder().apply(builder).handlers
    }
}
