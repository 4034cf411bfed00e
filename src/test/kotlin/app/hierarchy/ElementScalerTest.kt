/*
 * Checks that ElementScaler.scaleElements maps a landscape hierarchy into a portrait video size
 * and trims node texts, and that an empty parse scales to nothing.
 */
package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ElementScalerTest {
    @Test
    fun `scales a landscape hierarchy into a portrait video by swapping axes`() {
        val index = HierarchyParser2.parseHierarchy(
            """<hierarchy>
            <node bounds="[0,0][100,100]" />
            <node web-tree="4" bounds="[0,0][844,390]">
              <node text=" Hi " content-desc=" Hello " bounds="[10,20][110,120]" />
              <node web-tree="2" bounds="[10,20][110,120]" />
              <node bounds="[900,0][1000,100]" />
            </node>
            </hierarchy>""",
        )
        val scaled = ElementScaler.scaleElements(index, 1170, 2532)
        // Only two nodes come out, both scaled by 3. The 844 by 390 landscape frame swapped to 390
        // by 844 fits 1170 by 2532 at 1170 / 390 = 2532 / 844 = 3, so [10,20][110,120] becomes
        // 30,60 to 330,360.
        assertEquals(listOf(Bounds(0, 0, 300, 300), Bounds(30, 60, 330, 360)), scaled.map { it.bounds })
        assertEquals("Hi" to "Hello", scaled[1].text to scaled[1].contentDesc)
        assertTrue(ElementScaler.scaleElements(HierarchyParser2.parseHierarchy(""), 1170, 2532).isEmpty())
    }
}
