package walkthrough

/** A tool call that cannot be served; the agent answers the model with [message] as the tool's result. */
class ToolException(message: String) : Exception(message)
