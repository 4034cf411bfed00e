package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ElementSelectionTest {
    private val nodes = HierarchyParser2.parseHierarchy(
        """<hierarchy>
        <node class="android.widget.TextView" resource-id="app:id/title" bounds="[0,0][100,50]" />
        <node class="UIAccessibilityElement" resource-id="app:id/hidden" bounds="[0,50][100,90]" />
        <node class="android.widget.Button" resource-id="app:id/ok" bounds="[0,100][100,150]" />
        <node class="TextView" resource-id="plain" bounds="[0,200][100,250]" />
        </hierarchy>""",
    ).nodes

    @Test
    fun `simpleClassNames gives class names after the last dot, without accessibility elements`() {
        assertEquals(listOf("TextView", "Button"), nodes.simpleClassNames())
    }
}
