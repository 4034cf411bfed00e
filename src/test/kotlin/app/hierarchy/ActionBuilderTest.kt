/*
 * Checks the commands that actionsFor suggests for form nodes, and how quote escapes a string. The
 * fields list is built once from a small uiautomator hierarchy through HierarchyParser2 and
 * FormFieldFinder. Each assertion picks one node by its text, content description, hint or
 * position and compares the codes of its commands in order.
 */
package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActionBuilderTest {
    private val fields = FormFieldFinder.extractFields(
        HierarchyParser2.parseHierarchy(
            """<hierarchy>
            <node text="OK" resource-id="app:id/ok" class="android.widget.Button" clickable="true" bounds="[0,0][100,50]" />
            <node content-desc="Email" hint="Your mail" class="android.widget.EditText" bounds="[0,50][100,100]" />
            <node class="androidx.recyclerview.widget.RecyclerView" scrollable="true" bounds="[0,100][100,300]">
              <node index="2" text="Row" class="android.widget.TextView" bounds="[0,100][100,200]" />
            </node>
            <node hint="Phone" class="android.widget.EditText" bounds="[0,300][100,350]" />
            </hierarchy>""",
        ),
    )

    /**
     * single throws unless exactly one node has this text or content description, so a second "OK"
     * or "Email" in the fixture would break every lookup that uses it.
     */
    private fun codes(text: String) = actionsFor(fields.single { it.text == text || it.contentDesc == text }).map { it.code }

    @Test
    fun `suggests commands for a button, a text field and a list item`() {
        assertEquals(listOf("""tap("OK")""", """assertVisible("OK")""", """longPress("OK")""", """tap(id("app:id/ok"))"""), codes("OK"))
        assertEquals(
            listOf(
                """tap(label("Email"))""", """type("your text")""",
                """type("your text", into = label("Email"))""", """type("your text", into = label("Your mail"))""",
                """assertVisible(label("Email"))""", "erase(20)",
            ),
            codes("Email"),
        )
        // The expected index(2) matches the XML index attribute of the Row node inside the
        // RecyclerView.
        assertEquals(listOf("""assertVisible("Row")""", """tap("Row")""", """copyText("Row")""", """assertVisible("Row".index(2))"""), codes("Row"))
        // fields[2] depends on document order: the third node is the scrollable RecyclerView, and
        // its last suggested command is expected to be scrollTo.
        assertEquals("""scrollTo("element")""", actionsFor(fields[2]).last().code)
        val hintOnly = actionsFor(fields.single { it.hintText == "Phone" }).map { it.code }
        // The Phone field has only a hint, so the label-based commands could repeat; the test
        // requires that no command code appears twice.
        assertEquals(hintOnly.distinct(), hintOnly)
    }

    @Test
    fun `quote escapes quotes, controls, variable dollars and ambiguous at signs`() {
        // The quote gains a backslash, the newline becomes \n and the trailing backslash doubles.
        // $x and @home and @y gain a backslash. $1, @1 and a@b, with the sign inside a word or
        // before a digit, stay as written.
        assertEquals(""""a\"b\n\${'$'}x ${'$'}1 \@home a@b x \@y @1 \\"""", "a\"b\n\$x \$1 @home a@b x @y @1 \\".quote())
    }
}
