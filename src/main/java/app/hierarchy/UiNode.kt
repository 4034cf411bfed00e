package app.hierarchy

/**
 * One element of a UI hierarchy, as every parser produces it. [parent] is the position of the
 * parent node in its [TextIndex], or -1 for a root.
 */
data class UiNode(
    val text: String = "",
    val resourceId: String = "",
    val className: String = "",
    val packageName: String = "",
    val contentDesc: String = "",
    val hintText: String = "",
    /** A resource-id not shaped `package:id/name`, as a Compose test tag is. */
    val testTag: String = "",
    val isClickable: Boolean = false,
    val isLongClickable: Boolean = false,
    val isEnabled: Boolean = true,
    val isFocusable: Boolean = false,
    val isFocused: Boolean = false,
    val isSelected: Boolean = false,
    val isScrollable: Boolean = false,
    val isPassword: Boolean = false,
    val isCheckable: Boolean = false,
    val isChecked: Boolean = false,
    val isHeading: Boolean = false,
    val isNotAccessibleFriendly: Boolean = false,
    /** A text field, or a node inside one. */
    val isInputField: Boolean = false,
    val bounds: Bounds,
    /** The XML `index` attribute. */
    val index: Int = 0,
    val parent: Int = -1,
    /** The position of the list item this node belongs to, or -1. */
    val listItemIndex: Int = -1,
    /** The item index within a detected list or grid, or -1. */
    val listIndex: Int = -1,
    /** "listItem" or "gridItem" for a node of a detected layout. */
    val listType: String = "",
    val elementId: String = "",
    val axValue: String = "",
    /** A caption or image node split out of a description by [LabelLayout]. */
    val syntheticIosSegment: Boolean = false,
    val webTree: String = "",
    val imageUrl: String = "",
    val axRole: Int = 0,
    val hiddenState: Boolean = false,
    val statusLabel: String = "",
    val sourceIndex: Int = -1,
    val imageClusterId: Int = -1,
    /** The form label of a text field. */
    val label: String = "",
    val isCustomView: Boolean = false,
) {
    /** A suggested test command: a short [label] and the [code] to run. */
    data class Command(val label: String, val code: String, val primary: Boolean = false)
}
