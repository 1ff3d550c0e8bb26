package uk.co.norviria.pcitsabridge.ui

// Maps a list index to the key of the item at that index.
internal fun SelectAccountItemKey(
    listItems: List<Any>,
    key: ((item: Any) -> Any)?,
) = if (key != null) { index: Int -> key(listItems[index]) } else null
