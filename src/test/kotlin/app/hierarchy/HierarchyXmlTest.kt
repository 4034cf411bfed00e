/*
 * Checks HierarchyParser2 on uiautomator XML: parent links, flags, bounds, rotation and entity
 * decoding. It also checks a round trip through serialize and the partial result of malformed
 * input. The shared fixture holds a frame with two children, a second root, a quoted '>' inside an
 * attribute, and a node without bounds.
 */
package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HierarchyXmlTest {
    private val xml = """<?xml version='1.0' ?><hierarchy rotation="1">
        <node index="0" class="android.widget.FrameLayout" bounds="[0,0][1080,2400]">
          <node index="2" text="Tom &amp; &quot;Jerry&quot;&#10;&#x41;" hint='a > b' class="android.widget.EditText"
                clickable="true" enabled="false" password="true" NAF="true" bounds="[10,20][300,120]" />
          <node index="3" text="no bounds" web-tree="2" />
        </node>
        <node index="1" class="android.widget.Toast" bounds="[0,2300][1080,2400]"></node>
    </hierarchy>"""

    @Test
    fun `parses parents, flags, bounds, rotation and entities`() {
        val index = HierarchyParser2.parseHierarchy(xml)
        assertEquals(1, index.rotation)
        // The hierarchy element is not a node: the frame and the Toast are roots, and both inner
        // nodes point at position 0.
        assertEquals(listOf(-1, 0, 0, -1), index.nodes.map { it.parent })
        assertEquals(listOf(0, 3), index.rootIndexes())
        assertEquals(listOf(1, 2), index.childrenOf(0))
        val field = index.getNode(1)
        // &amp;, &quot;, &#10; and &#x41; decode to an ampersand, a double quote, a newline and A.
        assertEquals("Tom & \"Jerry\"\nA", field.text)
        // The '>' inside the single-quoted hint does not close the tag.
        assertEquals("a > b", field.hintText)
        assertEquals(Bounds(10, 20, 300, 120), field.bounds)
        assertEquals(2, field.index)
        assertTrue(field.isClickable && field.isPassword && field.isNotAccessibleFriendly)
        assertFalse(field.isEnabled || field.isChecked)
        // A node without a bounds attribute is kept with emptyBounds, and its web-tree value is
        // still read.
        assertEquals(HierarchyParser2.emptyBounds, index.getNode(2).bounds)
        assertEquals("2", index.getNode(2).webTree)
    }

    @Test
    fun `written XML parses back to the same nodes`() {
        val index = HierarchyParser2.parseHierarchy(xml)
        val again = HierarchyParser2.parseHierarchy(HierarchyParser2.serialize(index))
        // Equality covers every UiNode field, so a field that serialize leaves out makes this
        // comparison fail.
        assertEquals(index.nodes, again.nodes)
        assertEquals(index.rotation, again.rotation)
    }

    @Test
    fun `malformed XML keeps what parsed before the fault`() {
        // A lone node outside a hierarchy element yields an empty index.
        assertTrue(HierarchyParser2.parseHierarchy("<node text='a' />").isEmpty)
        val index = HierarchyParser2.parseHierarchy(
            """<hierarchy><nodes /><node text="a" bounds="[-1,0][10,10]" /><node text="b > c" bounds="[0,0][5,5]""",
        )
        // <nodes /> is not read as a node, and the last node is dropped because its bounds quote
        // never closes, so only "a" remains.
        assertEquals(listOf("a"), index.nodes.map { it.text })
        // [-1,0][10,10], with its negative left edge, is stored as emptyBounds.
        assertEquals(HierarchyParser2.emptyBounds, index.getNode(0).bounds)
    }
}
