package walkthrough

/** Makes agents: a name for the model client's action, and the prompt, tools and budget [configure] sets. */
object AgentFactory {
    fun create(name: String, client: ModelClient, configure: (PromptBuilder) -> Unit): Agent {
        val builder = PromptBuilder().also(configure)
        return Agent(name, client, builder.text.toString(), builder.tools.toList(), builder.budget)
    }
}
