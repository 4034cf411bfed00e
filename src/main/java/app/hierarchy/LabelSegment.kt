package app.hierarchy

/**
 * One segment of a label: [text] is the segment's text and [isImage] is true when the segment
 * stands for an image rather than plain text.
 */
data class LabelSegment(val text: String, val isImage: Boolean)
