/*
 * The data class's value equality lets callers compare a request against EMPTY with ==.
 */
package ch.globus.ui.browser

/**
 * A link the page asks to share; EMPTY stands for nothing to share.
 */
data class ShareItem(
    val title: String,
    val url: String
) {
    companion object {
        val EMPTY = ShareItem("", "")
    }
}
