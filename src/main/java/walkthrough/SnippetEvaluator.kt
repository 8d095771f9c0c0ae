package walkthrough

import com.altatix.walkthrough.eval.Dialect
import com.altatix.walkthrough.eval.Value

/**
 * Evaluates a single-expression snippet. The snippet is wrapped in the target dialect's binding
 * so it parses as a standalone program, and the expression is evaluated via [Interpreter]. When
 * parsing fails it falls back to [ValueParser]; when the expression can't be isolated or
 * evaluated, the trimmed snippet text is returned as a string value.
 */
internal object SnippetEvaluator {

  /**
   * Evaluates [code] and returns its value, or null when the snippet is blank. [hint] selects the
   * parser language for the JS dialect.
   */
  fun evaluate(code: String, hint: String, dialect: Dialect): Value? {
    val text = code.trim()
    if (text.isEmpty()) return null
    val (lang, prefix, suffix) = snippetDialect(hint, dialect)
    val source = prefix + text + suffix
    val parsed = runCatching { Parser.parse(lang, source) }.getOrNull()
      ?: return ValueParser.parse(text) // unparseable: fall back to the value parser
    if (parsed.hasErrors) return Value.Str(text)
    // The expression node must span exactly the snippet between prefix and suffix (byte offsets).
    val prefixBytes = prefix.toByteArray().size
    // Example: the JS prefix "const __input = (" is 17 bytes, so the snippet "é" spans bytes 17 to
    // 19, because é takes two UTF-8 bytes.
    val endByte = prefixBytes + text.toByteArray().size
    val wrapped = parsed.root().descendants()
      .firstOrNull { it.startByte() == prefixBytes && it.endByte() == endByte }
      ?: return Value.Str(text) // couldn't isolate the expression: show the text
    // A failed evaluation, or an Unknown or Bundle result, shows the snippet text instead.
    // The call handler resolves no calls.
    val value = runCatching {
      Interpreter(parsed, dialect, LinkedHashMap(), emptyMap()) { _, _, _, _ -> null }.evaluate(wrapped)
    }.getOrNull()
    return when (value) {
      null,
      is Value.Unknown,
      is Value.Bundle -> Value.Str(text)
      else -> value
    }
  }

  /**
   * Maps the language [hint] and [dialect] to the parser language and the wrapper that turns a
   * single expression into something that parses as a standalone program in that dialect.
   * Returns Triple(parserLanguage, prefix, suffix).
   */
  private fun snippetDialect(hint: String, dialect: Dialect): Triple<String, String, String> = when (dialect) {
    // The parentheses make a snippet starting with a brace parse as an object literal rather than
    // a block.
    Dialect.JS -> Triple(if (hint in setOf("typescript", "tsx")) hint else "javascript", "const __input = (", ");")
    Dialect.KOTLIN -> Triple("kotlin", "val __input = ", "\n")
    // Java allows no top-level statements, so the expression becomes a field initializer.
    Dialect.JAVA -> Triple("java", "class __Input { Object __input = ", "; }")
    Dialect.PYTHON -> Triple("python", "__input = ", "\n")
    // Go needs a package clause before any declaration.
    Dialect.GO -> Triple("go", "package p\nvar __input = ", "\n")
    // Rust has no top-level let, so the binding sits inside a function body.
    Dialect.RUST -> Triple("rust", "fn __input() { let __input = ", "; }")
  }
}
