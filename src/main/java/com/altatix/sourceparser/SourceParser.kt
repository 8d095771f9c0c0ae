/*
 * Parses a file with the walkthrough Parser and walks the syntax tree depth first, collecting
 * symbols and calls into a ParsedSource. A Reader holds the path, language and tree. A Scope holds
 * an owner name, the id of the symbol that holds calls, and a map from names to bare types. Each
 * function or class starts a new Scope over a copy of that map, so names declared inside never
 * leak out. Calls read the map to guess a receiver's type and record the variable their result is
 * stored in. The other entry points find a function by start line and read its parameters and
 * statement blocks, and all of them rely on the node-type sets at the bottom.
 */
package com.altatix.sourceparser

import com.altatix.client.response.WalkBlock
import com.altatix.client.response.WalkParameter
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.sourceparser.parse.ParsedSource
import com.altatix.sourceparser.parse.ParsedSymbol
import walkthrough.ParseResult
import walkthrough.Parser
import walkthrough.SyntaxNode

/**
 * Reads a file's classes and callables and the calls they make, over [Parser]'s tree. Symbol ids
 * are `<path>:<start line>` with the path as given, so a workspace-relative path gives the
 * index's node ids. Also gives a callable's parameters and statement blocks for the index.
 */
object SourceParser {

    fun parse(fileName: String, language: Language, text: String): ParsedSource {
        val tree = Parser.parse(language.id, text)
        val reader = Reader(fileName, language, tree)
        // The top scope takes the file's base name as owner (src/cart.kt gives cart) and the path
        // as holder, with callable false, so a call made at top level is held by the path with
        // held false.
        reader.walk(tree.root(), Scope(fileName.substringAfterLast('/').substringBeforeLast('.'), fileName, false))
        return ParsedSource(reader.symbols, reader.calls)
    }

    /** The names a constructor is declared under, besides its class's own name. */
    val CONSTRUCTORS = setOf("constructor", "__init__", "init", "new")

    /** The function node of the callable that starts on [line], if any. */
    fun functionAt(tree: ParseResult, language: Language, line: Int): SyntaxNode? =
        tree.root().descendants().filter { it.startLine == line }.firstNotNullOfOrNull { callableOf(language, it) }

    /** Parameters in order, with their declared types (blank when none is written). */
    fun parametersOf(tree: ParseResult, function: SyntaxNode): List<WalkParameter> {
        // If no parameter list is found, the function node itself is searched for parameter
        // children.
        val list = function.child("parameters") ?: function.child("parameter")
            ?: function.findChild("function_value_parameters", "formal_parameters", "parameters", "parameter_list")
            ?: function
        // When the list is itself an identifier, that identifier is the only parameter, and it has
        // no type.
        if (list.type == "identifier") return listOf(WalkParameter(tree.text(list)))
        // Bare identifiers count only inside a real list. When the function stands in for the
        // list, its own name identifier would otherwise be taken as a parameter.
        val parameters = list.children.filter {
            !it.isAnonymous && it.type !in NOT_PARAMETERS &&
                ("parameter" in it.type || it.type.endsWith("pattern") || (it.type == "identifier" && list !== function))
        }
        // A Go parameter_declaration can name several parameters that share one type, so all of
        // its name fields are kept. Other kinds keep only the first. If no name is found, the
        // node's whole text becomes the name.
        return parameters.flatMap { p ->
            val names = p.childrenByField("name").take(if (p.type == "parameter_declaration") Int.MAX_VALUE else 1)
                .ifEmpty { listOfNotNull(p.child("pattern") ?: p.child("left") ?: p.findChild("identifier", "simple_identifier") ?: p.findChild("variable_declarator")?.child("name")) }
                .ifEmpty { listOf(p) }
            // The type comes from the type field without its colon, or from the text after the
            // first colon, or from the text before a declarator. Otherwise it is blank. For
            // example, `count: Int = 0` gives Int.
            val type = p.child("type")?.let { tree.text(it).removePrefix(":").trim() } ?: statedType(tree.text(p))
                ?: p.findChild("variable_declarator")?.let { tree.text(p).substringBefore(tree.text(it)).trim() }.orEmpty()
            // Leading `*`, `&`, `.` and `mut ` are stripped, so `*args` gives args. Python's self
            // and cls are then dropped.
            names.map { WalkParameter(tree.text(it).trimStart('*', '&', '.').removePrefix("mut "), type) }
        }.filter { it.name != "self" && it.name != "cls" }
    }

    /**
     * One block per statement of the body, nested ones included and nested functions left out:
     * its kind (branch, loop, assign, call, return, throw or statement) and its header as title.
     */
    fun blocksOf(tree: ParseResult, function: SyntaxNode): List<WalkBlock> {
        // A function without a body, such as an abstract one, has no blocks.
        val body = function.child("body") ?: function.findChild("function_body", "block", "statement_block", "constructor_body")
            ?: return emptyList()
        val blocks = ArrayList<WalkBlock>()
        fun visit(node: SyntaxNode) {
            for (child in node.children) {
                // Anonymous nodes, and nested functions, lambdas and classes, are skipped together
                // with everything inside them, because visit never descends into them.
                if (child.isAnonymous || child.type in NESTED) continue
                // Only a direct statement of a container becomes a block. Nested containers, case
                // labels and value-field children are left out, but visit still descends into
                // them, so the statements of an if's block follow the if's own block.
                if (node.type in CONTAINERS && child.type !in CONTAINERS && child.type !in LABELS && child.fieldName != "value") {
                    // The title is headerText with 120 as its limit, with a trailing `{` removed.
                    blocks += WalkBlock(child.startLine, child.endLine, kindOf(tree, child), tree.headerText(child, 120).removeSuffix("{").trim())
                }
                visit(child)
            }
        }
        // An expression body, such as a Kotlin `= x` body, is no container, so it becomes a single
        // block of its own before its inner containers are visited.
        if (body.type !in CONTAINERS) blocks += WalkBlock(body.startLine, body.endLine, kindOf(tree, body), tree.headerText(body, 120))
        visit(body)
        return blocks
    }

    private fun kindOf(tree: ParseResult, statement: SyntaxNode): String {
        // An expression statement is judged by the expression it wraps, so `foo();` counts as a
        // call.
        val node = if (statement.type == "expression_statement") statement.firstNamedChild() ?: statement else statement
        val text = tree.text(node).trimStart()
        // The checks run in order and the first match wins. A declaration whose value is a call is
        // an assign, because ASSIGNS is checked before CALLS.
        return when {
            node.type in BRANCHES -> "branch"
            node.type in LOOPS -> "loop"
            // Kotlin's jump_expression and Swift's control_transfer_statement cover return, throw,
            // break and continue alike, so the text prefix decides. A `break` falls through to
            // statement.
            node.type in RETURNS || (node.type in JUMPS && text.startsWith("return")) -> "return"
            node.type in THROWS || (node.type in JUMPS && text.startsWith("throw")) -> "throw"
            node.type in ASSIGNS -> "assign"
            node.type in CALLS || node.type == "macro_invocation" -> "call"
            else -> "statement"
        }
    }

    /** The function node a symbol node stands for: itself, or the function a declarator holds. */
    private fun callableOf(language: Language, node: SyntaxNode): SyntaxNode? = when {
        node.type in language.functions -> node
        // A JavaScript declarator counts only when its value is a function, as in `const f = () =>
        // 1`. The symbol then takes the declarator's line and name.
        node.type in DECLARATORS -> node.child("value")?.takeIf { it.type in JS_FUNCTION_VALUES }
        else -> null
    }

    /** Text after the first `:` and before a default value: the type Kotlin, TypeScript, Python, Rust and Swift write. */
    private fun statedType(text: String): String? =
        text.substringBefore('=').substringAfter(':', "").trim().takeIf { it.isNotEmpty() }

    /**
     * owner is the class name, or the file's base name, that functions belong to. holder is the id
     * of the enclosing symbol, or the path at top level. callable tells whether holder is a
     * function. types maps names to bare types.
     */
    private class Scope(val owner: String, val holder: String, val callable: Boolean, val types: MutableMap<String, String> = HashMap())

    private class Reader(val path: String, val language: Language, val tree: ParseResult) {
        val symbols = ArrayList<ParsedSymbol>()
        val calls = ArrayList<ParsedCall>()

        /**
         * Each node takes exactly one branch: function, class, or plain node. Its children are
         * then walked with the scope that branch chose.
         */
        fun walk(node: SyntaxNode, scope: Scope) {
            var inner = scope
            val function = callableOf(language, node)
            if (function != null) {
                val name = functionName(node)
                // A Go receiver or a Kotlin extension receiver overrides the enclosing owner, so
                // `func (c *Cart) Add()` belongs to Cart.
                val owner = receiverTypeOf(node) ?: scope.owner
                val id = "$path:${node.startLine}"
                symbols += ParsedSymbol(id, name, "function", true, node.startLine, node.endLine, owner)
                // The function's scope copies the types map, so locals declared inside do not
                // reach sibling functions.
                inner = Scope(owner, id, true, HashMap(scope.types))
            } else if (node.type in language.classes && isClass(node)) {
                val name = className(node)
                val id = "$path:${node.startLine}"
                symbols += ParsedSymbol(id, name, "class", false, node.startLine, node.endLine, scope.owner)
                inner = Scope(name, id, false, HashMap(scope.types))
                // All field declarations are recorded before any child is walked, so a method can
                // resolve a field declared after it. Declarations inside methods are left out,
                // except `this.x` or `self.x` stores.
                node.descendants().filter { !insideFunction(it, node) || memberName(it) }.forEach { declare(it, inner.types) }
            } else {
                // This adds to the current scope's shared map, so the name is visible to later
                // siblings and to scopes copied afterwards. The walk into each child runs declare
                // again, and an equal entry just overwrites itself.
                declare(node, scope.types)
            }
            // Calls are added in preorder, so an outer call comes before the calls in its
            // arguments.
            if (node.type in CALLS) call(node, scope)?.let { calls += it }
            node.children.forEach { walk(it, inner) }
        }

        /**
         * A Go type_spec counts only for a struct or interface, so `type ID string` is no class.
         */
        private fun isClass(node: SyntaxNode): Boolean =
            node.type != "type_spec" || node.child("type")?.type in setOf("struct_type", "interface_type")

        /**
         * Looks only at ancestors below the class, so an enclosing function outside the class does
         * not count.
         */
        private fun insideFunction(node: SyntaxNode, cls: SyntaxNode): Boolean =
            node.ancestors().takeWhile { it !== cls }.any { callableOf(language, it) != null }

        /** A `this.x` / `self.x` member set inside a method still belongs to the class. */
        private fun memberName(node: SyntaxNode): Boolean =
            node.type in STORES && (node.child("left") ?: node.child("name"))?.let { tree.text(it).matches(MEMBER) } == true

        /**
         * Kotlin secondary constructors and Swift inits have fixed names. Nodes with no name node
         * become anonymous.
         */
        private fun functionName(node: SyntaxNode): String = when (node.type) {
            "secondary_constructor" -> "constructor"
            "init_declaration" -> "init"
            else -> (node.child("name") ?: node.findChild("simple_identifier", "identifier"))?.let { tree.text(it) } ?: "anonymous"
        }

        /**
         * bareType turns a written `Cart<T>` into Cart.
         */
        private fun className(node: SyntaxNode): String {
            val name = node.child("name") ?: node.child("type") ?: node.findChild("type_identifier", "simple_identifier")
            return name?.let { bareType(tree.text(it)) } ?: "anonymous"
        }

        /** Go's method receiver, or the type a Kotlin extension function is declared on. */
        private fun receiverTypeOf(node: SyntaxNode): String? {
            // For Go, the first type_identifier in the receiver is used, so `(c *Cart)` gives
            // Cart.
            node.child("receiver")?.let { r -> return r.descendants().firstOrNull { it.type == "type_identifier" }?.let { tree.text(it) } }
            if (language != Language.KOTLIN || node.type != "function_declaration") return null
            val name = node.findChild("simple_identifier") ?: return null
            // A Kotlin extension like `fun List<Item>.total()` has an anonymous `.` before its
            // name. The last named child before that dot whose type ends in "type" gives List.
            val dot = node.children.indexOfFirst { it.isAnonymous && it.type == "." }
            // A missing dot, or a dot that comes after the name, means no receiver.
            if (dot < 0 || dot > node.children.indexOf(name)) return null
            return node.children.take(dot).lastOrNull { !it.isAnonymous && it.type.endsWith("type") }?.let { bareType(tree.text(it)) }
        }

        /** Records the type a declaration states for its name: written, or the class it constructs. */
        private fun declare(node: SyntaxNode, types: MutableMap<String, String>) {
            // Only declaration node types are read; all others record nothing.
            if (node.type !in DECLARATIONS) return
            val nameNode = node.child("name") ?: node.child("pattern") ?: node.child("left") ?: node.child("declarator")?.child("name")
                ?: node.findChild("variable_declaration")?.findChild("simple_identifier")
                ?: node.findChild("simple_identifier", "identifier") ?: return
            // A Go `a, b := f()` has an expression_list as its name, and only its first name, a,
            // is recorded.
            val name = tree.text(nameNode.takeIf { it.type != "expression_list" } ?: nameNode.firstNamedChild() ?: return)
            val written = node.child("type")?.let { tree.text(it).removePrefix(":").trim() }
                ?: node.findChild("variable_declaration")?.let { statedType(tree.text(it)) }
                ?: node.takeIf { it.type in COLON_TYPED }?.let { statedType(tree.text(it).substringBefore("\n")) }
            val value = node.child("value") ?: node.child("right") ?: node.child("declarator")?.child("value")
                ?: node.children.lastOrNull { !it.isAnonymous && it !== nameNode && it.type != "variable_declaration" }
            // Java's `var` and a blank type are no types, so the class the value constructs is
            // used instead. When there is neither, nothing is recorded. For example, `val cart =
            // Cart()` records Cart. A later declaration of the same name overwrites it.
            val type = written?.takeIf { it != "var" && it.isNotEmpty() } ?: value?.let { constructed(it) } ?: return
            types[name] = bareType(type)
        }

        /** The class a value constructs: `new X()`, `X(...)`, `X::new()`, `&X{}`; else null. */
        private fun constructed(value: SyntaxNode): String? {
            var node = value
            // Go's expression_list and unary expressions are unwrapped, so `&Cart{}` reaches the
            // composite_literal.
            while (node.type == "expression_list" || node.type == "unary_expression") node = node.firstNamedChild() ?: break
            // A call counts when it constructs, or when it is Rust's `Cart::new()`, which has name
            // new and receiver type Cart.
            return when (node.type) {
                "object_creation_expression", "composite_literal" -> node.child("type")?.let { tree.text(it) }
                "new_expression" -> node.child("constructor")?.let { tree.text(it) }
                in CALLS -> call(node, null)?.let { c ->
                    if (c.constructs) c.name else c.receiverType?.takeIf { c.name == "new" }
                }
                else -> null
            }?.let { bareType(it) }
        }

        private fun call(node: SyntaxNode, scope: Scope?): ParsedCall? {
            var nameNode: SyntaxNode?
            var receiver: SyntaxNode? = null
            var constructs = false
            // Kotlin keeps the arguments under call_suffix rather than in an arguments field.
            val arguments = node.child("arguments") ?: node.findChild("call_suffix")?.findChild("value_arguments")
            // Java invocations and creations have their own fields. Every other call shape goes
            // through its callee node.
            when (node.type) {
                "method_invocation" -> { nameNode = node.child("name"); receiver = node.child("object") }
                "object_creation_expression" -> { nameNode = node.child("type"); constructs = true }
                "new_expression" -> { nameNode = node.child("constructor"); constructs = true }
                else -> {
                    var callee = node.child("function") ?: node.firstNamedChild() ?: return null
                    // A generic callee is unwrapped to the function it instantiates.
                    if (callee.type == "generic_function") callee = callee.child("function") ?: return null
                    val suffix = callee.findChild("navigation_suffix")
                    nameNode = when {
                        // A plain name callee has no receiver. A Kotlin navigation suffix gives
                        // `a.b()` the name b and the receiver a. Other grammars name the member
                        // through property, attribute, field or name.
                        callee.type in NAMES -> callee
                        suffix != null -> suffix.child("suffix") ?: suffix.findChild("simple_identifier")
                        else -> callee.child("property") ?: callee.child("attribute") ?: callee.child("field") ?: callee.child("name")
                    }
                    receiver = when {
                        callee.type in NAMES -> null
                        suffix != null -> callee.child("target") ?: callee.firstNamedChild()
                        else -> callee.child("object") ?: callee.child("operand") ?: callee.child("value") ?: callee.child("path")
                    }
                }
            }
            // A callee with no name node, such as a subscript, gives no call.
            nameNode ?: return null
            val name = bareType(tree.text(nameNode))
            // The name, after bareType, must be an identifier, or no call is recorded.
            if (!name.matches(IDENTIFIER)) return null
            // In Kotlin, Python and Swift, an unqualified call of a capitalized name, such as
            // `Cart()`, counts as a construction. `x.Cart()` does not.
            if (receiver == null && language in CAPITAL_CONSTRUCTS && name.first().isUpperCase()) constructs = true
            val receiverText = receiver?.let { tree.text(it) }
            // The receiver is looked up as a variable first. Next, for `this.cart` or `self.cart`,
            // the member name cart is tried. Last, a single capitalized word that is no known
            // variable, such as Math, is taken as the type itself.
            val receiverType = receiverText?.let { r ->
                scope?.types?.get(r) ?: scope?.types?.get(r.substringAfter('.')).takeIf { r.matches(MEMBER) }
                    ?: bareType(r).takeIf { r.matches(TYPE_NAME) && scope?.types?.containsKey(r) != true }
            }
            // The code treats startColumn as a byte offset within the line, so subtracting it from
            // startByte gives the line's first byte.
            val lineStart = nameNode.startByte() - nameNode.startColumn
            // Decoding the line's bytes up to the name gives a character column: a name after `é.`
            // starts at byte 3 but at column 2.
            val column = String(tree.bytes(), lineStart, nameNode.startColumn, Charsets.UTF_8).length
            // `(a, b)` gives the argument text "a, b", and no arguments give a blank string.
            val args = arguments?.let { tree.text(it).trim().removePrefix("(").removeSuffix(")") }.orEmpty()
            // Without a scope, as when called from constructed, the call counts as held and its
            // caller is the path.
            return ParsedCall(
                name, node.startLine, nameNode.startLine, column, args, receiverText, receiverType,
                held = scope?.callable ?: true, constructs = constructs, callerId = scope?.holder ?: path,
                storedIn = storedIn(node),
            )
        }

        /** The plain variable a call's result is assigned to or declared with. */
        private fun storedIn(call: SyntaxNode): String? {
            var node = call
            var parent = call.parent ?: return null
            // Wrappers such as await, parentheses, `!!` and `try` are climbed through, so `val x =
            // await f()` still stores into x.
            while (parent.type in WRAPPERS) { node = parent; parent = parent.parent ?: return null }
            // Go puts the right side of `x := f()` in an expression_list, which is also climbed.
            if (parent.type == "expression_list") { node = parent; parent = parent.parent ?: return null }
            if (parent.type !in STORES) return null
            val target = parent.child("name") ?: parent.child("pattern") ?: parent.child("left")
                ?: parent.findChild("variable_declaration", "directly_assignable_expression") ?: return null
            // A call that is itself the store's target stores into nothing.
            if (target === node) return null
            val text = tree.text(target.takeIf { it.type != "expression_list" } ?: target.firstNamedChild() ?: return null)
            // The text before a colon is kept, so Kotlin's `x: Int` gives x. A target like `a.b`
            // or `arr[0]` gives null.
            return text.substringBefore(':').trim().takeIf { it.matches(IDENTIFIER) }
        }
    }

    /** A type written as `pkg.Cart<T>?`, `*Cart`, `&mut Cart` gives `Cart`. */
    private fun bareType(text: String): String =
        text.trim().removePrefix("&").removePrefix("mut ").trimStart('*', '&').substringBefore('<').substringBefore('(')
            .removeSuffix("?").removeSuffix("!").substringAfterLast('.').substringAfterLast("::").trim()

    private val IDENTIFIER = Regex("[A-Za-z_$][\\w$]*")
    private val TYPE_NAME = Regex("[A-Z][\\w$]*")
    /**
     * Matches exactly one member level, so `this.a.b` does not match.
     */
    private val MEMBER = Regex("(this|self)\\.[A-Za-z_$][\\w$]*")
    private val CAPITAL_CONSTRUCTS = setOf(Language.KOTLIN, Language.PYTHON, Language.SWIFT)
    private val NAMES = setOf("identifier", "simple_identifier", "field_identifier", "type_identifier", "property_identifier")
    /**
     * Creation expressions count as calls too, so `new Cart()` is recorded as a call that
     * constructs.
     */
    private val CALLS = setOf("call_expression", "method_invocation", "call", "object_creation_expression", "new_expression")
    /**
     * Declarators whose value may be a JavaScript function, for locals and for class fields.
     */
    private val DECLARATORS = setOf("variable_declarator", "public_field_definition")
    private val JS_FUNCTION_VALUES = setOf("arrow_function", "function_expression", "function")
    private val NOT_PARAMETERS = setOf("self_parameter", "type_parameters", "receiver_parameter", "parameter_modifiers")
    /**
     * Declarations whose own text holds `name: Type`, read from their first line only.
     */
    private val COLON_TYPED = setOf("parameter", "class_parameter", "typed_parameter", "typed_default_parameter", "property_declaration")
    private val DECLARATIONS = setOf(
        "parameter", "class_parameter", "property_declaration", "formal_parameter", "local_variable_declaration",
        "field_declaration", "required_parameter", "optional_parameter", "variable_declarator", "public_field_definition",
        "typed_parameter", "typed_default_parameter", "assignment", "parameter_declaration", "var_spec",
        "short_var_declaration", "let_declaration",
    )
    /**
     * Nodes that store a value into a named target, used both for call results and for `this.x`
     * members.
     */
    private val STORES = setOf(
        "property_declaration", "assignment", "variable_declarator", "assignment_expression", "short_var_declaration",
        "assignment_statement", "let_declaration", "var_spec",
    )
    private val WRAPPERS = setOf(
        "await_expression", "parenthesized_expression", "try_expression", "postfix_expression", "as_expression",
        "non_null_expression", "unary_expression", "reference_expression", "await", "try_operator",
    )
    /**
     * Nodes whose direct children are statements. Switch and case groups are included, so each
     * arm's statements become blocks.
     */
    private val CONTAINERS = setOf(
        "statements", "block", "statement_block", "statement_list", "control_structure_body", "function_body",
        "constructor_body", "switch_block_statement_group", "switch_rule", "switch_case", "switch_default",
        "expression_case", "default_case", "type_case", "communication_case", "switch_entry",
    )
    private val LABELS = setOf("switch_label", "case", "default", "default_keyword", "switch_pattern", "where_keyword")
    /**
     * Functions, lambdas and classes inside a body, which blocksOf skips together with their
     * contents.
     */
    private val NESTED = setOf(
        "lambda_literal", "anonymous_function", "arrow_function", "function_expression", "closure_expression",
        "func_literal", "lambda", "function_declaration", "function_definition", "function_item", "method_declaration",
        "class_declaration", "class_definition", "object_declaration", "local_function_statement",
    )
    private val BRANCHES = setOf(
        "if_statement", "if_expression", "when_expression", "switch_statement", "switch_expression",
        "expression_switch_statement", "type_switch_statement", "select_statement", "match_expression",
        "match_statement", "guard_statement",
    )
    private val LOOPS = setOf(
        "for_statement", "for_in_statement", "for_expression", "while_statement", "while_expression",
        "loop_expression", "do_while_statement", "do_statement", "enhanced_for_statement", "repeat_while_statement",
    )
    private val RETURNS = setOf("return_statement", "return_expression")
    private val THROWS = setOf("throw_statement", "raise_statement", "throw_expression")
    private val JUMPS = setOf("jump_expression", "control_transfer_statement")
    /**
     * Declarations, assignments and increments all count as assign.
     */
    private val ASSIGNS = setOf(
        "property_declaration", "local_variable_declaration", "lexical_declaration", "variable_declaration",
        "assignment", "assignment_expression", "augmented_assignment", "augmented_assignment_expression",
        "short_var_declaration", "var_declaration", "const_declaration", "assignment_statement", "let_declaration",
        "compound_assignment_expr", "inc_statement", "dec_statement",
    )
}
