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
    fun `two carousels of the same length are both kept`() {
        val nodes = HierarchyParser2.parseHierarchy("<hierarchy>${carousel(100)}${carousel(500)}</hierarchy>").nodes
        val lists = LayoutPlanner.buildLayouts(nodes)
        assertEquals(listOf(ListType.CAROUSEL, ListType.CAROUSEL), lists.map { it.type })
        assertEquals(listOf(110, 510), lists.map { it.items.first().bounds.top })
    }
}
