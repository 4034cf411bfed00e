/*
 * Checks findSmallestAt, textsOf, idsOf and simpleClassNames over nodes from one FrameLayout whose
 * children overlap. The nodes are extracted once and shared by both tests, so a change to the
 * fixture affects every assertion.
 */
package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ElementSelectionTest {
    private val nodes = FormFieldFinder.extractFields(
        HierarchyParser2.parseHierarchy(
            """<hierarchy>
            <node class="android.widget.FrameLayout" bounds="[0,0][1000,1000]">
              <node text="b  two" class="android.widget.TextView" resource-id="app:id/title" bounds="[500,0][600,50]" />
              <node text="a one" class="android.widget.TextView" bounds="[0,0][100,50]" />
              <node class="UIAccessibilityElement" resource-id="app:id/hidden" bounds="[0,50][100,90]" />
              <node text="a  one" class="android.widget.Button" resource-id="app:id/ok" bounds="[0,100][100,150]" />
              <node class="android.view.View" resource-id=" tag " bounds="[0,100][100,150]" />
              <node class="android.view.View" bounds="[0,100][100,150]" />
            </node>
            </hierarchy>""",
        ),
    )

    @Test
    fun `queries find the smallest node at a point, texts and ids`() {
        // At (50,25) both the 1000 by 1000 frame and the 100 by 50 TextView contain the point, and
        // the smaller one is expected.
        assertEquals("a one", nodes.findSmallestAt(50, 25)?.text)
        // Same area: the labelled Button outranks the later tagged View, which outranks the bare one.
        assertEquals("a  one", nodes.findSmallestAt(50, 120)?.text)
        assertEquals(" tag ", nodes.filter { it.text.isEmpty() }.findSmallestAt(50, 120)?.testTag)
        // x = 1000 is the frame's exclusive right edge, so no node contains the point and the
        // result is null.
        assertNull(nodes.findSmallestAt(1000, 500))
        // The texts come back sorted, with runs of spaces collapsed to one and duplicates dropped:
        // "a one" and "a  one" give a single "a one".
        assertEquals(listOf("a one", "b two"), nodes.textsOf())
        // Only the test tag is returned, trimmed from " tag "; the package-shaped app:id ids do
        // not appear.
        assertEquals(listOf("tag"), nodes.idsOf())
    }

    @Test
    fun `simpleClassNames gives class names after the last dot, without accessibility elements`() {
        // Each class name appears once, and the UIAccessibilityElement node is left out.
        assertEquals(listOf("TextView", "FrameLayout", "Button", "View"), nodes.simpleClassNames())
    }
}
