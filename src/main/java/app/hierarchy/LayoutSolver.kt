package app.hierarchy

/**
 * Checks candidate objects against placement constraints and scores them by how tightly they
 * sit on the directed side of their anchors: penalty = sum of clipped positive gaps to each
 * resolved directional anchor.
 */
class LayoutSolver(
    private val grid: LayoutGrid,
    constraints: List<Constraint>,
) {
    /** One directional anchor, fixed to the target instance it resolved to. */
    private class Binding(val relation: PlacementRelation, val target: Int, val zone: Bounds)

    /**
     * Each directional constraint keeps one slot, bound to the first target that has bounds. A
     * slot with no bounded target stays null, so canPlace then rejects every id.
     */
    private val bindings: List<Binding?> = constraints.filter { it.relation.directional }.map { c ->
        c.getTargets().firstNotNullOfOrNull { t -> grid.boundsOf(t)?.let { Binding(c.relation, t, it) } }
    }
    /**
     * Holds the parents of the named targets, so an id passes only if it is a parent of one of
     * them. Negative parents are dropped.
     */
    private val childSets: List<Set<Int>> = constraints
        .filter { it.relation == PlacementRelation.CONTAINS_CHILD }
        .map { c -> c.getTargets().map { grid.parentOf(it) }.filter { it >= 0 }.toHashSet() }
    /** Each entry: a SIBLING_OF clause, grouped by container (container id → member ids). */
    private val siblingMaps: List<Map<Int, Set<Int>>> = constraints
        .filter { it.relation == PlacementRelation.SIBLING_OF }
        .map { c ->
            c.getTargets()
                .filter { grid.parentOf(it) >= 0 }
                .groupBy { grid.parentOf(it) }
                .mapValues { (_, ids) -> ids.toSet() }
        }

    /** Whether [id] satisfies every directional anchor and every group constraint (feasibility). */
    fun canPlace(id: Int): Boolean =
        bindings.all { it != null && satisfies(id, it) } &&
            childSets.all { id in it } &&
            siblingMaps.all { isInGroup(id, it) }

    /** Orders object ids by solver proximity to all anchors (min-gap penalty). */
    fun sortIds(ids: List<Int>): List<Int> = sortByPenalty(ids) { id -> id }

    /** Orders [items] by solver proximity to all anchors, using [idOf] to score each item. */
    fun <T> sortByPenalty(items: List<T>, idOf: (T) -> Int): List<T> {
        // With no directional constraints, the input order is returned unchanged.
        if (bindings.isEmpty()) {
            return items
        }
        // Ascending by penalty. Ids without bounds get Long.MAX_VALUE and sort last.
        val byPenalty = Comparator<T> { a, b -> compareValues(penaltyFor(this, idOf(a)), penaltyFor(this, idOf(b))) }
        return items.sortedWith(ConstraintOrderComparator(byPenalty, this, idOf))
    }

    /** Whether [id]'s container holds some other member of [groups]. */
    private fun isInGroup(id: Int, groups: Map<Int, Set<Int>>): Boolean {
        val c = grid.parentOf(id)
        // The id must share a container with some member other than itself, so a target alone in
        // its container does not qualify.
        return c >= 0 && groups[c]?.any { it != id } == true
    }

    /** Whether [id] lies on the directed side of [b]'s zone, within a 2-pixel tolerance. */
    private fun satisfies(id: Int, b: Binding): Boolean {
        // An object never satisfies a relation to itself.
        if (id == b.target) {
            return false
        }
        val r = grid.boundsOf(id) ?: return false
        val z = b.zone
        return when (b.relation) {
            // Tolerance example: with zone bottom 100, a top of 98 passes but 97 fails.
            PlacementRelation.BELOW -> r.top >= z.bottom - 2
            PlacementRelation.ABOVE -> r.bottom <= z.top + 2
            PlacementRelation.LEFT_OF -> r.right <= z.left + 2
            PlacementRelation.RIGHT_OF -> r.left >= z.right - 2
            else -> true
        }
    }

    /** Sum of clipped positive gaps to each resolved directional anchor; lower = tighter. */
    private fun totalPenalty(id: Int): Long {
        val r = grid.boundsOf(id) ?: return Long.MAX_VALUE
        // The sum is kept in a Long, so many Int gaps cannot overflow. Null anchors add nothing.
        return bindings.fold(0L) { total, b -> total + if (b != null) gap(r, b) else 0 }
    }

    /** Sum of parallel-axis overlaps with each anchor; higher = better aligned. */
    private fun totalOverlap(id: Int): Long {
        val r = grid.boundsOf(id) ?: return 0
        return bindings.fold(0L) { total, b -> total + if (b != null) overlap(r, b) else 0 }
    }

    /** Non-negative gap from [r] to [b]'s zone along the relation's direction (0 = touching). */
    private fun gap(r: Bounds, b: Binding): Int {
        val z = b.zone
        return when (b.relation) {
            // Example: zone bottom 100 and top 130 give 30. An overlap inside the tolerance gives
            // a negative value, which is clipped to 0.
            PlacementRelation.BELOW -> r.top - z.bottom
            PlacementRelation.ABOVE -> z.top - r.bottom
            PlacementRelation.LEFT_OF -> z.left - r.right
            PlacementRelation.RIGHT_OF -> r.left - z.right
            else -> 0
        }.coerceAtLeast(0)
    }

    /** Overlap along the axis parallel to the anchor's direction: x-axis for above/below, y for left/right. */
    private fun overlap(r: Bounds, b: Binding): Int {
        val z = b.zone
        return when (b.relation) {
            // Example: x-spans 10..50 and 30..80 give 50 - 30 = 20. Disjoint spans give a negative
            // value, which is clipped to 0.
            PlacementRelation.BELOW, PlacementRelation.ABOVE -> minOf(r.right, z.right) - maxOf(r.left, z.left)
            else -> minOf(r.bottom, z.bottom) - maxOf(r.top, z.top)
        }.coerceAtLeast(0)
    }

    companion object {
        /** Solver penalty for [id] against [solver]'s anchors; the primary sort key. */
        fun penaltyFor(solver: LayoutSolver, id: Int): Long = solver.totalPenalty(id)

        /** Total parallel-axis overlap for [id] against [solver]'s anchors; used to break ties. */
        fun overlapFor(solver: LayoutSolver, id: Int): Long = solver.totalOverlap(id)
    }
}
