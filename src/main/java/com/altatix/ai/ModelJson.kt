package com.altatix.ai

/** Turns a model reply into plain JSON text. */
object ModelJson {
    /** Drops code fences and any text around the outermost JSON object or array. */
    fun extract(text: String): String {
        val start = text.indexOfFirst { it == '{' || it == '[' }
        if (start < 0) return text.trim()
        val end = text.lastIndexOf(if (text[start] == '{') '}' else ']')
        return if (end > start) text.substring(start, end + 1) else text.substring(start).trim()
    }
}
