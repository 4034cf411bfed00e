/*
 * Scans hierarchy XML by hand into a flat node list in which each node stores the list position of
 * its parent, then wraps that list and the root's rotation in a TextIndex. parseHierarchy moves a
 * cursor forward through NodeScanner.advance until it returns -1. The scanner keeps a stack of
 * open node positions, pushing on each node tag that is not self-closing and popping on each
 * closing tag, so a node's parent is whatever is on top when its tag is read. AttributeParser
 * supplies the attribute map, buildNode turns it into a UiNode, and serialize hands the index to
 * HierarchyWriter.
 */
package app.hierarchy

/**
 * Parses hierarchy XML into a [TextIndex] and serializes it back.
 */
object HierarchyParser2 {

    /** A bounds value representing missing/unknown coordinates. */
    val emptyBounds = Bounds(-1, -1, -1, -1)

    // --- Public API ----------------------------------------------------------

    /**
     * Parses hierarchy XML into a TextIndex.
     */
    fun parseHierarchy(xml: String): TextIndex {
        val hierarchyIdx = xml.indexOf("<hierarchy")
        // Input without a hierarchy tag yields the empty index rather than an error.
        if (hierarchyIdx < 0) return TextIndex.emptyIndex

        // 10 is the length of "<hierarchy", so attribute parsing starts right after the tag name.
        val open = AttributeParser.parseAttributes(xml, hierarchyIdx + 10)
        // A missing or non-numeric rotation becomes 0.
        val rotation = open.first["rotation"]?.toIntOrNull() ?: 0

        val scanner = NodeScanner(xml)
        var cursor = hierarchyIdx
        // Each advance returns a later cursor or -1, so the loop ends after the last tag or at an
        // unterminated node tag, keeping the nodes already read.
        while (cursor >= 0) {
            cursor = scanner.advance(cursor)
        }

        return TextIndex(scanner.nodes, rotation)
    }

    /**
     * Serializes the TextIndex back into an XML string.
     */
    fun serialize(textIndex: TextIndex): String = HierarchyWriter.toXml(textIndex)

    // --- Imperative state-machine parser -------------------------------------

    private fun isTagBoundary(xml: String, pos: Int): Boolean {
        if (pos >= xml.length) return false
        val ch = xml[pos]
        return ch.isWhitespace() || ch == '>' || ch == '/'
    }

    private class NodeScanner(private val xml: String) {
        /**
         * Capacity assumes about one node per 300 characters.
         */
        val nodes = ArrayList<UiNode>(xml.length / 300 + 1)
        private val openIndices = ArrayList<Int>()

        fun advance(cursor: Int): Int {
            val idx = xml.indexOf('<', cursor)
            // A '<' that is the last character cannot start a tag, so scanning stops.
            if (idx < 0 || idx + 1 >= xml.length) return -1

            // Any other tag, such as the XML declaration or the closing hierarchy tag, is passed
            // over one character at a time.
            return when {
                xml.startsWith("</node", idx) -> {
                    // A closing tag with nothing open is ignored instead of failing.
                    if (openIndices.isNotEmpty()) openIndices.removeAt(openIndices.size - 1)
                    idx + 2
                }

                // The boundary check keeps a name such as "<nodes" from being read as a node.
                xml.startsWith("<node", idx) && isTagBoundary(xml, idx + 5) -> {
                    parseNode(idx)
                }

                else -> idx + 1
            }
        }

        private fun parseNode(idx: Int): Int {
            // 5 skips past "<node".
            val result = AttributeParser.parseAttributes(xml, idx + 5)
            val tagEnd = result.second
            // An unterminated tag ends the whole scan.
            if (tagEnd < 0) return -1

            val attrs = result.first
            // Nodes are added in document order, so a parent always sits at a lower position than
            // its children; roots get -1.
            val parentIndex = openIndices.lastOrNull() ?: -1
            nodes.add(buildNode(attrs, parentIndex))

            // A self-closing tag has no children, so it never becomes the current parent
            if (xml[tagEnd - 1] != '/') openIndices.add(nodes.size - 1)
            return tagEnd + 1
        }
    }

    private fun buildNode(attrs: Map<String, String>, parentIndex: Int): UiNode {
        // A missing bounds attribute and one that parseBounds rejects both fall back to
        // emptyBounds.
        val bounds = attrs["bounds"]?.let { parseBounds(it) ?: emptyBounds } ?: emptyBounds

        // Enabled defaults to true and only a case-insensitive "false" clears it, while the other
        // flags default to false; a missing or non-numeric index becomes 0.
        return UiNode(
            text = attrs["text"] ?: "",
            resourceId = attrs["resource-id"] ?: "",
            className = attrs["class"] ?: "",
            packageName = attrs["package"] ?: "",
            contentDesc = attrs["content-desc"] ?: "",
            isClickable = attrs.isTrueAttribute("clickable"),
            isLongClickable = attrs.isTrueAttribute("long-clickable"),
            isEnabled = attrs["enabled"]?.let { !it.equals("false", ignoreCase = true) } ?: true,
            isFocused = attrs.isTrueAttribute("focused"),
            isSelected = attrs.isTrueAttribute("selected"),
            isScrollable = attrs.isTrueAttribute("scrollable"),
            isPassword = attrs.isTrueAttribute("password"),
            bounds = bounds,
            isNotAccessibleFriendly = attrs.isTrueAttribute("NAF"),
            hintText = attrs["hint"] ?: "",
            isCheckable = attrs.isTrueAttribute("checkable"),
            isChecked = attrs.isTrueAttribute("checked"),
            isFocusable = attrs.isTrueAttribute("focusable"),
            index = attrs["index"]?.toIntOrNull() ?: 0,
            parent = parentIndex,
            webTree = attrs["web-tree"] ?: "",
        )
    }

    private fun Map<String, String>.isTrueAttribute(name: String): Boolean {
        // A missing attribute gives null, which never equals "true", so an absent flag is false.
        return this[name].equals("true", ignoreCase = true)
    }

    /**
     * Parses bounds from the Android accessibility format: `[x1,y1][x2,y2]` -> [Bounds]
     */
    fun parseBounds(boundsStr: String): Bounds? {
        // Any minus sign rejects the whole string, so negative coordinates end up as emptyBounds.
        if (boundsStr.contains('-')) return null

        val vals = intArrayOf(0, 0, 0, 0)
        var count = 0
        var i = 0

        // Non-digit characters are skipped and the first four digit runs are read;
        // "[0,84][1080,2400]" gives 0, 84, 1080, 2400.
        while (i < boundsStr.length && count < 4) {
            if (boundsStr[i] !in '0'..'9') {
                i++
                continue
            }

            val end = i.skipDigits(boundsStr)
            // A run too large for Int makes toIntOrNull return null, which rejects the bounds.
            vals[count++] = boundsStr.substring(i, end).toIntOrNull() ?: return null
            i = end
        }

        // Fewer than four numbers gives null; anything after the fourth is ignored.
        return if (count == 4) Bounds(vals[0], vals[1], vals[2], vals[3]) else null
    }

    private fun Int.skipDigits(text: String): Int {
        var i = this
        while (i < text.length && text[i] in '0'..'9') i++
        return i
    }

    // --- Bounds validation ---------------------------------------------------

    fun isValidBounds(bounds: Bounds): Boolean = bounds != emptyBounds
}
