/*
 * Checks SnapshotDecoder on desktop accessibility JSON: scaling into a device size, role mapping,
 * image clusters and caption splitting. It also checks that unusable input decodes to nothing.
 * snapshot places any extra elements after a 400 by 800 root group that fills the captured area.
 */
package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SnapshotDecoderTest {
    private fun snapshot(vararg elements: String) =
        """{"x":0,"y":0,"width":400,"height":800,"elements":[
        {"role":"AXGroup","x":0,"y":0,"width":400,"height":800},${elements.joinToString(",")}]}"""

    @Test
    fun `decodes a snapshot into mapped nodes and splits a caption`() {
        val raw = """{"x":0,"y":0,"width":600,"height":900,"elements":[
            {"role":"AXWindow","x":0,"y":0,"width":600,"height":900},
            {"role":"AXGroup","x":100,"y":50,"width":400,"height":800},
            {"role":"AXButton","identifier":"ok","title":"OK","x":110,"y":60,"width":100,"height":40},
            {"role":"AXTextField","x":110,"y":110,"width":200,"height":30},
            {"role":"AXImage","x":300,"y":100,"width":50,"height":50},
            {"role":"AXImage","x":350,"y":100,"width":50,"height":50},
            {"role":"AXImage","x":300,"y":200,"width":50,"height":50},
            {"role":"AXCell","description":"Beach","x":100,"y":300,"width":150,"height":150},
            {"role":"AXCell","description":"Beach","x":300,"y":300,"width":150,"height":150,"index":8}]}"""
        // The window is left out. The 400 by 800 group at (100,50) fills the 800 by 1600 target at
        // scale 2, so OK at (110,60), 100 by 40, maps to (20,20) to (220,100).
        val nodes = SnapshotDecoder.decodeElements(raw, 800, 1600)

        assertEquals(10, nodes.size)
        val ok = nodes[1]
        assertEquals("AXButton" to "OK", ok.className to ok.text)
        assertEquals(Bounds(20, 20, 220, 100), ok.bounds)
        assertTrue(ok.isClickable && !ok.isInputField)
        assertEquals("ok", ok.elementId)
        assertTrue(nodes[2].isInputField)
        // The images at x 300 and 350 share an edge and form cluster 0. The one at y 200 starts 50
        // below them and forms cluster 1.
        assertEquals(listOf(-1, -1, -1, 0, 0, 1, -1, -1), nodes.take(8).map { it.imageClusterId })

        val cell = nodes[6].bounds
        // Both cells carry Beach, yet only two synthetic nodes follow the eight mapped ones, and
        // both lie inside the first cell, nodes[6].
        val (caption, image) = nodes.drop(8)
        assertEquals("AXStaticText" to "Beach", caption.className to caption.text)
        assertEquals("AXImage" to "Beach", image.className to image.contentDesc)
        // The caption is placed at or below the bottom of the image.
        assertTrue(caption.bounds.top >= image.bounds.bottom)
        for (b in listOf(caption.bounds, image.bounds)) {
            assertTrue(cell.contains(b.left, b.top) && cell.contains(b.right - 1, b.bottom - 1))
        }
    }

    @Test
    fun `unusable snapshots decode to nothing`() {
        val denied = """{"width":10,"height":10,"error":"accessibility_denied"}"""
        // The error accessibility_denied is reported as denied; an ordinary snapshot is not.
        assertTrue(SnapshotDecoder.containsAccessDenied(denied))
        assertFalse(SnapshotDecoder.containsAccessDenied(snapshot()))
        // A denied reply, an empty string, an empty object, broken JSON and a snapshot without
        // elements all decode to an empty list.
        for (raw in listOf(denied, "", "{}", "{not json", """{"width":400,"height":20}""")) {
            assertEquals(emptyList<UiNode>(), SnapshotDecoder.decodeElements(raw, 400, 800))
        }
    }

    @Test
    fun `a repeated caption is laid out once, below the image`() {
        val nodes = SnapshotDecoder.decodeElements(
            snapshot("""{"role":"AXCell","description":"Beach, Sunset, beach, Photo of the sea","x":0,"y":100,"width":300,"height":300}"""),
            400, 800,
        )
        // Four comma segments, where beach repeats Beach apart from case, give three synthetic
        // nodes.
        val (image, first, second) = nodes.filter { it.syntheticIosSegment }.also { assertEquals(3, it.size) }
        // The image segment, Photo of the sea, comes first, followed by the captions in their
        // written order.
        assertEquals(listOf("Photo of the sea", "Beach", "Sunset"), listOf(image.contentDesc, first.text, second.text))
        // The captions stack below the image, each below the one before it.
        assertTrue(image.bounds.bottom <= first.bounds.top && first.bounds.bottom <= second.bounds.top)
    }
}
