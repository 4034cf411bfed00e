/*
 * Checks what FormFieldFinder.extractFields adds to parsed nodes: form labels, input flags, list
 * item positions, test tags and custom-view flags. It also checks the label taken from a resource
 * id when the structure gives none. The fields helper wraps each XML body in a hierarchy element
 * before parsing.
 */
package app.hierarchy

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FormFieldFinderTest {
    private fun fields(body: String) = FormFieldFinder.extractFields(HierarchyParser2.parseHierarchy("<hierarchy>$body</hierarchy>"))

    @Test
    fun `extracts labels, input flags, list positions and test tags`() {
        val fields = fields(
            """<node class="android.widget.LinearLayout" bounds="[0,0][1080,2000]">
              <node class="android.widget.LinearLayout" content-desc="Email" bounds="[0,0][1080,200]">
                <node class="android.widget.TextView" text="Ignored" bounds="[0,0][1080,50]" />
                <node class="android.widget.EditText" resource-id="app:id/et_mail" bounds="[0,50][1080,200]">
                  <node class="android.widget.TextView" text=" typed " bounds="[0,60][500,190]" />
                </node>
              </node>
              <node class="android.widget.LinearLayout" bounds="[0,200][1080,400]">
                <node class="android.widget.EditText" text="other" bounds="[0,200][500,300]" />
                <node class="android.widget.TextView" text="Name" bounds="[0,300][1080,350]" />
                <node class="android.widget.EditText" resource-id="app:id/et_name" bounds="[0,350][1080,400]" />
              </node>
              <node class="android.view.View" resource-id="login_button" bounds="[0,400][1080,500]" />
              <node class="android.view.View" resource-id="app:id/real" bounds="[0,500][1080,600]" />
              <node class="androidx.recyclerview.widget.RecyclerView" bounds="[0,600][1080,1000]">
                <node index="3" class="android.widget.LinearLayout" bounds="[0,600][1080,800]">
                  <node class="android.widget.TextView" text="Row" bounds="[0,600][1080,700]" />
                </node>
              </node>
              <node class="android.widget.TextView" text="Zero" bounds="[0,0][0,0]" />
            </node>""",
        )
        // Each node is keyed by its text, or by its resource id when the text is empty.
        // associateBy keeps the last node for a key, so every key read below must be unique in the
        // fixture.
        val byText = fields.associateBy { it.text.ifEmpty { it.resourceId } }
        // The fixture holds 15 nodes and 14 fields are expected, so one is dropped; Zero, at
        // [0,0][0,0], is the only node with no area.
        assertEquals(14, fields.size)
        // et_mail takes the content description of its parent LinearLayout, not the text of its
        // sibling Ignored.
        assertEquals("Email", byText.getValue("app:id/et_mail").label)
        // The text inside the EditText is trimmed to "typed", is marked as input, and carries the
        // same Email label as its field.
        assertEquals("Email" to true, byText.getValue("typed").let { it.label to it.isInputField })
        assertEquals("", byText.getValue("Ignored").label)
        // et_name takes Name from the TextView right before it in the same LinearLayout.
        assertEquals("Name", byText.getValue("app:id/et_name").label)
        // login_button is not shaped package:id/name, so it is stored as a test tag, and the plain
        // View carrying it is flagged as a custom view.
        assertEquals("login_button" to true, byText.getValue("login_button").let { it.testTag to it.isCustomView })
        assertEquals("" to false, byText.getValue("app:id/real").let { it.testTag to it.isCustomView })
        // Row sits in the RecyclerView item with index="3" and takes that index; Name belongs to
        // no list and keeps -1.
        assertEquals(3, byText.getValue("Row").listItemIndex)
        assertEquals(-1, byText.getValue("Name").listItemIndex)
    }

    @Test
    fun `a field without a structural label takes one from its resource id`() {
        val fields = fields(
            """<node class="android.widget.EditText" resource-id="app:id/et_firstName" bounds="[0,0][10,10]" />
            <node class="android.widget.EditText" resource-id="app:id/edt_user_name" bounds="[0,0][10,10]" />
            <node class="android.widget.TextView" password="true" resource-id="app:id/fieldURLValue" bounds="[0,0][10,10]" />
            <node class="android.widget.EditText" resource-id="app:id/et__" bounds="[0,0][10,10]" />
            <node class="android.widget.EditText" bounds="[0,0][10,10]" />""",
        )
        // et_firstName drops its prefix and splits at the capital into First Name, and
        // edt_user_name splits at underscores. The password TextView drops field and keeps
        // URLValue whole. et__ has nothing after its prefix and stays as written, and a field
        // without an id gets an empty label.
        assertEquals(listOf("First Name", "User Name", "URLValue", "et__", ""), fields.map { it.label })
    }
}
