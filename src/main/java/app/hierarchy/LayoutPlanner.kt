/*
 * Finds repeated-item layouts (vertical lists, grids and carousels) in a flat list of UI nodes and
 * reports each as a DetectedList of positioned items. buildLayouts runs up to three phases over
 * the same input. First it clusters nodes that carry a list item index. Next it collects the
 * children of each scrollable node. Only if neither phase yields a list does it bucket nodes by
 * similar width and fit each bucket to a row/column grid. All phases share one alignment tolerance
 * derived from the largest node dimension, and the combined results are deduplicated by item
 * bounds.
 */
package app.hierarchy

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object LayoutPlanner {
    fun buildLayouts(elements: List<UiNode>): List<DetectedList> {
        if (elements.isEmpty()) return emptyList()

        // When any node's class name starts with "AX", phases 2 and 3 also accept non-clickable
        // nodes.
        val axPresent = hasAxItem(elements)
        // Three percent of the largest width or height, floored at 40: a largest side of 1080
        // gives 32 and so 40, while 2400 gives 72.
        val baseTolerance = (elements.maxOf { maxOf(it.bounds.width, it.bounds.height) } * 0.03).toInt()
        val alignmentTolerance = max(40, baseTolerance)
        val lists = ArrayList<DetectedList>()

        // ── Phase 1: nodes carrying a list item index ──
        val indexedNodes = elements.filter { it.listItemIndex >= 0 }
        if (indexedNodes.isNotEmpty()) {
            for (cluster in splitIntoGroups(indexedNodes)) {
                val byIndex = cluster.groupBy { it.listItemIndex }
                // Several nodes may share one index within a cluster; the largest by area
                // represents it, and on equal areas the earlier node wins.
                val picks = byIndex.mapValues { (_, nodes) ->
                    nodes.maxByOrNull { it.bounds.area() } ?: nodes.first()
                }
                val sorted = picks.values.sortedWith(IndexComparator())
                // A single distinct index is not treated as a list.
                if (sorted.size < 2) continue
                buildListLayout(sorted, alignmentTolerance)?.let { lists += it }
            }
        }

        // ── Phase 2: Scrollable containers → detect children ──
        val scrollables = elements.filter { it.isScrollable }
        for (scroll in scrollables) {
            // A child must sit inside the scrollable's bounds, allowing half the tolerance, and
            // must not already be an indexed node from phase 1.
            val children = elements.filter {
                it !== scroll &&
                    scroll.bounds.containsLoosely(it.bounds, alignmentTolerance / 2) &&
                    (axPresent || it.isClickable) &&
                    it !in indexedNodes
            }
            if (children.size < 2) continue
            // Keeps only the outermost candidates, so an item's inner views are not counted as
            // separate items.
            var filtered = filterNeighbours(children, scroll.bounds)
            // A single wrapper that fills most of the container: look inside it instead (at most 4 levels).
            var attempts = 0
            while (filtered.size == 1 && attempts < 4) {
                val sole = filtered.first()
                // With a 1000x2000 container and tolerance 40, the wrapper needs width of at least
                // 960 and height of at least 1176.
                val fillsScroll =
                    sole.bounds.width >= scroll.bounds.width - alignmentTolerance &&
                        sole.bounds.height >= (scroll.bounds.height - alignmentTolerance) * 0.6
                if (!fillsScroll) break
                // Inner candidates come from the unfiltered children, because the wrapper's
                // contents were removed by filterNeighbours.
                val inner = children.filter { it !== sole && sole.bounds.containsLoosely(it.bounds, alignmentTolerance / 2) }
                if (inner.size < 2) break
                filtered = filterNeighbours(inner, sole.bounds)
                attempts++
            }
            if (filtered.size < 2) continue
            // Reading order, top first and then left, which the row and column arithmetic in
            // buildAnchoredLayout relies on.
            val ordered = filtered.sortedWith(
                compareBy(
                    ::topRowKey,
                    ::leftColumnKey
                )
            )
            buildAnchoredLayout(ordered, scroll, alignmentTolerance)?.let { lists += it }
        }

        // ── Phase 3: Heuristic alignment ──
        if (lists.isEmpty()) {
            // Phase 3 is only a fallback and runs only when phases 1 and 2 produced nothing.
            val interactables = elements.filter { it.isClickable || (axPresent && (it.text.isNotBlank() || it.contentDesc.isNotBlank())) }
            val stable = interactables.filter { it.bounds.width > 20 && it.bounds.height > 20 }
            // A tolerance of 40 gives 13, raised to 16, while a tolerance of 72 gives 24.
            val rowTolerance = max(16, alignmentTolerance / 3)
            val buckets = ArrayList<MutableList<UiNode>>()

            for (node in stable) {
                var placed = false
                // First-fit grouping: a node joins the first bucket whose current average width is
                // within rowTolerance of its own, so the result depends on input order.
                for (bucket in buckets) {
                    val avgW = bucket.map { it.bounds.width }.average()
                    if (abs(node.bounds.width - avgW) < rowTolerance) {
                        bucket.add(node)
                        placed = true
                        break
                    }
                }
                if (!placed) {
                    buckets.add(mutableListOf(node))
                }
            }

            for (bucket in buckets) {
                if (bucket.size < 2) continue
                val ordered = bucket.sortedWith(
                    compareBy(
                        ::topRankKey,
                        ::leftRankKey
                    )
                )
                buildGridLayout(ordered, alignmentTolerance)?.let { lists += it }
            }
        }

        // Deduplicate
        val seen = HashSet<List<Bounds>>()
        // Lists whose items have the same bounds are duplicates; the earliest one kept wins, so
        // phase 1 beats phase 2.
        return lists.filter { seen.add(it.items.map { item -> item.bounds }) }
    }

    private fun buildGridLayout(items: List<UiNode>, tolerance: Int): DetectedList? {
        if (items.size < 2) return null

        // One representative top per row band and one left per column band.
        val rowTops = pickSpaced(items.map { it.bounds.top }, tolerance)
        val rowLefts = pickSpaced(items.map { it.bounds.left }, tolerance)
        val rows = rowTops.size
        val cols = rowLefts.size
        if (rows == 0 || cols == 0) return null
        if (rows == 1 && cols == 1) return null
        // More items than grid cells means the nodes overlap instead of tiling, so no grid is
        // reported.
        if (items.size > rows * cols) return null
        // A two-dimensional grid needs at least twice its smaller dimension in items; for example,
        // 3x3 needs 6.
        if (items.size < min(rows, cols) * 2 && rows != 1 && cols != 1) return null

        val assignments = items.map { node ->
            val r = rowTops.indexOfFirst { abs(node.bounds.top - it) < tolerance }
            val c = rowLefts.indexOfFirst { abs(node.bounds.left - it) < tolerance }
            Triple(node, r, c)
        }
        if (assignments.any { it.second < 0 || it.third < 0 }) return null

        val type =
            if (rows == 1 && cols > 1) ListType.CAROUSEL
            else if (cols > 1) ListType.GRID
            else ListType.LIST

        // The index follows the sorted input order, while row and col come from the spaced bands.
        val tagged = assignments.mapIndexed { idx, (node, r, c) ->
            DetectedListItem(
                index = idx,
                row = r,
                col = c,
                bounds = node.bounds,
                centerX = node.bounds.centerX,
                centerY = node.bounds.centerY,
                text = safeText(node),
                resourceId = node.resourceId.takeIf { it.isNotBlank() },
                testTag = node.testTag.takeIf { it.isNotBlank() }
            )
        }

        return DetectedList(type, cols, tagged)
    }

    /**
     * Greedy over ascending values, keeping a value only if it is at least tolerance from every
     * kept value: [0, 30, 50, 100] with tolerance 40 keeps 0, 50 and 100.
     */
    private fun pickSpaced(values: List<Int>, tolerance: Int): List<Int> {
        if (values.isEmpty()) return emptyList()
        val sorted = values.sorted()
        val kept = ArrayList<Int>()
        for (v in sorted) {
            if (kept.all { abs(it - v) >= tolerance }) kept.add(v)
        }
        return kept
    }

    private fun buildAnchoredLayout(items: List<UiNode>, parent: UiNode, tolerance: Int): DetectedList? {
        if (items.size < 2) return null

        val widths = items.map { it.bounds.width }
        val avgW = widths.average()
        // Anchored items must have near-equal widths, each within tolerance of the mean.
        if (!widths.all { abs(it - avgW) < tolerance }) return null

        val hGap = gapVariation(items, true)
        val vGap = gapVariation(items, false)
        val cols = countColumns(items, tolerance)
        // Carousel when horizontal spacing is regular, with a variation below 0.25 that is smaller
        // than the vertical one, and nearly every item has its own column.
        val type =
            if (hGap < 0.25 && hGap < vGap && cols >= items.size - 1) ListType.CAROUSEL
            else if (cols > 1) ListType.GRID
            else ListType.LIST

        val tagged = ArrayList<DetectedListItem>()
        for ((idx, node) in items.withIndex()) {
            // Row and column come from position in row-major order: with 3 columns, index 4
            // becomes row 1, col 1.
            val col = if (cols > 1) idx % cols else 0
            val row = if (cols > 1) idx / cols else idx
            tagged.add(
                DetectedListItem(
                    index = idx,
                    row = row,
                    col = col,
                    bounds = node.bounds,
                    centerX = node.bounds.centerX,
                    centerY = node.bounds.centerY,
                    text = safeText(node),
                    resourceId = node.resourceId.takeIf { it.isNotBlank() },
                    testTag = node.testTag.takeIf { it.isNotBlank() }
                )
            )
        }

        return DetectedList(type, cols, tagged)
    }

    private fun buildListLayout(items: List<UiNode>, tolerance: Int): DetectedList? {
        if (items.isEmpty()) return null
        // Items arrive sorted by list item index, so positions follow that index and not the
        // geometry.
        val cols = countColumns(items, tolerance)
        val type = if (cols > 1) ListType.GRID else ListType.LIST

        val tagged = ArrayList<DetectedListItem>()
        for ((idx, node) in items.withIndex()) {
            val col = if (cols > 1) idx % cols else 0
            val row = if (cols > 1) idx / cols else idx
            tagged.add(
                DetectedListItem(
                    index = idx,
                    row = row,
                    col = col,
                    bounds = node.bounds,
                    centerX = node.bounds.centerX,
                    centerY = node.bounds.centerY,
                    text = safeText(node),
                    resourceId = node.resourceId.takeIf { it.isNotBlank() },
                    testTag = node.testTag.takeIf { it.isNotBlank() }
                )
            )
        }

        return DetectedList(type, cols, tagged)
    }

    /**
     * Coefficient of variation of the gaps between sorted centers, with zero gaps dropped: centers
     * 100, 300 and 500 give gaps of 200 and 200 and a result of 0. MAX_VALUE marks spacing that
     * cannot be measured, so it never looks regular.
     */
    private fun gapVariation(items: List<UiNode>, horizontal: Boolean): Double {
        if (items.size < 2) return Double.MAX_VALUE
        val positions = items.map { if (horizontal) it.bounds.centerX else it.bounds.centerY }.sorted()
        val deltas = positions.zipWithNext { a, b -> (b - a).toDouble() }.filter { it > 0 }
        if (deltas.isEmpty()) return Double.MAX_VALUE
        val mean = deltas.average()
        if (mean <= 0) return Double.MAX_VALUE
        val variance = deltas.map { (it - mean) * (it - mean) }.average()
        return sqrt(variance) / mean
    }

    private fun splitIntoGroups(items: List<UiNode>): List<List<UiNode>> {
        if (items.isEmpty()) return emptyList()
        val sorted = items.sortedWith(
            compareBy(
                ::topSpanKey,
                ::leftSpanKey
            )
        )
        val result = ArrayList<List<UiNode>>()
        var current = mutableListOf(sorted.first())

        // By either branch, a new group starts only when the node's top is more than 300 below the
        // previous node's bottom: with a previous bottom of 500, a top of 850 splits and a top of
        // 790 does not.
        for (i in 1 until sorted.size) {
            val prev = sorted[i - 1]
            val curr = sorted[i]
            when {
                abs(curr.bounds.left - prev.bounds.left) <= 200 || curr.bounds.top >= prev.bounds.bottom -> {
                    if (curr.bounds.top > prev.bounds.bottom + 300) {
                        result.add(current)
                        current = mutableListOf(curr)
                    } else {
                        current.add(curr)
                    }
                }
                else -> {
                    current.add(curr)
                }
            }
        }
        result.add(current)
        return result
    }

    /**
     * Orders nodes by ascending listItemIndex.
     */
    class IndexComparator : Comparator<UiNode> {
        override fun compare(a: UiNode, b: UiNode): Int = a.listItemIndex.compareTo(b.listItemIndex)
    }

    private fun countColumns(items: List<UiNode>, tolerance: Int): Int {
        if (items.size < 2) return 1
        // Distinct lefts are bucketed greedily: lefts 0, 20 and 540 with tolerance 40 give 2
        // columns.
        val lefts = items.map { it.bounds.left }.distinct().sorted()
        val buckets = ArrayList<Int>()
        for (v in lefts) {
            if (buckets.all { abs(it - v) >= tolerance }) buckets.add(v)
        }
        return buckets.size.coerceAtLeast(1)
    }

    /**
     * A child is dropped when a strictly larger sibling contains it within 8 pixels, unless that
     * sibling has exactly the parent's bounds, so a full-size wrapper cannot hide everything.
     */
    private fun filterNeighbours(items: List<UiNode>, parent: Bounds): List<UiNode> =
        items.filter { child ->
            items.none { other ->
                other !== child &&
                    other.bounds.containsLoosely(child.bounds, tolerance = 8) &&
                    other.bounds != parent &&
                    other.bounds.area() > child.bounds.area() + 1
            }
        }

    /**
     * Computed in Long so that large widths multiplied by heights do not overflow Int.
     */
    private fun Bounds.area(): Long = width.toLong() * height.toLong()

    /**
     * Prefers visible text, falls back to the content description, and gives null when both are
     * blank.
     */
    private fun safeText(node: UiNode): String? =
        when {
            node.text.isNotBlank() -> node.text
            node.contentDesc.isNotBlank() -> node.contentDesc
            else -> null
        }

    /**
     * Each edge of the child may extend up to tolerance beyond the corresponding edge of this box.
     */
    private fun Bounds.containsLoosely(
        child: Bounds,
        tolerance: Int
    ): Boolean =
        child.left >= left - tolerance &&
            child.right <= right + tolerance &&
            child.top >= top - tolerance &&
            child.bottom <= bottom + tolerance

    private fun hasAxItem(items: List<UiNode>): Boolean =
        items.any { it.className.startsWith("AX") }
}

/**
 * Sort keys for the comparators: each top-named key returns bounds.top and each left-named key
 * returns bounds.left.
 */
private fun topSpanKey(item: UiNode): Int = item.bounds.top
private fun leftSpanKey(item: UiNode): Int = item.bounds.left
private fun topRowKey(item: UiNode): Int = item.bounds.top
private fun leftColumnKey(item: UiNode): Int = item.bounds.left
private fun topRankKey(item: UiNode): Int = item.bounds.top
private fun leftRankKey(item: UiNode): Int = item.bounds.left
