package walkthrough

import com.altatix.ai.ModelJson

/** Prefixes each line with its number, counting from [offset]: `12 | source`. */
internal fun numberLines(text: String, offset: Int): String =
    text.lines()
        .mapIndexed { index, line -> "${offset + index} | $line" }
        .joinToString(separator = "\n")

/** Encodes the text for the model with [ModelJson]. */
internal fun formatForModel(text: String): String = ModelJson.encode(text)
