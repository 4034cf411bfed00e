package app.hierarchy

/**
 * A [relation] that a candidate must have to one of the object ids in [targets].
 * [targetIndex], when set, selects a single entry of [targets].
 */
class Constraint(
    val relation: PlacementRelation,
    private val targets: List<Int>,
    private val targetIndex: Int?,
) {
    /** The target ids this constraint names, narrowed to one entry when [targetIndex] is set. */
    fun getTargets(): List<Int> = TargetSelector.selectTargets(targets, targetIndex)
}
