/*
 * Converts one accessibility element record at a time into a UiNode, keeping no state between
 * calls. toNode takes an ElementSpec, its bounds and the parent index. It picks the node text
 * through firstNonBlank, the class name through roleName, and each flag from whether the role
 * number is in one of the role sets.
 */
package app.hierarchy

// Maps accessibility element records (XCUIElement type numbers plus attributes)
// onto UiNode. A role sets the class name and the clickable / scrollable /
// password / editable flags.
object AxRoleMapper {

    /**
     * Several numbers share a name, for example 27 and 43 both give "AXImage", so the class name
     * alone cannot recover the role; axRole keeps it.
     */
    private val roleNames = mapOf(
        2 to "AXApplication", 4 to "AXWindow", 8 to "AXStaticText", 9 to "AXButton",
        23 to "AXSwitch", 26 to "AXTable",
        10 to "AXRadioButton", 12 to "AXCheckBox", 14 to "AXPopUpButton",
        16 to "AXMenuButton", 17 to "AXToolbarButton", 75 to "AXCell",
        27 to "AXImage", 42 to "AXLink",
        43 to "AXImage", 46 to "AXScrollView", 48 to "AXStaticText", 49 to "AXTextField",
        50 to "AXSecureTextField", 45 to "AXSearchField", 51 to "AXSearchField",
        52 to "AXTextView", 53 to "AXTextView", 58 to "AXWebView",
        40 to "AXSwitch", 41 to "AXToggle",
        32 to "AXCollectionView",
    )
    /**
     * Membership makes a node clickable; isLink does the same for any role.
     */
    private val buttonRoles = setOf(9, 10, 12, 14, 16, 17, 23, 40, 41, 42, 75)
    /**
     * Membership sets isInputField, so role 50 is both an input field and a password.
     */
    private val fieldRoles = setOf(45, 49, 50, 51, 52, 53)

    // Roles treated as scrollable containers: table, collection view and scroll view.
    private val containerRoles = setOf(26, 32, 46)

    /**
     * This is the only role that sets isPassword.
     */
    private const val secureTextFieldRole = 50

    // First non-blank value wins; if all are blank, the last one is returned.
    fun firstNonBlank(first: String, second: String, third: String, fourth: String): String =
        first.ifBlank { second.ifBlank { third.ifBlank { fourth } } }

    /**
     * selected has no default but follows the defaulted focused, so positional calls must also
     * pass focused.
     */
    class ElementSpec(
        val label: String,
        val value: String,
        val hint: String,
        val identifier: String,
        val role: Int,
        val enabled: Boolean,
        val focused: Boolean = false,
        val selected: Boolean,
        val description: String = "",
        val hidden: Boolean = false,
        // Image URL, copied onto imageUrl by toNode.
        val url: String = "",
        val header: Boolean = false,
        val isLink: Boolean = false,
        val statusLabel: String = "",
    )

    /**
     * An unmapped positive role gives a generic name, e.g. 99 gives "XCUIElementType99"; zero or
     * negative gives "AXGroup".
     */
    fun roleName(role: Int) = roleNames[role] ?: if (role > 0) "XCUIElementType$role" else "AXGroup"

    /**
     * resourceId and elementId both take the identifier. contentDesc keeps the raw label even when
     * text falls back to another field.
     */
    fun toNode(spec: ElementSpec, bounds: Bounds, parentIndex: Int): UiNode {
        // Example: label "", description "", value "On", hint "Tap" gives "On".
        val text = firstNonBlank(spec.label, spec.description, spec.value, spec.hint)
        return UiNode(
            text = text,
            resourceId = spec.identifier,
            className = roleName(spec.role),
            packageName = "",
            contentDesc = spec.label,
            isClickable = spec.role in buttonRoles || spec.isLink,
            isLongClickable = false,
            isEnabled = spec.enabled,
            isSelected = spec.selected,
            isFocused = spec.focused,
            isScrollable = spec.role in containerRoles,
            isPassword = spec.role == secureTextFieldRole,
            bounds = bounds,
            elementId = spec.identifier,
            isInputField = spec.role in fieldRoles,
            hintText = spec.hint,
            parent = parentIndex,
            imageUrl = spec.url,
            axRole = spec.role,
            axValue = spec.value,
            hiddenState = spec.hidden,
            isHeading = spec.header,
            statusLabel = spec.statusLabel,
        )
    }
}
