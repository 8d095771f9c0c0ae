package walkthrough

import com.altatix.ai.session.SessionBudget

/** Collects what an agent is made of: its system text, its tools and its budget. */
class PromptBuilder {
    internal val text = StringBuilder()
    internal val tools = mutableListOf<Tool>()
    internal var budget = SessionBudget(60, 12, 900_000L)

    fun appendText(value: String) {
        if (text.isNotEmpty()) text.append("\n\n")
        text.append(value)
    }

    fun addTools(more: List<Tool>) {
        tools += more
    }

    fun setBudget(value: SessionBudget) {
        budget = value
    }
}
