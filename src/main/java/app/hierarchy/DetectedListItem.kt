package app.hierarchy

/** One item of a [DetectedList]: its position in the list, its row and column, and what names it. */
data class DetectedListItem(
    val index: Int,
    val row: Int,
    val col: Int,
    val bounds: Bounds,
    val centerX: Int,
    val centerY: Int,
    val text: String?,
    val resourceId: String?,
    val testTag: String?,
)
