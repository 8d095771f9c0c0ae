package walkthrough

/** The sequence diagrams read files with the parser under this name. */
typealias SourceParser = com.altatix.sourceparser.SourceParser
