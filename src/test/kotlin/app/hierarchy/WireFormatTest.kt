/*
 * Checks that HierarchyParser turns compact JSON view trees from Android and iOS into indexes of
 * nodes, that parseReply unpacks a gzipped, Base64-encoded tree or a bare unchanged
 * acknowledgement, and that SnapshotParser reads a WebDriverAgent source. Each test builds its
 * input inline and asserts on the nodes it gets back, so the JSON keys used here are the format
 * the parsers expect.
 */
package app.hierarchy

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WireFormatTest {
    /**
     * The shared Android tree: "s" is a string table that "c" and "k" index into, "pkg" names the
     * app, and "p" gives the index of the parent node. It is reused gzipped in the reply test.
     */
    private val android = """{"v":1,"tok":"t1","pkg":"com.app","rot":3,
        "s":["android.widget.FrameLayout","android.widget.EditText","com.other"],"n":[
        {"c":0,"b":[0,0,1080,2400]},
        {"p":0,"c":1,"k":2,"a":"et_name","t":"Ann","h":"Name","f":1029,"i":4,"w":2,"b":[10,20,100,50]},
        {"p":0,"g":"close","f":8,"b":[-5,0,10,10]}]}"""

    @Test
    fun `android layout reads the string table and the flag mask`() {
        val index = HierarchyParser.parseJson(android)
        assertEquals(3, index.rotation)
        assertEquals("t1", index.token)
        assertEquals("com.app", index.getNode(0).packageName)
        val field = index.getNode(1)
        assertEquals("android.widget.EditText", field.className)
        assertEquals("com.other", field.packageName)
        // The bare id "et_name" gets the app package from "pkg" as a prefix, even though this
        // node's own package is "com.other" via "k".
        assertEquals("com.app:id/et_name", field.resourceId)
        assertEquals("Ann" to "Name", field.text to field.hintText)
        assertTrue(field.isFocusable && field.isClickable && field.isPassword && field.isEnabled)
        assertFalse(field.isSelected || field.isChecked)
        assertEquals(4, field.index)
        assertEquals(-1, field.listItemIndex)
        assertEquals(0, field.parent)
        // The test expects "w" 2 to give this label, and the iOS test expects "w" 1 to give
        // "in-app".
        assertEquals("loading", field.statusLabel)
        // "b" holds left, top, width and height: [10,20,100,50] becomes right 10+100=110 and
        // bottom 20+50=70.
        assertEquals(Bounds(10, 20, 110, 70), field.bounds)
        val close = index.getNode(2)
        assertEquals("com.app:id/close" to "close", close.resourceId to close.contentDesc)
        assertFalse(close.isEnabled)
        // A box with a negative left, [-5,0,10,10], is replaced by the shared empty bounds instead
        // of being kept.
        assertEquals(HierarchyParser2.emptyBounds, close.bounds)
    }

    @Test
    fun `ios layout maps roles through AxRoleMapper`() {
        val index = HierarchyParser.parseJson(
            """{"v":1,"os":"ios","tok":"t2","scale":3.0,"n":[
            {"e":9,"d":"Save","f":512,"b":[0,0,100,40]},
            {"p":0,"e":1,"t":"5","h":"Age","f":40,"kb":1,"w":1,"b":[0,50,100,40]}]}""",
        )
        assertEquals(3.0, index.scale)
        val save = index.getNode(0)
        // On iOS the class name comes from the numeric role "e" rather than a string table, so 9
        // gives "AXButton".
        assertEquals("AXButton" to "Save", save.className to save.text)
        assertTrue(save.isClickable && save.isSelected && save.isEnabled)
        val link = index.getNode(1)
        assertEquals("5" to "Age", link.text to link.hintText)
        assertTrue(link.isClickable && link.isHeading)
        assertFalse(link.isEnabled)
        assertEquals("in-app", link.statusLabel)
        assertEquals(0, link.parent)
        // The same width and height rule as on Android: [0,50,100,40] gives bottom 50+40=90.
        assertEquals(Bounds(0, 50, 100, 90), link.bounds)
    }

    @Test
    fun `reply carries a gzipped tree or an unchanged ack`() {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(android.toByteArray()) }
        val gz = Base64.getEncoder().encodeToString(bytes.toByteArray())
        // The payload is gzipped and Base64-encoded before parsing, so parseReply must reverse
        // both steps to count the three nodes.
        val reply = HierarchyParser.parseReply(Json.parseToJsonElement("""{"tok":"t9","gz":"$gz"}"""))
        assertEquals("t9", reply.token)
        assertFalse(reply.unchanged)
        assertEquals(3, reply.root!!.size())

        val ack = HierarchyParser.parseReply(Json.parseToJsonElement("""{"unchanged":true,"tok":"t9"}"""))
        assertTrue(ack.unchanged)
        // An acknowledgement keeps its token but has no tree, so callers must check unchanged
        // before they use root.
        assertNull(ack.root)
    }

    @Test
    fun `a reply without tok, another version or malformed nodes is refused`() {
        assertThrows(IllegalArgumentException::class.java) {
            HierarchyParser.parseReply(Json.parseToJsonElement("""{"n":[]}"""))
        }
        val version = assertThrows(IllegalArgumentException::class.java) { HierarchyParser.parseJson("""{"v":2,"n":[]}""") }
        assertEquals("unsupported hierarchy format v2", version.message)
        val table = assertThrows(IllegalArgumentException::class.java) {
            HierarchyParser.parseJson("""{"v":1,"s":[],"n":[{"c":5}]}""")
        }
        assertTrue(table.message!!.startsWith("malformed hierarchy"))
    }

    @Test
    fun `a WebDriverAgent source is routed to its parser`() {
        val index = SnapshotParser.parseSnapshot(
            """{"axElement":{"elementType":2,"enabled":true,"frame":{"X":0,"Y":0,"Width":390,"Height":844},"children":[
            {"elementType":49,"identifier":"email","placeholderValue":"Email","hasFocus":true,"enabled":true,
             "frame":{"X":10.4,"Y":20,"Width":10.4,"Height":30}},
            {"elementType":9,"title":"Go","selected":true,"frame":{"X":0,"Y":100,"Width":50,"Height":50}}]}}""",
        )
        assertEquals(listOf(-1, 0, 0), index.nodes.map { it.parent })
        val email = index.getNode(1)
        assertEquals("AXTextField", email.className)
        assertEquals("Email" to "Email", email.text to email.hintText)
        assertEquals("email" to "email", email.resourceId to email.elementId)
        assertTrue(email.isInputField && email.isFocused)
        assertFalse(email.isSelected)
        // Fractional frames are rounded at each edge: left 10.4 gives 10, and right 10.4+10.4=20.8
        // gives 21.
        assertEquals(Bounds(10, 20, 21, 50), email.bounds)
        val go = index.getNode(2)
        assertEquals("Go", go.text)
        assertTrue(go.isClickable && go.isSelected)
        // "enabled" is absent on this node, so isEnabled is false, and hasFocus is absent, so
        // isFocused is false.
        assertFalse(go.isFocused || go.isEnabled)
    }
}
