/*
 * Chooses which fixed hint texts go with a walk's system prompt. Each PromptHint in an ordered
 * list carries a predicate over WalkEvidence, and hintsFor keeps every hint whose predicate holds,
 * in list order. The predicates come from three factories that close over their argument arrays.
 * One looks for any listed syntax token in the walk's token set, one for any step fact of a listed
 * kind, and one for the walk's language. The error hint combines a fact-kind test with a token
 * test.
 */
package walkthrough

/*
 * Hints added to the system prompt for the walks they match.
 */
object HintRules {

    /**
     * Several hints can match one walk. A Kotlin walk with a branch fact and a lambda_literal
     * token gets branches, lambdas and kotlin, in that order. The language lists share no entry,
     * so at most one language hint matches.
     */
    private val hints = listOf(
        PromptHint(
            name = "branches",
            text = "At a branch, say what the condition checks and what each arm is for; the walk shows which arm ran.",
            matcher = kindMatcher("branch"),
        ),
        PromptHint(
            name = "loops",
            text = "A loop's lines are explained once and shown on every pass: say what one pass does to its item, not which item it is.",
            matcher = kindMatcher("loop"),
        ),
        PromptHint(
            name = "errors",
            text = "A throw leaves the function unless a catch around it handles it: say what failure it reports and who handles it.",
            matcher = { walk -> isErrorPath(walk) },
        ),
        PromptHint(
            name = "lambdas",
            text = "A lambda or nested function runs where it is called (a collection operator calls it per item), not where it is written: explain on its line what it does to each item.",
            matcher = tokenMatcher(
                "lambda_literal", "anonymous_function", "lambda_expression", "arrow_function",
                "function_expression", "lambda", "func_literal", "closure_expression",
                "function_declaration", "function_definition", "function_item",
            ),
        ),
        PromptHint(
            name = "async",
            text = "Say what the function waits for, what runs later or alongside it, and what a caller has before it completes.",
            matcher = tokenMatcher(
                "suspend", "await_expression", "await", "go_statement", "select_statement",
            ),
        ),
        PromptHint(
            name = "kotlin",
            text = "Kotlin: `x ?: return` and `x ?: throw` leave the function when x is null; " +
                "`?.` skips the call on null. `if` and `when` are expressions whose arm's last line is the value. " +
                "`let`, `apply`, `also`, `run` run their block at once.",
            matcher = languageMatcher("kotlin"),
        ),
        PromptHint(
            name = "java",
            text = "Java: a stream pipeline runs at its terminal operation (collect, forEach, findFirst), not where each " +
                "operator is written. try-with-resources closes the resource on every exit.",
            matcher = languageMatcher("java"),
        ),
        PromptHint(
            name = "javascript",
            text = "JavaScript: `?.` and `??` skip or replace null and undefined. `await` waits for the promise; a call " +
                "without it runs on while the function continues. In `if (x)`, 0, \"\" and null are false.",
            matcher = languageMatcher("typescript", "tsx", "javascript"),
        ),
        PromptHint(
            name = "python",
            text = "Python: in `if x`, 0, empty collections and None are false. A comprehension is a loop in one line. " +
                "`with` closes its resource on every exit. A function that yields runs as its caller iterates.",
            matcher = languageMatcher("python"),
        ),
        PromptHint(
            name = "go",
            text = "Go: errors are returned values; `if err != nil { return … }` is the error path, taken only when the " +
                "inputs cause an error. `defer` runs when the function returns, the last deferred first.",
            matcher = languageMatcher("go"),
        ),
        PromptHint(
            name = "swift",
            text = "Swift: `guard … else` leaves the function when its condition fails. `if let` and `guard let` unwrap " +
                "an optional and skip the arm when it is nil. `try` passes an error up unless a `do`/`catch` around it " +
                "handles it. `defer` runs when the scope exits.",
            matcher = languageMatcher("swift"),
        ),
        PromptHint(
            name = "rust",
            text = "Rust: `?` returns early with the error or None, else unwraps the value. `match` takes the first arm " +
                "whose pattern fits. The last expression without `;` is the value returned.",
            matcher = languageMatcher("rust"),
        ),
    )

    /**
     * Each predicate is built once, when the list is initialised, and keeps its tokens array. It
     * is true when any of those tokens is in walk.tokens.
     */
    private fun tokenMatcher(vararg tokens: String) = { walk: WalkEvidence -> hasToken(walk, tokens) }

    /**
     * True when at least one step fact has a listed kind, so a walk with no facts never matches.
     */
    private fun kindMatcher(vararg kinds: String) = { walk: WalkEvidence -> hasKind(walk, kinds) }

    /**
     * A single predicate can cover several language names, as the typescript, tsx and javascript
     * entries share one hint.
     */
    private fun languageMatcher(vararg languages: String) = { walk: WalkEvidence -> hasLanguage(walk, languages) }

    /**
     * Returns an empty list when nothing matches, and buildSystemPrompt then returns the bare
     * preamble.
     */
    fun hintsFor(walk: WalkEvidence): List<PromptHint> = hints.filter { it.matcher(walk) }

    /**
     * An empty token set never matches.
     */
    private fun hasToken(walk: WalkEvidence, tokens: Array<out String>): Boolean = tokens.any { it in walk.tokens }

    private fun hasKind(walk: WalkEvidence, kinds: Array<out String>): Boolean = walk.facts.any { it.kind in kinds }

    /**
     * Exact, case-sensitive equality, so a language reported as "Kotlin" gets no Kotlin hint.
     */
    private fun hasLanguage(walk: WalkEvidence, languages: Array<out String>): Boolean = walk.language in languages

    /**
     * Either signal is enough, so a walk with only a try or catch clause and no throw step still
     * gets the errors hint.
     */
    private fun isErrorPath(walk: WalkEvidence): Boolean =
        hasKind(walk, arrayOf("throw")) ||
                hasToken(
                    walk, arrayOf(
                        "try_statement", "try_expression", "catch_clause", "except_clause",
                    )
                )
}
