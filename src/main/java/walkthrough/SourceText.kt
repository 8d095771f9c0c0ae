package walkthrough

import com.altatix.ai.ModelJson

/** Prefixes each line with its number, counting from [offset]: `12 | source`. */
internal fun numberLines(text: String, offset: Int): String =
    text.lines()
        .mapIndexed { index, line -> "${offset + index} | $line" }
        .joinToString(separator = "\n")

/** Cuts a model reply down to its JSON text with [ModelJson]. */
internal fun formatForModel(text: String): String = ModelJson.extract(text)
