/*
 * Builds hierarchy XML from a TextIndex: an XML declaration, a hierarchy element with the
 * rotation, then each root's subtree written depth-first by writeNode. writeNode emits one node
 * element with its parsed attributes and recurses into children in childrenOf order. A childless
 * node is closed with "/>", so HierarchyParser2's open-node stack stays balanced when the text is
 * read back. String values go through writeAttribute, which escapes markup characters and line
 * breaks.
 */
package app.hierarchy

/**
 * Serializes a [TextIndex] back into the Android accessibility hierarchy XML format.
 */
object HierarchyWriter {

    fun toXml(textIndex: TextIndex): String {
        // Capacity allows about 320 characters per node plus room for the header.
        val builder = StringBuilder(textIndex.size() * 320 + 128)
        builder.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>")
        builder.append("<hierarchy rotation=\"").append(textIndex.rotation).append("\">")
        // Roots are written in the order rootIndexes returns them.
        for (index in textIndex.rootIndexes()) {
            writeNode(builder, textIndex, index)
        }
        builder.append("</hierarchy>")
        return builder.toString()
    }

    private fun writeNode(builder: StringBuilder, textIndex: TextIndex, index: Int) {
        val node = textIndex.getNode(index)
        // Only parsed attributes are written. Derived fields such as `label`, `listItemIndex` and
        // `isInputField` are not.
        builder.append("<node index=\"").append(node.index).append('"')
        // String attributes are written even when empty, so every node carries text, hint,
        // resource-id, class, package and content-desc.
        writeAttribute(builder, "text", node.text)
        writeAttribute(builder, "hint", node.hintText)
        writeAttribute(builder, "resource-id", node.resourceId)
        writeAttribute(builder, "class", node.className)
        writeAttribute(builder, "package", node.packageName)
        writeAttribute(builder, "content-desc", node.contentDesc)
        writeBooleanAttribute(builder, "checkable", node.isCheckable)
        writeBooleanAttribute(builder, "checked", node.isChecked)
        writeBooleanAttribute(builder, "clickable", node.isClickable)
        writeBooleanAttribute(builder, "enabled", node.isEnabled)
        writeBooleanAttribute(builder, "focusable", node.isFocusable)
        writeBooleanAttribute(builder, "focused", node.isFocused)
        writeBooleanAttribute(builder, "scrollable", node.isScrollable)
        writeBooleanAttribute(builder, "long-clickable", node.isLongClickable)
        writeBooleanAttribute(builder, "password", node.isPassword)
        writeBooleanAttribute(builder, "selected", node.isSelected)
        // NAF is written only when true, unlike the other flags, which always appear with their
        // value.
        if (node.isNotAccessibleFriendly) writeBooleanAttribute(builder, "NAF", true)
        // Bounds equal to emptyBounds are left out, so a node parsed without bounds reads back
        // with emptyBounds again.
        if (HierarchyParser2.isValidBounds(node.bounds)) {
            val bounds = node.bounds
            builder.append(" bounds=\"[").append(bounds.left).append(',').append(bounds.top)
                .append("][").append(bounds.right).append(',').append(bounds.bottom).append("]\"")
        }
        // web-tree appears only on nodes where it is non-empty.
        if (node.webTree.isNotEmpty()) writeAttribute(builder, "web-tree", node.webTree)

        val childIndices = textIndex.childrenOf(index)
        // The self-closing form tells the parser the node has no children, so it never becomes a
        // parent.
        if (childIndices.isEmpty()) {
            builder.append(" />")
            return
        }

        builder.append('>')
        for (childIndex in childIndices) {
            writeNode(builder, textIndex, childIndex)
        }
        builder.append("</node>")
    }

    /**
     * The value is wrapped in double quotes with each special character escaped; newline and
     * carriage return become numeric references so line breaks survive inside the attribute.
     */
    private fun writeAttribute(builder: StringBuilder, name: String, value: String) {
        builder.append(' ').append(name).append("=\"")
        for (char in value) {
            when (char) {
                '&' -> builder.append("&amp;")
                '<' -> builder.append("&lt;")
                '>' -> builder.append("&gt;")
                '"' -> builder.append("&quot;")
                '\'' -> builder.append("&apos;")
                '\n' -> builder.append("&#10;")
                '\r' -> builder.append("&#13;")
                else -> builder.append(char)
            }
        }
        builder.append('"')
    }

    private fun writeBooleanAttribute(builder: StringBuilder, name: String, value: Boolean) {
        // StringBuilder appends the Boolean as "true" or "false", which is the form
        // isTrueAttribute reads back.
        builder.append(' ').append(name).append("=\"").append(value).append('"')
    }
}
