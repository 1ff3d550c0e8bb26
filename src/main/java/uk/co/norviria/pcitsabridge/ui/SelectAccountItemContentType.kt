package uk.co.norviria.pcitsabridge.ui

// Maps a list index to the content type of the item at that index.
internal fun SelectAccountItemContentType(
    listItems: List<Any?>,
    contentType: (item: Any?) -> Any? = SelectAccountDefaultContentType,
) = { index: Int -> contentType(listItems[index]) }
