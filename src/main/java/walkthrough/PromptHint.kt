/*
 * Pairs a hint's text with a predicate choosing which walks receive it.
 */
package walkthrough

class PromptHint(
    private val name: String,
    val text: String,
    val matcher: (WalkEvidence) -> Boolean,
)
