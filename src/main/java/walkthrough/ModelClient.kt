package walkthrough

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.openai.OpenAiChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The one way to the AI provider: a [ChatModel] for the model and, when one is set, another for the
 * light model that the "inputs" action uses. No chat model means no provider is set up.
 */
class ModelClient(
    private val chatModel: ChatModel?,
    private val model: String,
    private val lightModel: String? = null,
    private val lightChatModel: ChatModel? = null,
) {
    /** The provider as the callers see it. */
    data class Config(val model: String, val lightModel: String?, val available: Boolean)

    fun config() = Config(model, lightModel, chatModel != null)

    /** Sends [request] for [action]; the reply's text goes to [onPartial] once it is complete. */
    suspend fun chat(action: String, request: ChatRequest, onPartial: (String) -> Unit = {}): ChatResponse {
        val target = (if (action == "inputs") lightChatModel else null) ?: chatModel
            ?: throw WalkthroughException("AI_NOT_CONFIGURED", "Pick an AI provider in Settings to use AI.")
        val response = runInterruptible(Dispatchers.IO) { target.chat(request) }
        response.aiMessage()?.text()?.let(onPartial)
        return response
    }

    companion object {
        /**
         * Builds the client from WALKTHROUGH_MODEL_URL (an OpenAI-compatible base URL; unset means no
         * provider), WALKTHROUGH_MODEL, WALKTHROUGH_LIGHT_MODEL and WALKTHROUGH_API_KEY.
         */
        fun fromSettings(env: Map<String, String> = System.getenv()): ModelClient {
            val model = env["WALKTHROUGH_MODEL"]?.takeIf { it.isNotBlank() } ?: "gpt-4o"
            val light = env["WALKTHROUGH_LIGHT_MODEL"]?.takeIf { it.isNotBlank() }
            val url = env["WALKTHROUGH_MODEL_URL"]?.takeIf { it.isNotBlank() } ?: return ModelClient(null, model, light)
            val key = env["WALKTHROUGH_API_KEY"]?.takeIf { it.isNotBlank() } ?: "none"
            fun build(name: String): ChatModel = OpenAiChatModel.builder().baseUrl(url).apiKey(key).modelName(name).build()
            return ModelClient(build(model), model, light, light?.let(::build))
        }
    }
}
