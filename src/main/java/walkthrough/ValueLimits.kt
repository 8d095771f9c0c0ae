package walkthrough

/** Caps on text handed to the model. */
object ValueLimits {
    /** [text] when it fits in [max] characters; otherwise its first [max] characters and a note ending in [hint]. */
    fun truncate(text: String, max: Int, hint: String): String =
        if (text.length <= max) text else text.take(max) + "… (cut at $max characters. $hint)"
}
