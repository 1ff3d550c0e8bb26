package uk.co.norviria.pcitsabridge.ui

import SelbeVan.ValueMap
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.getDescription

// Top-level UI widget functions. These build the comparison and label rows that
// describe a value and where it sits in its source.
// Members used here and declared elsewhere in this file:
//   fun SourceComparisonRow(label: String, value: String, newVal: String?, source: String, displayControl: DisplayControl)
//   fun SourceLabelRow(label: String, displayControl: DisplayControl)

@Composable
fun SourceComparisonRow(
    prefix: String = "",
    dse: Map.Entry<ValueMap, IDataValueType?>?,
    newDse: Map.Entry<ValueMap, IDataValueType?>?,
    displayControl: DisplayControl
) {
    // The label falls back to the new entry's key, so rows present only in the new data still get
    // a name.
    val label = (dse?.key?.getDescription() ?: newDse?.key?.getDescription() ?: "???Name").let { "$prefix$it" }
    val dvt = dse?.value
    val value = dvt?.toString() ?: ""
    val newDvt = newDse?.value // null when the new entry has no value
    // With an old value, a new entry without a value shows "absent". With no old value it shows
    // nothing, and with no new entry newVal is null.
    val newVal =
        newDse?.let {
            // a missing new value is shown as 'absent' only when there was an old value
            if (dvt == null) it.value?.toString() else it.value?.toString() ?: "absent"
        }?.let {
            // Matching is by text, so an equal new value shows "unchanged" and not a repeat.
            if (it == value) "unchanged" else it
        }
    // The reference points at the new value when there is one, else at the old one.
    val sourceDvt = (newDvt ?: dvt)
    // When there is no value to cite, the sheet name is forced on, though the row then shows "Not
    // Present". The grey check below reads this copy, which keeps the caller's showAsGrey and
    // showGreyed.
    val sourceRefDC = sourceDvt?.let { displayControl } ?: displayControl.copy(showSheetName = true)
    if(sourceRefDC.showAsGrey && !sourceRefDC.showGreyed) return
    val sourceRef =
        sourceDvt
            ?.let { src ->

                sourceRefDC.showFilePath.let { showFilePath ->
                    (if (!showFilePath) {
                        ""
                    } else {
                        src.path.let { path ->
                            if (path.isNotEmpty()) {
                                "[$path]"
                            } else {
                                ""
                            }
                        }
                    }.let { prefix ->
                        sourceRefDC.showSheetName
                            .let { showCell ->
                                if (!showCell) {
                                    ""
                                } else {
                                    // substringBefore with an empty default yields "" when there
                                    // is no '!', so a bare cell such as "B3" adds no sheet part
                                    // and no stray '!'.
                                    src.cellReference
                                        .substringBefore("!", "")
                                        .let {
                                            if(it.isEmpty()) "" else "$it!"
                                        }

                                }
                            }
                            .let {
                                prefix + it
                            }

                    }).let { prefix ->
                        sourceRefDC.showCellRef.let { showSheet ->
                            if (!showSheet) {
                                ""
                            } else {
                                // substringAfter returns the whole string when there is no '!', so
                                // "B3" stays "B3". With every flag on, path "a.xlsx" and
                                // "Sheet1!B3" give "[a.xlsx]Sheet1!B3".
                                src.cellReference.substringAfter("!")
                            }
                        }.let { cell ->
                            prefix + cell
                        }
                    }

                }
            } ?: "Not Present"
    SourceComparisonRow(
        label,
        value,
        newVal,
        sourceRef,
        displayControl = sourceRefDC
    )
}

@Composable
fun SourceComparisonRow(
    label: String,
    value: String,
    sourcePair: Pair<String, String>?,
    displayControl: DisplayControl
) {
    val sourceDCValue = sourcePair?.let { displayControl } ?: displayControl.copy(showSheetName = true)
    if(sourceDCValue.showAsGrey && !sourceDCValue.showGreyed) return
    val source: String = if (sourcePair != null) {
        sourceDCValue.showFilePath.let { showFilePath ->
            (if (!showFilePath) {
                ""
            } else {
                // A blank path adds no brackets.
                sourcePair.first.let { path ->
                    if (path.isNotBlank()) {
                        "[$path]"
                    } else {
                        ""
                    }
                }
            }.let { prefix ->
                sourceDCValue.showSheetName
                    .let { showCell ->
                        if (!showCell) {
                            ""
                        } else {
                            sourcePair.second
                                .let {
                                    it.substringBefore("!", "")
                                        .let { s -> if (s.isEmpty()) "" else "$s!" }
                                }

                        }
                    }
                    .let {
                        prefix + it

                    }

            }).let { prefix ->
                sourceDCValue.showCellRef.let { showSheet ->
                    if (!showSheet) {
                        ""
                    } else {
                        sourcePair.second.substringAfter("!")
                    }
                }.let { cell ->
                    prefix + cell
                }
            }

        }
    } else {
        "Not Present"
    }

    // No new value is passed, so this row never shows a comparison.
    SourceComparisonRow(label, value, null, source, sourceDCValue)
}

@Composable
fun SourceLabelRow(
    prefix: String = "",
    dse: Map.Entry<ValueMap, IDataValueType>?,
    postFix: String = "",
    displayControl: DisplayControl
) {

    val label = (dse?.key?.getDescription() ?: "???Name").let { "$prefix$it$postFix" }
    SourceLabelRow(label, displayControl)
}
