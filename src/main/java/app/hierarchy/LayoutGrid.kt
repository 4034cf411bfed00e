package app.hierarchy

/**
 * The geometry and parent structure that [LayoutSolver] checks constraints against. An id is a
 * node's position in the hierarchy.
 */
interface LayoutGrid {
    /** The bounds of [id], or null when it has none. */
    fun boundsOf(id: Int): Bounds?

    /** The parent of [id], or -1 when it has none. */
    fun parentOf(id: Int): Int
}
