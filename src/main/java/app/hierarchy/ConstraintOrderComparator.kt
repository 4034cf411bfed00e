package app.hierarchy

/**
 * Orders candidates by the caller's [comparator] first and, on a tie, prefers the candidate
 * with the greater total overlap with the solver's anchors.
 */
class ConstraintOrderComparator<T>(
    private val comparator: Comparator<T>,
    private val solver: LayoutSolver,
    private val idOf: (T) -> Int,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        var cmp = comparator.compare(o1, o2)
        if (cmp == 0) {
            // Arguments are swapped so the greater overlap sorts first; with equal overlap,
            // sortedWith keeps the input order.
            cmp = compareValues(
                LayoutSolver.overlapFor(solver, idOf(o2)),
                LayoutSolver.overlapFor(solver, idOf(o1)),
            )
        }
        return cmp
    }
}
