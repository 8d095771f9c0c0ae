package walkthrough

import com.altatix.walkthrough.eval.Value

/** A value in at most [width] characters; longer text is cut and ends in an ellipsis. */
fun format(value: Value, width: Int = 80): String {
  val s = when (value) {
    Value.NullValue -> "null"
    Value.NothingValue -> "nothing"
    is Value.Num -> if (value.integral) value.v.toBigInteger().toString() else value.v.stripTrailingZeros().toPlainString()
    is Value.Str -> "\"" + value.s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
    is Value.Bool -> value.b.toString()
    is Value.Arr -> value.items.take(8).joinToString(", ", "[", if (value.items.size > 8) ", …]" else "]") {
      // At most eight elements are shown, each cut to 24 characters.
      format(it, 24)
    }
    is Value.Obj -> buildString {
      append(value.type ?: "")
      if (value.fields.isEmpty()) {
        // A typed object without fields shows just its type; only an untyped one shows {}.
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
  // Cut text keeps width - 1 characters plus the ellipsis, so at most width in all: width 10 on 12
  // characters gives 9 and "…". Width must be at least 1.
  return if (s.length > width) s.take(width - 1) + "…" else s
}

/** A value as a step or a message shows it. */
fun valueText(value: Value): String = format(value, 200)

/** The formatter's one object: [ValueFormatter2] with [format] and [formatValue] beside its own forms. */
internal typealias ValueFormatter = ValueFormatter2

/** A value as text: a string is shown as it is, anything else as [format] shows it. */
fun formatValue(value: Value): String = (value as? Value.Str)?.s ?: format(value, 10000)
