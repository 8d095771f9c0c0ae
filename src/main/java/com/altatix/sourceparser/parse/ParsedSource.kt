package com.altatix.sourceparser.parse

/** What the parser found in one file: its classes and callables, and the calls they make. */
data class ParsedSource(val symbols: List<ParsedSymbol>, val calls: List<ParsedCall>)
