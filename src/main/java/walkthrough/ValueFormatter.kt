/*
 * Turns evaluator Values into display text. The top-level format builds a one-line rendering for
 * each Value variant, recurses into arrays and objects at narrower widths, and clips the result to
 * a width with an ellipsis. valueText and formatValue fix that width, and formatValue returns
 * strings without quotes. ValueFormatter wraps these functions and adds printf-style and
 * brace-template substitution, both consuming values left to right, plus a compact JSON-like dump.
 */
package walkthrough

import com.altatix.walkthrough.eval.Value
import java.math.RoundingMode

/** A value in at most [width] characters; longer text is cut and ends in an ellipsis. */
fun format(value: Value, width: Int = 80): String {
  // A whole number drops its scale, so 5.00 shows as 5; any other number loses trailing zeros, so
  // 2.500 shows as 2.5.
  val s = when (value) {
    Value.NullValue -> "null"
    Value.NothingValue -> "nothing"
    is Value.Num -> if (value.integral) value.v.toBigInteger().toString() else value.v.stripTrailingZeros().toPlainString()
    is Value.Str -> "\"" + value.s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
    is Value.Bool -> value.b.toString()
    is Value.Arr -> value.items.take(8).joinToString(", ", "[", if (value.items.size > 8) ", …]" else "]") {
      // Arrays show at most 8 items, each clipped to 24 characters, so a 10-item array ends in ",
      // …]".
      format(it, 24)
    }
    is Value.Obj -> buildString {
      // An object with no type and no fields prints {}, one with a type but no fields prints only
      // the type, and otherwise at most 4 fields follow, each value clipped to 20 characters.
      append(value.type ?: "")
      if (value.fields.isEmpty()) {
        if (value.type == null) {
          append("{}")
        }
      } else {
        append(
          value.fields.entries.take(4).joinToString(", ", "{", if (value.fields.size > 4) ", …}" else "}") {
            "${it.key}=${format(it.value, 20)}"
          },
        )
      }
    }
    is Value.Unknown -> "?"
    is Value.Bundle -> value.label.replace(Regex("\\s+"), " ")
  }
  // With width 80, a 100-character rendering keeps 79 characters plus the ellipsis, so the result
  // is exactly 80 long.
  return if (s.length > width) s.take(width - 1) + "…" else s
}

/** A value as a step or a message shows it. */
fun valueText(value: Value): String = format(value, 200)

/** A value as text: a string is shown as it is, anything else as [format] shows it. */
fun formatValue(value: Value): String = (value as? Value.Str)?.s ?: format(value, 10000)

/** [format] and [formatValue] beside the printf and template forms. */
internal object ValueFormatter {

    fun format(value: Value, width: Int = 80): String = walkthrough.format(value, width)

    fun formatValue(value: Value): String = walkthrough.formatValue(value)

    // Replaces each directive with the next value; %% uses no value, and a directive left without
    // a value stays as written. Flags and width are matched but ignored. For example, "%s is %.2f"
    // with the string pi and 3.14159 gives "pi is 3.14".
    fun formatPrintf(template: String, values: List<Value>): String {
        // The index is shared across all matches and advances only once a value is consumed.
        var ix = 0
        return printfPattern.replace(template) { m ->
            val spec = m.groupValues[4]
            if (spec == "%") return@replace "%"
            val v = values.getOrNull(ix++) ?: return@replace m.value
            when (spec) {
                "s", "v", "w" -> {
                    val resolved = v as? Value.Obj
                        ?: return@replace ValueFormatter.formatValue(v)
                    // Objects print their `message` field when they have one.
                    val msg = resolved.fields["message"]
                    // An object with a message field prints that field; one without it prints as
                    // formatValue shows it.
                    msg?.let { ValueFormatter.formatValue(it) } ?: ValueFormatter.formatValue(v)
                }
                "f" -> {
                    // Precision defaults to 6, and HALF_UP rounds 2.345 at %.2f to 2.35; a
                    // non-number ignores the precision.
                    val p = m.groupValues[3].toIntOrNull() ?: 6
                    (v as? Value.Num)?.v?.setScale(p, RoundingMode.HALF_UP)?.toPlainString()
                        ?: ValueFormatter.formatValue(v)
                }
                "q" -> {
                    "\"" + ValueFormatter.formatValue(v) + "\""
                }
                "x" -> {
                    (v as? Value.Num)?.v?.toBigInteger()?.toString(16) ?: ValueFormatter.formatValue(v)
                }
                else -> {
                    // d, t, X, c, e and g land here, so %d on 3.7 prints 3.7.
                    ValueFormatter.formatValue(v)
                }
            }
        }
    }

    // A named placeholder asks transform first and takes the next positional value only when that
    // yields null. For example, "{a:.1} and {}" with a mapped to 2.25 and values [x] gives "2.3
    // and x".
    fun formatTemplate(
        template: String,
        values: List<Value>,
        transform: (String) -> Value?,
    ): String {
        var ix = 0
        // Doubled braces become control characters so the pattern cannot read them as
        // placeholders; they are restored as single braces after substitution.
        val protectedTemplate = template.replace("{{", "\u0000").replace("}}", "\u0001")
        val result = templatePattern.replace(protectedTemplate) { m ->
            val placeholder = m.groupValues[1]
            // Named placeholders fall back to the next positional value when unresolved.
            val v: Value = (if (placeholder.isNotEmpty()) transform(placeholder) else null)
                ?: values.getOrNull(ix++) ?: return@replace m.value
            val spec = m.groupValues[2]
            when {
                // A spec of . followed by N rounds a number to N places, and a bare . rounds to 0;
                // a non-number ignores the spec.
                spec.startsWith(".") && v is Value.Num -> {
                    val p = spec.drop(1).toIntOrNull() ?: 0
                    v.v.setScale(p, RoundingMode.HALF_UP).toPlainString()
                }
                // The ? spec shows the value as format renders it, with strings quoted, in up to
                // 200 characters.
                spec == "?" -> ValueFormatter.format(v, width = 200)
                else -> ValueFormatter.formatValue(v)
            }
        }
        return result.replace("\u0000", "{").replace("\u0001", "}")
    }

    /**
     * Compact JSON-like dump of a value.
     */
    fun toJson(v: Value): String = when (v) {
        is Value.Str -> "\"" + v.s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        is Value.Arr -> v.items.joinToString(",", "[", "]") { toJson(it) }
        is Value.Obj -> v.fields.entries.joinToString(",", "{", "}") {
            "\"${it.key}\":${toJson(it.value)}"
        }
        // Numbers, booleans and every other variant fall through to formatValue, so they appear
        // bare.
        Value.NullValue -> "null"
        else -> ValueFormatter.formatValue(v)
    }

    // Groups are flags, width, precision and conversion; only precision and conversion are read,
    // and an unlisted conversion letter is not matched, so it stays as text.
    private val printfPattern = Regex("""%([-+ 0#]*)(\d*)(?:\.(\d+))?([sdvqfwtxXceg%])""")
    // Group 1 is an optional identifier; group 2 is an optional spec after a colon, running up to
    // the closing brace.
    private val templatePattern = Regex("""\{([A-Za-z_]\w*)?(?::([^}]*))?}""")
}
