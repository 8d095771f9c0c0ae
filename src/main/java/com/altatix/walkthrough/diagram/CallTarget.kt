package com.altatix.walkthrough.diagram

data class CallTarget(val path: String, val line: Int, val external: Boolean, val label: String) {

    /**
     * The class name guessed from the last segment of [label]. When the file is generic
     * (`index`/`mod`/…) the enclosing directory's name is used instead; an `Abstract` or
     * `Base` prefix is dropped when a capitalized word follows it.
     */
    val owner: String
        get() {
            // Dropping empty segments handles leading, trailing or doubled slashes.
            val parts = label.split('/').filter { it.isNotEmpty() }
            // Everything after the first dot goes, so "Foo.test.ts" gives "Foo".
            val leaf = parts.lastOrNull()?.substringBefore('.').orEmpty()
            // "src/user-service/index.ts" gives "user". With no parent directory the result is
            // empty.
            val cls = if (leaf.lowercase() in GENERIC_FILES) parts.getOrNull(parts.size - 2)?.substringBefore('-').orEmpty() else leaf
            // "BaseWidget" gives "Widget", but "AbstractBase" and "Baseline" stay whole: what is
            // left must start a word of its own.
            return cls.removePrefix("Abstract").removePrefix("Base").takeIf { it.firstOrNull()?.isUpperCase() == true } ?: cls
        }

    private companion object {
        // Filenames (stem, case-insensitive) that don't name the class — borrow the directory's instead.
        val GENERIC_FILES = setOf("index", "mod", "lib", "main", "__init__", "init", "api", "types")
    }
}
