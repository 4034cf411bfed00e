package app.hierarchy

/**
 * A parsed hierarchy: its nodes in document order, each pointing at its parent by position, with
 * the screen rotation and what the wire reply said of it.
 */
class TextIndex(
    val nodes: List<UiNode>,
    val rotation: Int = 0,
    val token: String? = null,
    val scale: Double = 0.0,
    val truncatedReason: String? = null,
) : LayoutGrid {

    /** Child positions of each node, in order, built once. Parents out of range are left out. */
    private val children: List<List<Int>> by lazy {
        val lists = List(nodes.size) { ArrayList<Int>() }
        nodes.forEachIndexed { i, node -> lists.getOrNull(node.parent)?.add(i) }
        lists
    }

    val isEmpty: Boolean get() = nodes.isEmpty()

    fun size(): Int = nodes.size

    fun getNode(i: Int): UiNode = nodes[i]

    /** Positions of the nodes without a parent, in order. */
    fun rootIndexes(): List<Int> = nodes.indices.filter { nodes[it].parent < 0 }

    fun childrenOf(i: Int): List<Int> = children.getOrElse(i) { emptyList() }

    /** Null for an id out of range or for a node without bounds ([HierarchyParser2.emptyBounds]). */
    override fun boundsOf(id: Int): Bounds? =
        nodes.getOrNull(id)?.bounds?.takeIf { HierarchyParser2.isValidBounds(it) }

    override fun parentOf(id: Int): Int = nodes.getOrNull(id)?.parent ?: -1

    companion object {
        val emptyIndex = TextIndex(emptyList())
    }
}
