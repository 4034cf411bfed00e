package app.hierarchy

/**
 * Narrows a list of target instances to the one at a given index.
 */
object TargetSelector {
    fun <T> selectTargets(instances: List<T>, index: Int?): List<T> {
        if (index == null) {
            return instances
        }
        // A negative index picks the first entry; an index past the end yields an empty list.
        val pick = instances.getOrNull(index.coerceAtLeast(0))
        return listOfNotNull(pick)
    }
}
