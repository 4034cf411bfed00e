package app.hierarchy

/**
 * Groups the `AXImage` elements of a snapshot whose frames overlap or touch, directly or through
 * each other.
 */
class ImageClusterer(private val elements: List<AxElement>) {

    /**
     * One entry per element: its cluster id, numbered from 0 in the order of each cluster's first
     * element, or -1 for an element that is not an image.
     */
    fun assignClusters(): IntArray {
        val clusters = IntArray(elements.size) { -1 }
        var next = 0
        for (start in elements.indices) {
            if (!isImage(start) || clusters[start] >= 0) continue
            clusters[start] = next
            val pending = ArrayDeque(listOf(start))
            while (pending.isNotEmpty()) {
                val current = elements[pending.removeFirst()]
                for (other in elements.indices) {
                    if (clusters[other] < 0 && isImage(other) && touches(current, elements[other])) {
                        clusters[other] = next
                        pending.addLast(other)
                    }
                }
            }
            next++
        }
        return clusters
    }

    private fun isImage(i: Int): Boolean = elements[i].role == "AXImage"

    /** Edges that meet count as touching. */
    private fun touches(a: AxElement, b: AxElement): Boolean =
        a.x <= b.x + b.width && b.x <= a.x + a.width && a.y <= b.y + b.height && b.y <= a.y + a.height
}
