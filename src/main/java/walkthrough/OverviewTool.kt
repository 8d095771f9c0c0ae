/*
 * Exposes an agent tool through which the model sends a summary, an overview and a list of stages,
 * each with a title, a summary and a starting line. The schema built here tells the model what
 * shape to send. execute reads that shape with Jackson into the private argument classes, turns
 * each stage into a WalkPhase and passes all three to the shared ExplainDraft. Whatever the draft
 * returns is wrapped as the ToolResult. The description asks for one call before explain_lines,
 * but nothing in this class enforces that order.
 */
package walkthrough

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json
import com.altatix.client.response.WalkPhase
import com.altatix.walkthrough.trace.ExplainDraft
import com.fasterxml.jackson.annotation.JsonProperty
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * Writes the picture a colleague would give before reading the code with you: what the function is
 * for and how it goes about it, split into stages.
 */
class OverviewTool(private val draft: ExplainDraft) : Tool {
  override val name = "write_overview"
  override val title = "Writing the overview"

  override val description =
    "Write what a colleague would say before reading the code with you. Call once, before explain_lines."
  override val effect = ToolEffect.ACT
  override val schema: JsonObjectSchema =
    JsonObjectSchema.builder()
      .addStringProperty(
        "summary",
        "One plain sentence on what the function is for, not how it works.",
      )
      .addStringProperty(
        "overview",
        "Two to four sentences: when and by whom it is called, what goes in and comes out, how it goes about it, and what the project's own types and words in it mean.",
      )
      .addProperty(
        "phases",
        JsonArraySchema.builder()
          .description("Its logic as two to five stages, in source order.")
          .items(
            JsonObjectSchema.builder()
              .addStringProperty("title", "Three to five words: \"Check the cart\".")
              .addStringProperty(
                "summary",
                "One sentence: what the stage achieves and why it comes there.",
              )
              .addIntegerProperty("first_line", "The source line the stage starts at.")
              .required("title", "summary", "first_line")
              .build(),
          )
          .build(),
      )
      .required("summary", "overview", "phases")
      .build()

  override suspend fun execute(call: ToolCall): ToolResult {
    // The model's arguments are raw JSON text, so the keys are mapped by name onto OverviewArgs
    // and Phase.
    val args = Json.mapper.readValue(call.arguments, OverviewArgs::class.java)
    // Stages are converted in the order the model listed them; the source order the schema asks
    // for is not checked or re-sorted here.
    return ToolResult.of(
      draft.writeOverview(
        args.summary,
        args.overview,
        args.phases.map { WalkPhase(it.title, it.summary, it.firstLine) },
      ),
    )
  }

  /**
   * Every parameter has a default, which gives the class a no-argument constructor; a key missing
   * from the arguments keeps its empty default.
   */
  private class OverviewArgs(val summary: String = "", val overview: String = "", val phases: List<Phase> = emptyList())

  /**
   * A stage sent without first_line keeps zero as its starting line.
   */
  private class Phase(val title: String = "", val summary: String = "", @JsonProperty("first_line") val firstLine: Int = 0)
}
