package app.hierarchy

import kotlin.math.roundToInt

/**
 * Converts a [TextIndex] into a list of [UiNode]s in video-space coordinates.
 *
 * - The first node with `webTree == 4` and a positive width is used as the root; otherwise `nodes[0]` is.
 * - The root's dimensions, with axes swapped when its orientation differs from the video's, define
 *   the scale factors.
 * - Nodes with `webTree == 2` or `webTree == 4` are skipped; all other nodes are scaled and clamped
 *   to the video bounds.
 * - The scaled nodes are passed through [NodeParser.refine].
 */
object ElementScaler {
    /**
     * Scale all relevant elements from [index] into video-space coordinates.
     *
     * @param index the [TextIndex] to scale
     * @param videoWidth width of the recorded video
     * @param videoHeight height of the recorded video
     * @return a refined list of [UiNode]s, or empty if [index] is empty
     */
    fun scaleElements(index: TextIndex, videoWidth: Int, videoHeight: Int): List<UiNode> {
        if (index.isEmpty) return emptyList()
        // If no positive-width node has webTree 4, node 0 is the root.
        val root = index.nodes.firstOrNull { it.webTree == "4" && it.bounds.width > 0 } ?: index.getNode(0)
        val nativeWidth = root.bounds.width.toDouble()
        val nativeHeight = root.bounds.height.toDouble()
        // Axes swap when the orientations differ. For example, a native 844x390 root with a
        // 1170x2532 video is treated as 390x844.
        val swapAxes = nativeWidth > nativeHeight && videoWidth < videoHeight || nativeWidth < nativeHeight && videoWidth > videoHeight
        val nativeDisplayWidth = if (swapAxes) nativeHeight else nativeWidth
        val nativeDisplayHeight = if (swapAxes) nativeWidth else nativeHeight
        // The floor of 1.0 prevents division by zero. For example, 1170 / 390 gives scaleX 3.0.
        val scaleX = videoWidth / nativeDisplayWidth.coerceAtLeast(1.0)
        val scaleY = videoHeight / nativeDisplayHeight.coerceAtLeast(1.0)
        val scaled = buildList {
            for (node in index.nodes) scaleElement(node, scaleX, scaleY, videoWidth, videoHeight)?.let { add(it) }
        }
        return NodeParser.refine(scaled)
    }

    private fun scaleElement(node: UiNode, scaleX: Double, scaleY: Double, videoWidth: Int, videoHeight: Int): UiNode? {
        // Skip nodes from web tree 2.
        if (node.webTree == "2") return null
        // Skip root nodes (webTree=4).
        if (node.webTree == "4") return null
        val b = node.bounds
        // Zero or negative source sizes are dropped before scaling.
        if (b.width <= 0 || b.height <= 0) return null
        // Clamp to [0, videoDim] so coordinates outside the screen never produce negative bounds.
        val left = (b.left * scaleX).roundToInt().coerceIn(0, videoWidth)
        val top = (b.top * scaleY).roundToInt().coerceIn(0, videoHeight)
        val right = (b.right * scaleX).roundToInt().coerceIn(0, videoWidth)
        val bottom = (b.bottom * scaleY).roundToInt().coerceIn(0, videoHeight)
        // Nodes that clamping collapses, such as ones entirely off-screen, are dropped.
        if (right <= left || bottom <= top) return null
        return node.copy(bounds = Bounds(left, top, right, bottom), sourceIndex = -1)
    }
}
