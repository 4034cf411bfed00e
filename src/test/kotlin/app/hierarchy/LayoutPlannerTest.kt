/*
 * Checks LayoutPlanner.buildLayouts on generated fixtures: a list found from item indexes, a
 * two-column grid in a scroll view, and two carousels of the same length. carousel builds a
 * scrollable 1080 by 300 strip of four clickable cards, each 250 wide and 280 tall, placed 270
 * apart.
 */
package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LayoutPlannerTest {
    /** A scrollable row of four clickable cards at [top]. */
    private fun carousel(top: Int): String {
        val cards = (0 until 4).joinToString("") { i ->
            """<node clickable="true" bounds="[${i * 270},${top + 10}][${i * 270 + 250},${top + 290}]" />"""
        }
        return """<node scrollable="true" bounds="[0,$top][1080,${top + 300}]">$cards</node>"""
    }

    @Test
    fun `detects a list from its item indexes and a grid in a scrollable container`() {
        // Three 200-pixel rows with index 0, 1 and 2, each holding one text node.
        val rows = (0 until 3).joinToString("") { i ->
            """<node index="$i" class="android.widget.LinearLayout" bounds="[0,${i * 200}][1080,${i * 200 + 200}]">
            <node text="Row $i" class="android.widget.TextView" bounds="[20,${i * 200 + 50}][500,${i * 200 + 150}]" /></node>"""
        }
        // Four 500-pixel cards, left at 0 or 540 and top at 1000 or 1540, built row by row:
        // (0,1000), (540,1000), (0,1540), (540,1540).
        val cards = listOf(0, 540).flatMap { top -> listOf(0, 540).map { left -> left to top + 1000 } }
            .joinToString("") { (l, t) -> """<node clickable="true" bounds="[$l,$t][${l + 500},${t + 500}]" />""" }
        val index = HierarchyParser2.parseHierarchy(
            """<hierarchy><node class="android.widget.FrameLayout" bounds="[0,0][1080,2200]">
            <node class="androidx.recyclerview.widget.RecyclerView" bounds="[0,0][1080,600]">$rows</node>
            <node class="android.widget.ScrollView" scrollable="true" bounds="[0,1000][1080,2100]">$cards</node>
            </node></hierarchy>""",
        )
        val lists = LayoutPlanner.buildLayouts(FormFieldFinder.extractFields(index))
        // The list comes first with one column, then the grid, whose cards at left 0 and 540 make
        // two columns.
        assertEquals(listOf(ListType.LIST to 1, ListType.GRID to 2), lists.map { it.type to it.columns })
        assertEquals(listOf(0, 1, 2), lists[0].items.map { it.row })
        // The item's bounds are those of the whole row, [0,200][1080,400], not of its text.
        assertEquals(Bounds(0, 200, 1080, 400), lists[0].items[1].bounds)
        assertEquals(listOf(0 to 0, 0 to 1, 1 to 0, 1 to 1), lists[1].items.map { it.row to it.col })
    }

    @Test
    fun `two carousels of the same length are both kept`() {
        // The strips start at tops 100 and 500, so their cards start 10 lower, at 110 and 510.
        val nodes = HierarchyParser2.parseHierarchy("<hierarchy>${carousel(100)}${carousel(500)}</hierarchy>").nodes
        val lists = LayoutPlanner.buildLayouts(nodes)
        assertEquals(listOf(ListType.CAROUSEL, ListType.CAROUSEL), lists.map { it.type })
        // Both carousels are kept in document order, told apart by the top of their first card.
        assertEquals(listOf(110, 510), lists.map { it.items.first().bounds.top })
    }
}
