package walkthrough

import com.altatix.walkthrough.eval.Value
import java.math.RoundingMode

internal object ValueFormatter2 {

    fun format(value: Value, width: Int = 80): String = walkthrough.format(value, width)

    fun formatValue(value: Value): String = walkthrough.formatValue(value)

    fun formatPrintf(template: String, values: List<Value>): String {
        var ix = 0
        return printfPattern.replace(template) { m ->
            val spec = m.groupValues[4]
            // "%%" is handled first so it never consumes a value.
            if (spec == "%") return@replace "%"
            // The index advances even when no value is left, and the specifier is then kept as
            // written.
            val v = values.getOrNull(ix++) ?: return@replace m.value
            when (spec) {
                "s", "v", "w" -> {
                    val resolved = v as? Value.Obj
                        ?: return@replace ValueFormatter.formatValue(v)
                    // Objects print their `message` field when they have one.
                    val msg = resolved.fields["message"]
                    msg?.let { ValueFormatter.formatValue(it) } ?: ValueFormatter.formatValue(v)
                }
                "f" -> {
                    // Precision defaults to 6; HALF_UP makes "%.2f" of 2.345 print "2.35".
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
                    ValueFormatter.formatValue(v)
                }
            }
        }
    }

    fun formatTemplate(
        template: String,
        values: List<Value>,
        transform: (String) -> Value?,
    ): String {
        var ix = 0
        // Literal "{{" and "}}" are swapped for control characters so templatePattern cannot match
        // them, then restored as single braces at the end, so "{{x}}" prints "{x}".
        val protectedTemplate = template.replace("{{", "\u0000").replace("}}", "\u0001")
        val result = templatePattern.replace(protectedTemplate) { m ->
            val placeholder = m.groupValues[1]
            // Named placeholders fall back to the next positional value when unresolved.
            val v: Value = (if (placeholder.isNotEmpty()) transform(placeholder) else null)
                ?: values.getOrNull(ix++) ?: return@replace m.value
            val spec = m.groupValues[2]
            when {
                spec.startsWith(".") && v is Value.Num -> {
                    val p = spec.drop(1).toIntOrNull() ?: 0
                    val bd = v.v.setScale(p, RoundingMode.HALF_UP)
                    bd.toPlainString()
                }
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
        Value.NullValue -> "null"
        else -> ValueFormatter.formatValue(v)
    }

    /**
     * Groups: 1 flags, 2 width, 3 precision, 4 conversion.
     */
    private val printfPattern = Regex("""%([-+ 0#]*)(\d*)(?:\.(\d+))?([sdvqfwtxXceg%])""")
    private val templatePattern = Regex("""\{([A-Za-z_]\w*)?(?::([^}]*))?}""")
}
