package com.altatix.sourceparser

/**
 * A language the parser reads: its id (the tree-sitter grammar's, as the evaluator spells it),
 * its file extensions, and the grammar's node types of its functions and of its classes.
 */
enum class Language(
    val id: String,
    val extensions: Set<String>,
    val functions: Set<String>,
    val classes: Set<String>,
) {
    KOTLIN("kotlin", setOf("kt", "kts"), setOf("function_declaration", "secondary_constructor"),
        setOf("class_declaration", "object_declaration")),
    JAVA("java", setOf("java"), setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration"),
        setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration")),
    JAVASCRIPT("javascript", setOf("js", "mjs", "cjs", "jsx"), JS_FUNCTIONS, JS_CLASSES),
    TYPESCRIPT("typescript", setOf("ts"), JS_FUNCTIONS, JS_CLASSES),
    TSX("tsx", setOf("tsx"), JS_FUNCTIONS, JS_CLASSES),
    PYTHON("python", setOf("py"), setOf("function_definition"), setOf("class_definition")),
    GO("go", setOf("go"), setOf("function_declaration", "method_declaration"), setOf("type_spec")),
    RUST("rust", setOf("rs"), setOf("function_item"), setOf("struct_item", "enum_item", "trait_item", "impl_item")),
    SWIFT("swift", setOf("swift"), setOf("function_declaration", "init_declaration"),
        setOf("class_declaration", "protocol_declaration")),
    ;

    /** Whether code in this language can call code in [other]: the same language, Kotlin and Java, or the JavaScript family. */
    fun canCall(other: Language): Boolean = group() == other.group()

    private fun group(): String = when (this) { KOTLIN, JAVA -> "jvm"; JAVASCRIPT, TYPESCRIPT, TSX -> "js"; else -> id }

    companion object {
        fun fromId(id: String): Language? = entries.firstOrNull { it.id == id }

        /**
         * The language of a file by its extension; a file without a known one is read by the
         * interpreter its first line names (`#!/usr/bin/env python3`), if any.
         */
        fun detect(fileName: String, headerText: () -> String): Language? {
            val extension = fileName.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            entries.firstOrNull { extension in it.extensions }?.let { return it }
            if (extension.isNotEmpty()) return null
            val shebang = headerText().lineSequence().firstOrNull()?.takeIf { it.startsWith("#!") } ?: return null
            return when {
                "python" in shebang -> PYTHON
                "node" in shebang -> JAVASCRIPT
                "deno" in shebang || "ts-node" in shebang -> TYPESCRIPT
                else -> null
            }
        }
    }
}

private val JS_FUNCTIONS = setOf("function_declaration", "generator_function_declaration", "method_definition")
private val JS_CLASSES = setOf("class_declaration", "abstract_class_declaration", "interface_declaration")
