package app.hierarchy

/** A list, grid or carousel found by [LayoutPlanner], with its items in order. */
data class DetectedList(val type: ListType, val columns: Int, val items: List<DetectedListItem>)
