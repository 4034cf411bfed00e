/*
 * Walks every root of a TextIndex depth-first, turning each node with positive width and height
 * into a field record, appended in pre-order to one shared list. collectFields carries two values
 * down the recursion: whether an ancestor's class is an EditText variant, and the list-item
 * position, which a scrollable container resets for each direct child. buildField derives the
 * custom-view flag, test tag, input flag and label for one node. The label search climbs to the
 * parent and grandparent through findLabel, and idToLabel is used when that finds nothing.
 */
package app.hierarchy

/**
 * Collects every node of a [TextIndex] that has a non-empty area and enriches it for form analysis.
 *
 * Each collected node gets:
 *   1. Its text trimmed.
 *   2. For View/ViewGroup/FrameLayout nodes whose resource-id is missing or not of the form
 *      `package:id/name`: a flag, plus that resource-id when it is not blank.
 *   3. Whether it is a known EditText variant or lies inside one.
 *   4. The `index` of the list item (direct child of a RecyclerView, ListView, ViewPager, …)
 *      it belongs to, or -1.
 *   5. A label for EditText variants, password fields and nodes inside an EditText, taken from
 *      the content description or sibling text of the parent or grandparent, else derived
 *      from the resource-id.
 */
object FormFieldFinder {

    /**
     * Only these exact class names can be flagged by isCustomView.
     */
    private val containerClasses = setOf(
        "android.view.View",
        "android.view.ViewGroup",
        "android.widget.FrameLayout",
    )

    /**
     * Stored lowercase; callers lowercase className before the membership test, so matching
     * ignores case.
     */
    private val editTextClassNames = setOf(
        "android.widget.edittext",
        "android.widget.autocompletetextview",
        "android.widget.multiautocompletetextview",
        "android.widget.searchview",
        "android.inputmethodservice.extractedittext",
    )

    /**
     * Matched case-sensitively against className, unlike the EditText set.
     */
    private val scrollableClasses = setOf(
        "androidx.recyclerview.widget.RecyclerView",
        "android.widget.ListView",
        "android.widget.GridView",
        "android.widget.ExpandableListView",
        "androidx.viewpager.widget.ViewPager",
        "androidx.viewpager2.widget.ViewPager2",
    )

    fun extractFields(textIndex: TextIndex): List<UiNode> {
        val fields = ArrayList<UiNode>(textIndex.size())
        for (rootIndex in textIndex.rootIndexes()) {
            // Roots start outside any EditText and outside any list item (-1).
            collectFields(textIndex, rootIndex, fields, inEditText = false, listPosition = -1)
        }
        return fields
    }

    private fun collectFields(
        textIndex: TextIndex,
        nodeIndex: Int,
        fields: MutableList<UiNode>,
        inEditText: Boolean,
        listPosition: Int,
    ) {
        var childrenInEditText = inEditText
        var isScrollable = false

        // A zero-area node yields null and is not added, but its children are still visited; it
        // neither marks them as inside an EditText nor starts list items, so they inherit the
        // incoming values.
        val node = buildField(textIndex, nodeIndex, inEditText, listPosition)
        if (node != null) {
            if (node.className.lowercase() in editTextClassNames) {
                childrenInEditText = true
            }
            isScrollable = node.className in scrollableClasses
            fields.add(node)
        }

        for (childIndex in textIndex.childrenOf(nodeIndex)) {
            // Direct children of a list container start a new list item identified by their index
            val childListPosition = if (isScrollable) {
                // Deeper descendants keep this value, so a TextView two levels under a
                // RecyclerView child whose index is 3 gets listItemIndex 3.
                textIndex.getNode(childIndex).index
            } else {
                listPosition
            }
            collectFields(textIndex, childIndex, fields, childrenInEditText, childListPosition)
        }
    }

    private fun buildField(
        textIndex: TextIndex,
        nodeIndex: Int,
        inEditText: Boolean,
        listPosition: Int,
    ): UiNode? {
        val node = textIndex.getNode(nodeIndex)
        if (node.bounds.width <= 0 || node.bounds.height <= 0) return null

        val resourceId = node.resourceId
        val className = node.className
        val isCustomView = isCustomView(resourceId, className)
        val isInputClass = node.className.lowercase() in editTextClassNames
        // Only EditText variants, password nodes and anything nested in an EditText get a label;
        // every other node gets an empty one.
        val needsLabel = isInputClass || node.isPassword || inEditText

        val label = if (needsLabel) {
            // When findLabel finds nothing, the resource-id's name part is turned into words
            // instead.
            findLabel(textIndex, nodeIndex) ?: idToLabel(resourceId)
        } else ""

        // testTag holds the raw resource-id only for custom container views with a non-blank id;
        // isInputField is true for the EditText itself and for everything beneath it.
        return node.copy(
            text = node.text.trim(),
            listItemIndex = listPosition,
            testTag = if (isCustomView && resourceId.isNotBlank()) resourceId else "",
            isCustomView = isCustomView,
            isInputField = inEditText || isInputClass,
            label = label,
        )
    }

    // -------------------------------------------------------------------------
    // Label detection
    // -------------------------------------------------------------------------

    private fun findLabel(textIndex: TextIndex, nodeIndex: Int): String? {
        // A negative parent index marks a root, which has no surroundings to take a label from.
        val parentIndex = textIndex.getNode(nodeIndex).parent
        if (parentIndex < 0) return null

        val descLabel = textIndex.getNode(parentIndex).contentDesc.trim()
        if (descLabel.isNotBlank()) return descLabel

        // The parent's content description takes priority over sibling text; the node itself is
        // not counted as its own sibling.
        findSiblingLabel(textIndex, parentIndex, nodeIndex)?.let { return it }

        val grandIndex = textIndex.getNode(parentIndex).parent
        if (grandIndex < 0) return null

        val grandLabel = textIndex.getNode(grandIndex).contentDesc.trim()
        if (grandLabel.isNotBlank()) return grandLabel

        // At grandparent level the parent's subtree is skipped as a sibling, and the search ends
        // here without looking at higher ancestors.
        return findSiblingLabel(textIndex, grandIndex, parentIndex)
    }

    private fun findSiblingLabel(textIndex: TextIndex, parentIndex: Int, inputIndex: Int): String? {
        // The first child in childrenOf order with non-blank text wins; children whose lowercased
        // class contains "edittext" are passed over so an EditText's own text is not taken as a
        // label.
        for (childIndex in textIndex.childrenOf(parentIndex)) {
            if (childIndex == inputIndex) continue
            val text = textIndex.getNode(childIndex).text.trim()
            val className = textIndex.getNode(childIndex).className.lowercase()
            if (text.isNotBlank() && !className.contains("edittext")) return text
        }
        return null
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private fun isCustomView(resourceId: String, className: String): Boolean {
        if (className !in containerClasses) return false

        // Example: "com.app:id/login" matches the pattern, so the node is not custom; "login" or a
        // blank id does not, so it is.
        return resourceId.isBlank() || !resourceIdPattern.matches(resourceId)
    }

    private val resourceIdPattern = Regex("^[a-zA-Z][a-zA-Z0-9_.]*:id/.+$")

    /**
     * Tried in order against the lowercased id, so underscore forms come before their bare forms
     * and "edt" before "ed".
     */
    private val labelPrefixes = listOf(
        "edt_",
        "ed_",
        "et_",
        "txt_",
        "input_",
        "field_",
        "tf_",
        "edt",
        "ed",
        "et",
        "txt",
        "input",
        "field",
        "tf",
    )

    /**
     * Example: "com.app:id/et_firstName" gives "et_firstName", then "firstName" after stripping
     * "et_", then "first Name", then "First Name".
     */
    private fun idToLabel(resourceId: String): String {
        if (resourceId.isBlank()) return ""
        // An id without a slash is used whole.
        val id = resourceId.substringAfterLast("/")
        if (id.isBlank()) return ""

        // A prefix is removed only when something follows it, so an id of exactly "input" is kept
        // and becomes "Input"; the remaining text keeps its original casing.
        val stripped = labelPrefixes.firstOrNull { prefix ->
            id.lowercase().startsWith(prefix) && id.length > prefix.length
        }?.let { id.substring(it.length) } ?: id

        // Underscores and lower-to-upper transitions become spaces, empty words are dropped and
        // each word's first letter is uppercased; if nothing is left, as with "et__", the
        // unstripped id is returned.
        return stripped
            .replace("_", " ")
            .replace(camelCaseRegex) { m -> "${m.groupValues[1]} ${m.groupValues[2]}" }
            .split(" ")
            .filter { it.isNotBlank() }
            .joinToString(" ") { word -> word.capitalize() }
            .ifBlank { id }
    }

    /**
     * Splits only a lowercase letter followed by an uppercase one, so "URLField" stays one word.
     */
    private val camelCaseRegex = Regex("([a-z])([A-Z])")

    /**
     * Uppercases only the first character and leaves the rest as it is.
     */
    private fun String.capitalize(): String =
        if (isNotEmpty()) substring(0, 1).uppercase() + substring(1) else this
}
