/*
 * Maps a list index to whatever content type the given function returns for the item at that
 * index.
 */
package uk.co.norviria.pcitsabridge.ui

class SelectAccountItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
