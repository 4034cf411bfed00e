/*
 * Checks LayoutSolver, which filters nodes with canPlace and ranks them with sortIds under
 * PlacementRelation constraints. It also checks the strict parsing of relation names and target
 * indexes. placeable runs both steps over every node of the shared index.
 */
package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class LayoutSolverTest {
    /**
     * Positions: 0 is the frame, 1 is Title from 0 to 100, 2 starts at 200, 3 at 110, and 4 at 50,
     * overlapping Title. 5 is a second root at 400, and 6 has no bounds.
     */
    private val index = HierarchyParser2.parseHierarchy(
        """<hierarchy>
        <node bounds="[0,0][1000,1000]">
          <node text="Title" bounds="[0,0][1000,100]" />
          <node bounds="[0,200][1000,300]" />
          <node bounds="[0,110][1000,190]" />
          <node bounds="[0,50][1000,150]" />
        </node>
        <node bounds="[0,400][500,500]" />
        <node />
        </hierarchy>""",
    )

    private fun placeable(vararg constraints: Constraint): List<Int> {
        val solver = LayoutSolver(index, constraints.toList())
        return solver.sortIds(index.nodes.indices.filter(solver::canPlace))
    }

    @Test
    fun `filters and ranks candidates below a selected target`() {
        val below = PlacementRelation.parse("BELOW")
        // Target index 1 picks node 1, Title, whose bottom is 100. Below it lie 3, 2 and 5, in the
        // order of their gaps of 10, 100 and 300. Node 4 starts at 50 and is left out, as is the
        // frame.
        assertEquals(listOf(3, 2, 5), placeable(Constraint(below, listOf(3, 1), targetIndex = 1)))
        // Without an index the first target with bounds anchors: node 6 has none.
        assertEquals(listOf(3, 2, 5), placeable(Constraint(below, listOf(6, 1), targetIndex = null)))
        // With boundless node 6 as the only target there is no anchor, and nothing is placeable.
        assertEquals(emptyList<Int>(), placeable(Constraint(below, listOf(6), targetIndex = null)))
    }

    @Test
    fun `group constraints use the parent structure`() {
        // The other children of node 0 are returned, without Title itself.
        assertEquals(listOf(2, 3, 4), placeable(Constraint(PlacementRelation.SIBLING_OF, listOf(1), null)))
        // The frame, parent of node 1, is the only match even though the second target, node 5, is
        // a root.
        assertEquals(listOf(0), placeable(Constraint(PlacementRelation.CONTAINS_CHILD, listOf(1, 5), null)))
    }

    @Test
    fun `equal gaps are ranked by overlap, then kept in order`() {
        // Node 0 ends at 100 and the other three start at 100, so every gap is 0. Node 1 overlaps
        // node 0 horizontally by 100 pixels (900 to 1000); nodes 2 and 3 overlap it by 500.
        val touching = HierarchyParser2.parseHierarchy(
            """<hierarchy><node bounds="[0,0][1000,100]" /><node bounds="[900,100][1100,150]" />
            <node bounds="[0,100][500,150]" /><node bounds="[0,100][500,150]" /></hierarchy>""",
        )
        val solver = LayoutSolver(touching, listOf(Constraint(PlacementRelation.BELOW, listOf(0), null)))
        // With equal gaps, node 2 overlaps more than node 1 and ranks first.
        assertEquals(listOf(2, 1), solver.sortIds(listOf(1, 2)))
        // Nodes 2 and 3 have identical bounds and keep their input order, 3 before 2.
        assertEquals(listOf(3, 2), solver.sortIds(listOf(3, 2)))
    }

    @Test
    fun `relation names and target indexes are read strictly`() {
        // Relation names are matched with their case, so "below" is rejected.
        assertThrows(IllegalArgumentException::class.java) { PlacementRelation.parse("below") }
        // An index of -3 on two targets still yields the first target, while 5, past the end,
        // yields none.
        assertEquals(listOf(1), TargetSelector.selectTargets(listOf(1, 2), -3))
        assertEquals(emptyList<Int>(), TargetSelector.selectTargets(listOf(1, 2), 5))
    }
}
