/*
 * Decodes a JSON accessibility snapshot into UiNodes sized to the given width and height. It
 * returns an empty list for blank or "{}" input, for parse failures, for a snapshot carrying an
 * error or non-positive size, and for an empty content area. Otherwise it finds the area, clusters
 * images, maps and refines the elements, and then appends the nodes produced by LabelLayout.
 */
package app.hierarchy

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object SnapshotDecoder {
    private fun configureJson(builder: JsonBuilder) {
        // Lets snapshots carry fields that AxSnapshot does not declare.
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }

    private val json = Json(builderAction = ::configureJson)

    fun containsAccessDenied(raw: String): Boolean = raw.contains("accessibility_denied")

    fun decodeElements(raw: String, width: Int, height: Int): List<UiNode> {
        if (raw.isBlank() || raw == "{}") return emptyList()

        val snapshot = decodeTree(raw) ?: return emptyList()
        if (snapshot.error != null || snapshot.width <= 0 || snapshot.height <= 0) return emptyList()

        val area = LayoutMapper.findContentArea(snapshot)
        if (area.w <= 0 || area.h <= 0) return emptyList()

        val clusters = ImageClusterer(snapshot.elements).assignClusters()
        val mapped = LayoutMapper.mapElements(snapshot.elements, area, width, height, clusters)
        val nodes = NodeParser.refine(mapped.elements).toMutableList()
        return nodes + LabelLayout.layoutAll(nodes, unmatchedIndices(snapshot.elements, mapped.indexMap))
    }

    private fun decodeTree(raw: String): AxSnapshot? =
        try {
            json.decodeFromString(AxSnapshot.serializer(), raw)
        } catch (e: Exception) {
            // Any decoding exception becomes null, which decodeElements turns into an empty list.
            null
        }

    private fun unmatchedIndices(elements: List<AxElement>, indexMap: HashMap<Int, Int>): List<Int> {
        val matched = BooleanArray(elements.size)
        // Marks each element's own index field; indexes outside the list's range are ignored.
        for (element in elements) if (element.index in matched.indices) matched[element.index] = true
        // Keeps the mapped entries whose input position is not any element's index field, and
        // returns their positions in the mapped list.
        return indexMap.entries.filter { (axIndex) -> !matched[axIndex] }.map { it.value }
    }
}
