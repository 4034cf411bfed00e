/*
 * Maps accessibility elements, given in snapshot coordinates, onto UiNodes in a target pixel space
 * of a given width and height. findContentArea picks the snapshot region that stands for the
 * visible content. mapElements then offsets each element by that region's origin and scales it to
 * the target size, cropping it to the region. It drops windows, toolbar-like roles and elements
 * that do not overlap the region. The role sets decide the node flags, and the returned index map
 * links each kept element back to its position in the input list.
 */
package app.hierarchy

import java.util.Locale

internal object LayoutMapper {
    /**
     * Origin and size in snapshot coordinates; mapElements stretches this region to fill the
     * target width and height.
     */
    data class ContentArea(val x: Double, val y: Double, val w: Double, val h: Double)

    /**
     * indexMap keys are positions in the input element list and values are positions in elements;
     * a dropped element has no key.
     */
    class MappedElements(val elements: List<UiNode>, val indexMap: HashMap<Int, Int>)

    private val clickableRoles = setOf(
        "AXButton",
        "AXLink",
        "AXMenuItem",
        "AXMenuBarItem",
        "AXCheckBox",
        "AXRadioButton",
        "AXSwitch",
        "AXCell",
        "AXTab",
        "AXPopUpButton",
        "AXToggle",
        "AXIncrementor",
        "AXDisclosureTriangle",
    )

    private val scrollRoles = setOf(
        "AXScrollArea",
        "AXScrollView",
        "AXTable",
        "AXOutline",
        "AXList",
        "AXCollection",
    )

    /**
     * Matched as substrings of the lowercased label, so a label such as "playlist" also counts as
     * scrollable.
     */
    private val scrollHints =
        listOf(
            "scroll view",
            "scrollview",
            "table view",
            "tableview",
            "table",
            "collection view",
            "collectionview",
            "collection",
            "list",
        )

    private val listRoles = setOf(
        "AXCollectionList",
        "AXList",
        "AXTable",
    )

    private val textInputRoles = setOf(
        "AXTextField",
        "AXTextArea",
        "AXSearchField",
        "AXSecureTextField",
        "AXComboBox",
    )

    private val toolbarRoles = setOf(
        "AXToolbar",
        "AXMenuBar",
        "AXMenuBarItem",
    )

    fun isScrollable(element: AxElement): Boolean =
        scrollRoles.contains(element.role) ||
            listRoles.contains(element.subrole) ||
            element.label.lowercase(Locale.ROOT).let { label ->
                label.isNotBlank() && scrollHints.any { label.contains(it) }
            }

    fun findContentArea(snapshot: AxSnapshot): ContentArea {
        val candidates = snapshot.elements
            .filter {
                it.role == "AXGroup" &&
                    it.width > snapshot.width * 0.5 &&
                    it.height > snapshot.height * 0.5
            }
            .sortedWith(AreaComparator())

        // The largest portrait candidate (height >= width) wins, otherwise the largest candidate;
        // with none, the whole snapshot is used, shifted down by 28 and shortened by 28.
        val element = candidates.firstOrNull { it.height >= it.width } ?: candidates.firstOrNull()
        return if (element != null) ContentArea(element.x, element.y, element.width, element.height) else ContentArea(snapshot.x, snapshot.y + 28.0, snapshot.width, snapshot.height - 28.0)
    }

    fun mapElements(elements: List<AxElement>, area: ContentArea, width: Int, height: Int, clusters: IntArray): MappedElements {
        // For example, area.w 400 and width 800 give scaleX 2.0, so an element 50 units right of
        // area.x maps to left 100.
        val scaleX = width / area.w
        val scaleY = height / area.h
        val indexMap = HashMap<Int, Int>()
        val mapped = ArrayList<UiNode>()
        elements.forEachIndexed { i, element ->
            if (element.role != "AXWindow" && toolbarRoles.contains(element.role).not() && overlapsArea(element, area)) {
                // toInt truncates toward zero; clamping crops elements that stick out of the area,
                // and those left with no positive size are dropped.
                val left = ((element.x - area.x) * scaleX).toInt().coerceAtLeast(0)
                val top = ((element.y - area.y) * scaleY).toInt().coerceAtLeast(0)
                val right = ((element.x - area.x + element.width) * scaleX).toInt().coerceAtMost(width)
                val bottom = ((element.y - area.y + element.height) * scaleY).toInt().coerceAtMost(height)
                if (right > left && bottom > top) {
                    // Recorded before add, so the value equals the new node's index in mapped.
                    indexMap[i] = mapped.size
                    // clusters is read by the same position i, so it needs at least one entry per
                    // element.
                    mapped.add(toElement(element, Bounds(left, top, right, bottom), clusters[i]))
                }
            }
        }
        return MappedElements(mapped, indexMap)
    }

    /**
     * Uses >=, so an element that only touches an edge still passes here and is then rejected by
     * the size check.
     */
    private fun overlapsArea(element: AxElement, area: ContentArea) =
        element.x + element.width >= area.x && area.x + area.w >= element.x && element.y + element.height >= area.y && area.y + area.h >= element.y

    /**
     * text falls back from value to title to description, taking the first that is not blank.
     */
    private fun toElement(element: AxElement, bounds: Bounds, clusterId: Int) =
        UiNode(
            text =
            element.value
                .ifBlank { element.title }
                .ifBlank { element.description },
            resourceId = element.identifier,
            className = element.role,
            axValue = element.value,
            isClickable = clickableRoles.contains(element.role),
            isChecked = false,
            isEnabled = element.isEnabled,
            isFocused = element.isFocused,
            isFocusable = false,
            isScrollable = isScrollable(element),
            isPassword = element.role == "AXSecureTextField",
            bounds = bounds,
            elementId = element.identifier,
            isInputField = textInputRoles.contains(element.role),
            imageClusterId = clusterId,
        )

    class AreaComparator : Comparator<AxElement> {
        // Arguments are reversed, so larger width×height sorts first.
        override fun compare(first: AxElement, second: AxElement): Int = compareValues(second.width * second.height, first.width * first.height)
    }
}
