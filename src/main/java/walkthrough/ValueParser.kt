package walkthrough

import com.altatix.walkthrough.eval.Value
import java.math.BigDecimal

/** Parses literal text into a [Value]. */
object ValueParser {
  private val numberPattern = Regex("-?\\d[\\d_]*(\\.\\d+)?([eE][+-]?\\d+)?")

  fun parse(text: String): Value? {
    val s = text.trim()
    if (s.isEmpty()) {
      return null
    }
    if (s.equals("true", ignoreCase = true)) {
      return Value.factory.trueValue()
    }
    if (s.equals("false", ignoreCase = true)) {
      return Value.factory.falseValue()
    }
    // Unlike true and false, these null words match case-sensitively.
    if (s in setOf("null", "None", "nil", "undefined")) {
      return Value.NullValue
    }
    // Underscores separate digits and are dropped, so "1_000" reads as 1000. A number must start
    // with a digit, so ".5" ends up a plain string.
    if (numberPattern.matches(s)) {
      return Value.factory.number(BigDecimal(s.replace("_", "")))
    }
    if (s.length >= 2 && ((s.first() == '"' && s.last() == '"') || (s.first() == '\'' && s.last() == '\''))) {
      return Value.Str(unescape(s.substring(1, s.length - 1)))
    }
    if (s.startsWith("[") && s.endsWith("]")) {
      // Elements are parsed recursively and blank ones are dropped, so "[]" is an empty array.
      return Value.Arr(splitTopLevel(s.substring(1, s.length - 1)).mapNotNull { parse(it) }.toMutableList())
    }
    return Value.Str(s)
  }

  /** Undoes the escapes a quoted literal may carry. */
  private fun unescape(text: String): String = escapePattern.replace(text) {
    when (val c = it.groupValues[1]) { "n" -> "\n"; "t" -> "\t"; else -> c }
  }

  /** One escape, read left to right, so `\\n` is a backslash and an n. */
  private val escapePattern = Regex("""\\([nt"'\\])""")

  /** Splits on commas that are outside brackets and outside strings, so a nested call or a string with a comma stays whole. */
  fun splitTopLevel(text: String): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    var quote: Char? = null
    var escaped = false
    val current = StringBuilder()
    for (ch in text) {
      when {
        quote != null -> {
          current.append(ch)
          // An escaped quote does not end the string.
          if (escaped) {
            escaped = false
          } else if (ch == '\\') {
            escaped = true
          } else if (ch == quote) {
            quote = null
          }
        }
        ch == '"' || ch == '\'' -> {
          quote = ch
          current.append(ch)
        }
        ch in "([{" -> {
          depth++
          current.append(ch)
        }
        ch in ")]}" -> {
          depth--
          current.append(ch)
        }
        // Only a comma at depth 0 ends a part, and that comma is not kept.
        ch == ',' && depth == 0 -> {
          parts.add(current.toString().also { current.clear() })
        }
        else -> current.append(ch)
      }
    }
    if (current.isNotBlank()) {
      parts.add(current.toString())
    }
    // Blank parts are dropped: "a,,b" gives a and b.
    return parts.map { it.trim() }.filter { it.isNotEmpty() }
  }
}
