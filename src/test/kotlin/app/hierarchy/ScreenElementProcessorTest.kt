/*
 * Checks ScreenElementProcessor.labelElements: text bounds shrink inside their node, and the rows
 * of a scroll view are numbered as list items.
 */
package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScreenElementProcessorTest {
    @Test
    fun `trims text bounds and labels list items`() {
        val rows = (0 until 3).joinToString("") { i ->
            val top = 100 + i * 200
            """<node class="android.widget.LinearLayout" clickable="true" bounds="[0,$top][1080,${top + 200}]">
            <node class="android.widget.TextView" text="Row $i" bounds="[0,${top + 50}][1080,${top + 150}]" /></node>"""
        }
        val nodes = HierarchyParser2.parseHierarchy(
            """<hierarchy><node class="android.widget.TextView" text="Hi" bounds="[0,0][1000,48]" />
            <node class="android.widget.ScrollView" scrollable="true" bounds="[0,100][1080,700]">$rows</node></hierarchy>""",
        ).nodes
        val labelled = ScreenElementProcessor.labelElements(nodes)

        val hi = labelled[0].bounds
        // The bounds of Hi stay inside [0,0][1000,48]: the left edge stays at 0, while the right,
        // top and bottom edges move inward.
        assertTrue(hi.left == 0 && hi.right < 1000 && hi.top > 0 && hi.bottom < 48)
        // Neither the Hi text nor the ScrollView belongs to a list, so both keep -1.
        assertEquals(-1 to "", labelled[0].listIndex to labelled[0].listType)
        assertEquals(-1, labelled[1].listIndex)
        // Each clickable row and the text inside it share one list position, giving 0, 0, 1, 1, 2,
        // 2.
        assertEquals(listOf(0, 0, 1, 1, 2, 2), labelled.drop(2).map { it.listIndex })
        assertTrue(labelled.drop(2).all { it.listType == "listItem" })
    }
}
