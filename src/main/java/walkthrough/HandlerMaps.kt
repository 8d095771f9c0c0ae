package walkthrough

/** Builds a handler map with a [HandlerBuilder]. */
internal object HandlerMaps {

    /**
     * A name registered twice keeps its last handler.
     */
    fun build(builder: (HandlerBuilder) -> Unit): Map<String, ValueInvoker> {
        // Filled at first use: a registry's own register functions cannot run while its object is
        // still being created.
        return object : AbstractMap<String, ValueInvoker>() {
            val handlers by lazy { HandlerBuilder().apply(builder).handlers }
            override val entries get() = handlers.entries
            override fun get(key: String) = handlers[key]
        }
    }
}

/** [HandlerMaps.build] with the builder as receiver. */
internal fun buildHandlers(builder: HandlerBuilder.() -> Unit): Map<String, ValueInvoker> = HandlerMaps.build(builder)
