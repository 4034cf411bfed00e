package app.hierarchy

/** Final clean-up of mapped nodes. */
object NodeParser {
    /** The same nodes in the same order, each with its text and content description trimmed. */
    fun refine(nodes: List<UiNode>): List<UiNode> =
        nodes.map { it.copy(text = it.text.trim(), contentDesc = it.contentDesc.trim()) }
}
