/*
 * Builds the Compose widgets for a submission dialog's button row and result text, and for rows
 * that list data values beside the spreadsheet location each came from. The submit row keeps two
 * remembered flags that route the user through an optional confirmation window into a result
 * window, reading and writing submission state on the AppModel obtained from Koin. The
 * list-walking functions recurse through struct and list entries, growing an indent or dotted
 * prefix, and hand each entry to a single-row composable. Each single-row composable builds a
 * source string from the value's path and cell reference under DisplayControl flags, and draws
 * nothing when a row is grey and greyed rows are hidden. Dot-leader draw helpers paint behind
 * weighted boxes, and the chip rows report toggled DisplayControl copies back to the caller, which
 * owns that state.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.pcitsabridge.ui.theme.DarkGreen
import uk.co.norviria.pcitsabridge.ui.theme.DarkRed
import uk.co.norviria.pcitsabridge.util.Util
import SelbeVan.DataType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.SCRData
import SelbeVan.ValueMap
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.matches
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.style.TextAlign
import uk.co.norviria.pcitsabridge.model.description
import uk.co.norviria.pcitsabridge.model.dataEntries
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface

@Composable
fun TitleMedium(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier, fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium
    )

}

@Composable
fun TitleLarge(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier, fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )

}

/**
 * Same type scale as TitleLarge but tinted with the theme's primary colour, so status lines stand
 * apart from headings.
 */
@Composable
fun StatusText(s: String, modifier: Modifier = Modifier) {
    Text(
        s, modifier,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
}

/**
 * Renders three buttons and then, below them, at most one of two dialogs, driven by the two
 * remembered flags declared next. Without onSubmit the send button only opens dialogs. With
 * onSubmit it starts the submission itself and goes straight to the result window.
 */
@Composable
private fun generateSubmitButtonRowBody(
    onSubmit: (() -> Unit)? = null,
    confirmMsg: String = "",
    submitEnabled: Boolean,
    onPrint: () -> Unit, onDismiss: () -> Unit,
    sendText: String
) {
    // Shared AppModel: its submissionProgress is read when the result window is dismissed, and its
    // launchEvent is written when the user asks to open the submitted PDF.
    val appModel = koinInject<AppModel>()
    // The result window is checked first in the if/else below, so when both flags are true only
    // the result window shows.
    var showResultWindow by remember { mutableStateOf(false) }
    var showConfirmMessage by remember { mutableStateOf(false) }

    Row() {
        DialogButton(title = "Tax Return View", onClick = onPrint)
        DialogButton(
            enabled = submitEnabled,
            title = sendText,
            onClick = {
                if (onSubmit == null) {
                    // With no onSubmit, a stored preference of exactly "1" skips the confirmation
                    // step; any other string routes through the confirm branch first.
                    if (app_prefs.preferenceList.getString("DeclareAutomatically") == "1")
                        showResultWindow = true
                    else
                        showConfirmMessage = true
                } else {
                    // onSubmit runs before the window opens, and the LaunchedEffect below only
                    // clears progress when onSubmit is null, so the dialog shows this submission's
                    // progress rather than a reset state.
                    onSubmit()
                    showResultWindow = true
                }
            }
        )
        DialogButton(title = "Close", onClick = onDismiss)
    }
    // Keyed on Unit, the effect runs once per time this branch enters composition, so reopening
    // the window after a dismiss clears the stale result again.
    if (showResultWindow) {

        // Progress is reset once, when the result window opens, before the dialog reads it. A
        // submission that onSubmit has already started keeps its progress.
        LaunchedEffect(Unit) { if (onSubmit == null) appModel.clearSubmissionResult() }
        // Dismiss resets both flags so the next press starts fresh. The parent's onDismiss fires
        // only after a Success, so a failure or pending wait leaves the enclosing screen open.
        // Opening the PDF posts an OpenPDFSubmission event on the shared model instead of opening
        // it here.
        ResultDialog(onDismiss = {
            showResultWindow = false
            showConfirmMessage = false
            if (appModel.submissionProgress.value is SubmissionProgress.Success) onDismiss()
        }, onOpenClick = {
            appModel.launchEvent = LaunchEvent.OpenPDFSubmission(
                it.pdf!!
            )
        })
    } else if (showConfirmMessage) {

        // An empty confirmMsg sets the result flag during composition; that state change
        // recomposes this function into the result branch above, so no confirmation window is ever
        // drawn.
        if (confirmMsg.isEmpty()) showResultWindow = true
        else
            ConfirmMessageWindow(
                onDismiss = {
                    showConfirmMessage = false
                }, confirmMessage = confirmMsg,
                onDeclare = {
                    showConfirmMessage = false
                    showResultWindow = true
                },
            )
    }
}

/**
 * Not itself composable: it captures its arguments and returns a composable lambda, so
 * non-composable code can build a ready-made slot for a dialog's button area. The button label
 * defaults to "Send to HMRC".
 */
fun generateSubmitButtonRow(
    confirmMsg: String = "",
    sendText: String = "Send to HMRC",
    submitEnabled: Boolean = true,
    onPrint: () -> Unit,
    onSubmit: (() -> Unit)? = null,
    onDismiss: () -> Unit = {}
): @Composable () -> Unit = {
    generateSubmitButtonRowBody(
        onSubmit = onSubmit,
        confirmMsg = confirmMsg,
        submitEnabled = submitEnabled,
        onPrint = onPrint,
        onDismiss = onDismiss,
        sendText = sendText
    )
}

@Composable
fun ResultSection(submissionProgress: SubmissionProgress) {
    // Test-mode wording is used only when the progress is in test mode and the settings flag does
    // not ignore test mode; every other case gets the formal declaration.
    val delaration =
        if (submissionProgress.isTestMode && !SettingsManager.IGNORE_TEST_MODE) "I UNDERSTAND THIS IS TEST DATA" else

            "I DECLARE THAT THIS INFORMATION IS TRUE AND COMPLETE"

    Text(
        delaration,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall
    )

    Text(
        "Result of Submission",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
    Column(
        modifier = Modifier.padding(start = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Exactly one status line is shown: waiting, success in green, failure in red, or, for any
        // other progress state, a prompt to press the send button.
        if (submissionProgress is SubmissionProgress.HmrcWait) {
            Text(
                text = "Waiting for HMRC response...",
                style = MaterialTheme.typography.bodyLarge
            )
        } else if (submissionProgress is SubmissionProgress.Success) {
            // Success and failure both stamp the line with the progress instant formatted by Util,
            // with the same boolean argument in each case.
            val dateTime = Util.getLocalDateTimeString(submissionProgress.instant, false)
            val s =
                "$dateTime - Successful ${if (submissionProgress.isTestMode) "test" else ""} submission with ID : ${submissionProgress.resultId}"

            Text(
                text =
                s, style = MaterialTheme.typography.bodyLarge,
                color = DarkGreen
            )
        } else if (submissionProgress is SubmissionProgress.Failure) {
            val dateTime = Util.getLocalDateTimeString(submissionProgress.instant, false)
            val s = "$dateTime - Failed submission : ${submissionProgress.error.message}"
            Text(
                text =
                s, style = MaterialTheme.typography.bodyLarge,
                color = DarkRed
            )
        } else {
            // The prompt's wording follows the same test-mode rule as the declaration above, so
            // the two lines always agree.
            val text =
                if (submissionProgress.isTestMode && !SettingsManager.IGNORE_TEST_MODE) "Press 'Send to HMRC' to test your data against HMRC's test API" else
                    "Press 'Send to HMRC' to file the data with HMRC"
            Text(
                text =
                text,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * A single label and value pair joined by a dashed leader that fills whatever width the two texts
 * leave.
 */
@Composable
fun LabelledValue(
    label: String,
    value: String
) {
    // Label and value share one 16sp style so their line heights match the spacer height used for
    // the leader box below.
    val textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp)
    val dotColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)

    // Bottom alignment puts the leader's bottom edge, where the dashes are drawn, level with the
    // bottom of both texts.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Label text
        Text(
            text = label,
            style = textStyle
        )

        // Dotted separator
        Box(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.Bottom)
                .drawBehind {
                    // Dotted line along the bottom edge
                    drawLine(
                        color = dotColor,
                        start = Offset(0f, size.height),
                        end = Offset(size.width, size.height),
                        strokeWidth = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 4.dp.toPx()))
                    )
                }
        ) {
            // Invisible spacer giving the box the text's line height
            Spacer(
                modifier = Modifier.height(textStyle.lineHeight.value.dp)
            )
        }

        // Value text
        Text(
            text = value,
            style = textStyle,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Walks a flat list of SCRData rows, skipping those without content. Depth comes from each row's
 * nestLevel rather than from recursion, and STRUCT and LIST rows become label rows while other
 * types become comparison rows.
 */
@Composable
fun SourceComparisonRows(scrData: List<SCRData>, displayControl: DisplayControl) {
    scrData
        .filter { it.hasContent }
        .forEach {
            // Two spaces per nesting level, for example nestLevel 2 gives a four-space prefix.
            val nestPrefix = " ".repeat(it.nestLevel * 2)
            when (it.dataType) {
                DataType.STRUCT -> {
                    val nestFix = ""
                    SourceLabelRow(nestPrefix, it.ahsDse, nestFix, displayControl)
                }

                DataType.LIST -> {
                    // The suffix is one-based and only added when the list has more than one
                    // element, for example listIndex 2 of 3 gives " [3]", while a single-element
                    // list gets no suffix.
                    val nestFix = if (it.listSize > 1) " [${it.listIndex + 1}]" else ""
                    SourceLabelRow(nestPrefix, it.ahsDse, nestFix, displayControl)
                }

                else -> {
                    // Leaf rows compare the left-hand entry with the right-hand entry.
                    SourceComparisonRow(nestPrefix, it.lhsDse, it.rhsDse, displayControl)
                }
            }
        }
}

// Shows old and new entries side by side, matched by key, recursing into structs and lists.
@Composable
fun SourceComparisonRows(prefix: String? = "", entries: Collection<Map.Entry<ValueMap, IDataValueType?>>, newEntries: Collection<Map.Entry<ValueMap, IDataValueType?>>? = null, displayControl: DisplayControl) {
    // A null prefix is treated as no prefix, so recursive calls can always prepend two spaces.
    val prefix = prefix ?: ""
    // Keys from both sides are merged into one set by equality. Each key is then looked up on each
    // side with matches, and the first matching entry on that side is used.
    val keys = (entries.map { it.key } + (newEntries?.map { it.key } ?: listOf())).toSet()
    keys.forEach { key ->
        val dse = entries.find { it.key.matches(key)}
        val newDse = newEntries?.find { it.key.matches(key)}
        if(dse != null || newDse != null) {
            // The old entry is preferred for the label and key, falling back to the new entry when
            // the key exists only on the new side.
            val nonNullDse = dse ?: newDse!!
            when (key.data_type) {
                DataType.STRUCT -> {
                    // Struct values are cast leniently on both sides; a struct is shown, with its
                    // children indented two more spaces, only when at least one side reports
                    // hasData.
                    val ds = dse?.value as? DataStructValueType?
                    val newDs = newDse?.value as? DataStructValueType?
                    if(ds?.value?.hasData() == true|| newDs?.value?.hasData() == true) {
                        SourceLabelRow(prefix, nonNullDse, "", displayControl)
                        SourceComparisonRows("  $prefix", ds?.value?.dataEntries ?: listOf(), newDs?.value?.dataEntries, displayControl)
                    }
                }
                DataType.LIST -> {
                    // Only the preferred side's list is enumerated, so elements that exist only
                    // past the end of that list are not shown.
                    val list = (nonNullDse.value as? ListDataValueType?)?.value
                    list?.forEachIndexed { index, value ->
                        val postFix = if (index > 0) " [${index + 1}]" else ""
                        // The first element gets no suffix, and later ones are numbered from two,
                        // for example indices 0, 1, 2 give "", " [2]", " [3]".
                        SourceLabelRow(prefix, nonNullDse, postFix, displayControl)

                        if (value.dataType() == DataType.STRUCT) {
                            if (value is DataStructValueType) {
                                // The counterpart is the new side's element at the same index. A
                                // missing new list, a shorter list or a non-struct element gives
                                // null, and the recursion then lists only the old entries.
                                val newVal = (newEntries?.find { it.key.matches(nonNullDse.key) }?.value as? ListDataValueType)?.value?.let {
                                    it.getOrNull(index) as? DataStructValueType
                                }

                                SourceComparisonRows(
                                    "  $prefix",
                                    value.value.dataEntries,
                                    newVal?.value?.dataEntries,
                                    displayControl
                                )
                            }
                        } else {
                            //Todo : Other types ...
                            Text("TBD non struct list element!!!")
                        }
                    }
                }

                else -> {
                    // Scalars go to the entry-based comparison row, which works out the old value,
                    // the new value and the source.
                    SourceComparisonRow(prefix, dse, newDse, displayControl)
                }
            }
        }
    }
}

// Shows each entry's value, flattening structs into dotted name prefixes.
@Composable
fun SourceValueRows(prefix: String? = "", entries: Collection<Map.Entry<ValueMap, IDataValueType?>>, displayControl: DisplayControl) {
    // Flattens nested structs: each struct level adds its key name and a dot to the prefix, so a
    // struct named Income holding a field gives rows prefixed "Income.".
    entries.forEach {dse ->
        if(dse.key.data_type == DataType.STRUCT) {
            // A STRUCT key whose value is not a DataStructValueType makes this hard cast throw, so
            // struct keys must carry struct values.
            SourceValueRows(prefix + dse.key.name + ".", (dse.value as DataStructValueType).value.dataEntries, displayControl)
        } else {
            SourceValueRow(prefix, dse, displayControl)
        }
    }
}

// Shows one labelled value with dot leaders and the location it was read from.
// Greyed rows are skipped entirely unless greyed rows are to be shown.
@Composable
fun SourceValueRow(
    prefix: String? = "",
    dse: Map.Entry<ValueMap, IDataValueType?>?,
    displayControl: DisplayControl
) {
    // Grey rows are dropped entirely when greyed rows are hidden; otherwise they are drawn faded.
    if (displayControl.showAsGrey && !displayControl.showGreyed) {
        return
    }
    // The label uses the key's description, not its name, with a fixed placeholder when the entry
    // or description is missing.
    val name = dse?.key?.description ?: "???Name"

    val valueString = dse?.let {
        prefix + name

    } ?: prefix + name

    // A null entry or null value shows as an empty value column.
    val value = when (dse) {
        null -> ""
        else -> dse.value?.toString() ?: ""
    }


    // The source joins up to three optional parts, for example path "a.xlsx" and reference
    // "Sheet1!B4" with all flags on give "[a.xlsx]Sheet1!B4", and with only the cell flag on give
    // "B4".
    val source = when (dse) {
        null -> "Not Present"
        else -> {
            // An empty or missing path adds nothing, even when the path flag is on.
            val pathPrefix = if (displayControl.showFilePath && dse.value?.path?.isNotEmpty() == true) {
                "[${dse.value?.path}]"
            } else ""

            val sheetPrefix = if (displayControl.showSheetName) {
                // substringBefore with an empty default yields nothing when the reference has no
                // "!", so a bare "B4" contributes no sheet part.
                val raw = dse.value?.cellReference.orEmpty().substringBefore("!", "")
                if (raw.isNotEmpty()) "$raw!" else ""
            } else ""

            val cellOnly = if (displayControl.showCellRef) {
                // substringAfter returns the whole reference when there is no "!", so "B4" still
                // shows as "B4".
                dse.value?.cellReference.orEmpty().substringAfter("!")
            } else ""

            "$pathPrefix$sheetPrefix$cellOnly"
        }
    }

    // 0.55 alpha fades grey rows' text, while the leader dots keep their own fixed 0.25 alpha.
    val isGrey = displayControl.showAsGrey
    val alpha = if (isGrey) 0.55f else 1f

    val baseTextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)
    )
    val dotColour = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)

    // ── Row ───────────────────────────────────────────────────────────────────
    // Label .......... Value .......... Source
    // |           left  segment              right  segment
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 440dp left block keeps the value column aligned across rows; the value is pinned
        // at 100dp right-aligned, and the source floats after a weighted leader.
        Row(
            modifier = Modifier.width(440.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Key (name)
            Text(text = valueString, style = baseTextStyle)

            // ── Left dot-leader segment ───────────────────────────────────────────
            // Dots are drawn behind the segment, which takes the remaining width.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.Bottom)
                    .drawBehind {
                    // Left leader dots sit on the right part of this segment, nearest the value.
                    drawDotLeaderFirst(dotColour, this)
                      }
            ) {
                // Spacer gives the Box height so drawBehind has something to fill
                Spacer(Modifier.height(baseTextStyle.lineHeight.value.dp))
            }

            // Value (number)
            Text(
                modifier = Modifier
                    .requiredWidth(100.dp)
                    .padding(end = 12.dp),
                text = value,
                fontWeight = FontWeight.Medium,
                style = baseTextStyle,
                textAlign = TextAlign.End
            )
        }

        // ── Right dot-leader segment ──────────────────────────────────────────
        Box(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.Bottom)
                .drawBehind {
                    // Right leader dots start at the left edge of this segment, just after the
                    // value.
                    drawDotLeaderSecond(dotColour, this)
                }
        ) {
            Spacer(Modifier.height(baseTextStyle.lineHeight.value.dp))
        }

        // Source ([path]sheet!ref)
        Text(
            text = source,
            fontWeight = FontWeight.Medium,
            style = baseTextStyle
        )
    }
}

/**
 * Draws a minimal dot-leader: evenly spaced dots along the vertical centre.
 *
 * Dots have a 1.dp radius and are spaced 10.dp apart.
 */
private fun drawDotLeaderFirst(
    color: Color, scope: DrawScope
) {

    // Sizes are converted from dp by hand using the scope's density, for example density 2 gives a
    // 2px radius and 20px spacing.
    val dpPx = scope.density
    val dotRadius = 1.dp.value * dpPx
    val dotSpacing = 10.dp.value * dpPx
    val centreY = scope.size.height / 2f

    // Dots run from 80 px past the midpoint up to the right edge.
    // Number of dots that fit in that segment:
    val numberOfDotInHalfDotLeading = (scope.size.width / 2f - 80) / dotSpacing
    // The translate starts drawing at the segment width minus the dot run, which works out to half
    // the width plus 80. For example a width of 400px with 20px spacing gives a count of 6, a
    // start at 280 and dots at 280 to 380. A segment narrower than 160px gives a negative count,
    // and no dots are drawn.
    scope.translate(left = scope.size.width - (dotSpacing * numberOfDotInHalfDotLeading), top = centreY, block = {
        var x = 0f
        while (x < numberOfDotInHalfDotLeading * dotSpacing) {
            scope.drawCircle(
                color = color,
                radius = dotRadius,
                center = Offset(x, 0f)
            )
            x += dotSpacing
        }

    })
}

// Dots run from the left edge up to 80 px before the midpoint.
private fun drawDotLeaderSecond(
    color: Color, scope: DrawScope
) {
    // Same density-based sizing as the first leader.
    val dpPx = scope.density
    val dotRadius = 1.dp.value * dpPx
    val dotSpacing = 10.dp.value * dpPx
    val centreY = scope.size.height / 2f

    var x = 0f
    // For example a width of 400px with 20px spacing draws six dots at 0 to 100, stopping before
    // 120; widths under 160px draw none.
    while (x < (scope.size.width / 2f) - 80) {
        scope.drawCircle(color = color, radius = dotRadius, center = Offset(x, centreY))
        x += dotSpacing
    }
}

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
    // The old description is preferred, then the new one, then the placeholder; the prefix carries
    // the indent from the caller.
    val label = (dse?.key?.description ?: newDse?.key?.description ?: "???Name").let { "$prefix$it" }
    val dvt = dse?.value
    val value = dvt?.toString() ?: ""
    val newDvt = newDse?.value // null when the new entry has no value
    // No new entry gives null, which means no arrow column. When there was no old value, the new
    // value's text is used, possibly null. When there was an old value, a missing new value reads
    // "absent". Text equal to the old value becomes "unchanged", for example old "100" and new
    // "100".
    val newVal =
        newDse?.let {
            // a missing new value is shown as 'absent' only when there was an old value
            if (dvt == null) it.value?.toString() else it.value?.toString() ?: "absent"
        }?.let {
            if (it == value) "unchanged" else it
        }
    // The source location comes from the new value when there is one, else from the old value.
    val sourceDvt = (newDvt ?: dvt)
    // When neither side has a value, sheet names are switched on in the copy passed down, though
    // the source then reads "Not Present".
    val sourceRefDC = sourceDvt?.let { displayControl } ?: displayControl.copy(showSheetName = true)
    // Checked before any strings are built, so hidden grey rows cost nothing further.
    if(sourceRefDC.showAsGrey && !sourceRefDC.showGreyed) return
    // Uses the same three-part rule as SourceValueRow: bracketed non-empty path, sheet text with
    // "!" when present, then the cell part after "!", or the whole reference when there is no "!".
    // Each part appears only when its flag is on.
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
                                src.cellReference.substringAfter("!")
                            }
                        }.let { cell ->
                            prefix + cell
                        }
                    }

                }
            } ?: "Not Present"
    // Hands prepared strings to the string overload, which repeats the grey check and the
    // "unchanged" test; both repeats give the same result on these inputs.
    SourceComparisonRow(
        label,
        value,
        newVal,
        sourceRef,
        displayControl = sourceRefDC
    )
}

/**
 * Variant for callers that already have the source as a pair: the first element is the path and
 * the second is the full cell reference.
 */
@Composable
fun SourceComparisonRow(
    label: String,
    value: String,
    sourcePair: Pair<String, String>?,
    displayControl: DisplayControl
) {
    val sourceDCValue = sourcePair?.let { displayControl } ?: displayControl.copy(showSheetName = true)
    if(sourceDCValue.showAsGrey && !sourceDCValue.showGreyed) return
    // Unlike the entry-based version, a path made only of whitespace counts as empty here because
    // of isNotBlank.
    val source: String = if (sourcePair != null) {
        sourceDCValue.showFilePath.let { showFilePath ->
            (if (!showFilePath) {
                ""
            } else {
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

    // Passing null as the new value means this row never shows the arrow column.
    SourceComparisonRow(label, value, null, source, sourceDCValue)
}

/**
 * Label-only row for struct and list headers: the prefix, the description (or the placeholder) and
 * a suffix such as " [2]" are joined into one string.
 */
@Composable
fun SourceLabelRow(
    prefix: String = "",
    dse: Map.Entry<ValueMap, IDataValueType?>?,
    postFix: String = "",
    displayControl: DisplayControl
) {

    val label = (dse?.key?.description ?: "???Name").let { "$prefix$it$postFix" }
    SourceLabelRow(label, displayControl)
}

// Draws a single dot at the left edge, vertically centred
private fun drawInnerDotBehind(dotColor: Color, drawScope: DrawScope) = with(drawScope) {
	// A 4dp-wide dot, so radius 2dp, centred half a dp left of the box's left edge, so part of it
	// is clipped by the edge.
	val dotSizePx = 4.dp.toPx()
	val centerY = size.height / 2f

	val slightlyLeft = -0.5.dp.toPx()
	drawCircle(
		color = dotColor,
		radius = dotSizePx / 2,
		center = androidx.compose.ui.geometry.Offset(slightlyLeft, centerY)
	)
}

// Draws short alternating line segments across the width
private fun drawOuterDotBehind(dotColor: Color, drawScope: DrawScope) = with(drawScope) {
	// Each mark is a 4dp segment tilted by ±0.5dp, alternating direction, and drawn with a 0.5dp
	// stroke, every 6dp from x = 0.
	val slope = 0.5.dp.toPx()
	val dotSizePx = 4.dp.toPx()
	val dotHalf = dotSizePx / 2
	val dotSpacingPx = 6.dp.toPx()
	val centerY = size.height / 2

	// For example a width of 600px at density 2 gives 12px spacing, 50 slots, 50 / 3 = 16, plus
	// one, so 17 marks at 0 to 192px.
	val dotCount = ((size.width / dotSpacingPx).toInt() / 3) + 1

	repeat(dotCount) { index ->
		val center = index * dotSpacingPx
		val offset = if (index % 2 == 0) slope else -slope
		drawLine(
			color = dotColor,
			start = androidx.compose.ui.geometry.Offset(center - dotHalf, centerY + offset),
			end = androidx.compose.ui.geometry.Offset(center + dotHalf, centerY - offset),
			strokeWidth = slope
		)
	}
}

/**
 * The base comparison row that every other comparison path ends in. A 540dp block holds the label,
 * an inner dot, the old value and the optional new value; a weighted leader and the source follow
 * it.
 */
@Composable
fun SourceComparisonRow(
	label: String,
	value: String,
	newVal: String? = null,
	source: String,
	displayControl: DisplayControl
) {
	if (displayControl.showAsGrey && !displayControl.showGreyed) return

	// Repeats the "unchanged" rule here so callers passing raw strings get the same wording.
	val newValue = if (newVal != null && newVal == value) "unchanged" else newVal
	val textColour = MaterialTheme.colorScheme.onSurface.copy(alpha = if (displayControl.showAsGrey) 0.55f else 1f)
	val dotColour = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)
	val rowStyle = MaterialTheme.typography.bodyLarge.copy(color = textColour)

	Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
		// Fixed at the same 540dp as SourceLabelRow's block, so header and value rows line up.
		Row(modifier = Modifier.width(540.dp), verticalAlignment = Alignment.CenterVertically) {
			Text(text = label, style = rowStyle)
			Box(
				modifier = Modifier
					.weight(1f)
					.align(Alignment.Bottom)
					.drawBehind {
						drawInnerDotBehind(dotColour, this)
					},
			) {
				Spacer(Modifier.height((rowStyle.lineHeight.value).dp))
			}
			Text(
				modifier = Modifier.requiredWidth(100.dp), text = value, textAlign = TextAlign.End,
				fontWeight = FontWeight.Medium, style = rowStyle
			)
			// The arrow column is 120dp wide and right-aligned. An "unchanged" value uses normal
			// weight so real changes stand out in medium weight.
			if (newValue != null) {
				Text(
					modifier = Modifier
						.requiredWidth(120.dp)
						.padding(end = 8.dp),
					text = " -> $newValue", textAlign = TextAlign.End,
					fontWeight = if (newValue == "unchanged") FontWeight.Normal else FontWeight.Medium,
					style = rowStyle
				)
			}
		}
		// The weighted box absorbs whatever width remains, pushing the source text to follow it.
		Box(
			modifier = Modifier
				.weight(1f)
				.align(Alignment.Bottom)
				.drawBehind {
					drawOuterDotBehind(dotColour, this)
				},
		) {
			Spacer(Modifier.height((rowStyle.lineHeight.value).dp))
		}
		Text(text = source, fontWeight = FontWeight.Medium, style = rowStyle)
	}
}

// Draws a label in a semi-bold italic body-large style, faded when the display
// control marks it as grey, and draws nothing when it is grey but greyed-out
// items are not being shown.

@Composable
fun SourceLabelRow(
    label: String,
    displayControl: DisplayControl
) {
    if (displayControl.showAsGrey && !displayControl.showGreyed) return

    val textColor = MaterialTheme.colorScheme.onSurface.copy(
        alpha = if (displayControl.showAsGrey) 0.55f else 1f
    )
    val textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = textColor,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 540dp matches the left block of the comparison rows so labels start in the same column.
        Row(
            modifier = Modifier.width(540.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = label, style = textStyle)
        }
    }
}

// ---------- Composable Function ----------------------------------------------------------

/**
 * Displays a row of filter buttons.
 */
@Composable
fun FilterButtonsRow(
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    excludeChipList: List<String> = emptyList()
) {

    // Chips are emitted directly into the caller's layout with no wrapper. Each is left out when
    // its key, "path", "sheetName" or "compare", is in the exclude list. A click passes a copy
    // with one flag inverted to the callback, and the check icon shows only while that flag is on.
    if(!excludeChipList.contains("path")) {

        // Nothing changes locally; the chip's selected state follows whatever DisplayControl the
        // caller passes back in.
        FilterChip(
            selected = displayControl.showFilePath,
            onClick = { onDisplayControlChange(displayControl.copy(showFilePath = !displayControl.showFilePath)) },
            label = { Text("Path") },
            leadingIcon = if (displayControl.showFilePath) {
                {
                    Icon(
                        imageVector = Icons.Filled.Done,
                        contentDescription = "File Path",
                        modifier = Modifier.size(FilterChipDefaults.IconSize),
                    )
                }
            } else {
                null
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        )

    }

    if(!excludeChipList.contains("sheetName")) {

        FilterChip(
            selected = displayControl.showSheetName,
            onClick = { onDisplayControlChange(displayControl.copy(showSheetName = !displayControl.showSheetName)) },
            label = { Text("Sheet") },
            leadingIcon = if (displayControl.showSheetName) {
                {
                    Icon(
                        imageVector = Icons.Filled.Done,
                        contentDescription = "Sheet Name",
                        modifier = Modifier.size(FilterChipDefaults.IconSize),
                    )
                }
            } else {
                null
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        )

    }

    if(!excludeChipList.contains("compare")) {

        FilterChip(
            selected = displayControl.compareWithPrevious,
            onClick = { onDisplayControlChange(displayControl.copy(compareWithPrevious = !displayControl.compareWithPrevious)) },
            label = { Text("Compare") },
            leadingIcon = if (displayControl.compareWithPrevious) {
                {
                    Icon(
                        imageVector = Icons.Filled.Done,
                        contentDescription = "Sheet Name",
                        modifier = Modifier.size(FilterChipDefaults.IconSize),
                    )
                }
            } else {
                null
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        )

    }
}

// Lays out three titles and a row of filter chips that toggle the display controls.
@Composable
fun DataTitleChipButtonsRow(
    titles: List<String>,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    excludeChipList:List<String> = emptyList()
) {
    // Needs at least three titles, since indexes 0 to 2 are read directly and fewer throw. The
    // first title is 320dp wide, the second is right-aligned in 240dp, a filling spacer follows,
    // and then the chips and the third title.
    Row(
        modifier = Modifier
            .padding(start = 16.dp, end = 32.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TitleLarge(titles[0], modifier = Modifier.width(320.dp))
        // Center area
        Row(

            modifier = Modifier.width(240.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TitleLarge(titles[1])
        }
        // With fill set to true, the spacer takes all leftover width regardless of its 0.2 weight,
        // because it is the only weighted child.
        Spacer(
            modifier = Modifier.weight(0.2f, true)
        )
        // Right buttons
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selected while greyed rows are hidden
            if (!excludeChipList.contains("hideGreyed") && !displayControl.isPrint) {
                FilterChip(
                    selected = !displayControl.showGreyed,
                    onClick = {
                        onDisplayControlChange(
                            displayControl.copy(
                                showGreyed = !displayControl.showGreyed
                            )
                        )
                    },
                    label = {},
                    leadingIcon = if (!(displayControl.showGreyed)) {
                        { }
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        // Customize selected chip colors
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                )
            }
            // Every chip here is hidden in print mode as well as when excluded. These chips have
            // empty labels and empty leading icons, so only their selected colouring shows state.
            if (!excludeChipList.contains("path") && !displayControl.isPrint) {
                FilterChip(
                    selected = displayControl.showFilePath,
                    onClick = {
                        onDisplayControlChange(
                            displayControl.copy(
                                showFilePath = !displayControl.showFilePath
                            )
                        )
                    },
                    label = {},
                    leadingIcon = if (displayControl.showFilePath) {
                        { }
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        // Customize selected chip colors
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                )
            }
            if (!excludeChipList.contains("sheetName") && !displayControl.isPrint) {
                FilterChip(
                    selected = displayControl.showSheetName,
                    onClick = {
                        onDisplayControlChange(
                            displayControl.copy(
                                showSheetName = !displayControl.showSheetName
                            )
                        )
                    },
                    label = { },
                    leadingIcon = if (displayControl.showSheetName) {
                        { }
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                )
            }
            TitleLarge(titles[2])

        }

    }
}

private fun DrawScope.labelDotLeader(dotColor: Color) {
    val dotSize = 1f
    val spacing = 6.dp.toPx()
    val y = size.height - 3.dp.toPx()
    var x = spacing
    while (x < size.width - spacing) {
        drawCircle(color = dotColor, radius = dotSize, center = Offset(x, y))
        x += spacing
    }
}

/**
 * Uses the same geometry as labelDotLeader: 1px dots, 6dp apart, 3dp above the bottom, with one
 * spacing of margin at each end.
 */
private fun DrawScope.valueDotLeader(dotColor: Color) {
    val dotSize = 1f
    val spacing = 6.dp.toPx()
    val y = size.height - 3.dp.toPx()
    var x = spacing
    while (x < size.width - spacing) {
        drawCircle(color = dotColor, radius = dotSize, center = Offset(x, y))
        x += spacing
    }
}

/**
 * Draws a row of small dots along the bottom edge of the draw scope.
 *
 * @param dotColor The color of the dots.
 * @param drawScope The DrawScope in which to draw the dots.
 */
private fun drawSourceValueDots(dotColor: Color, drawScope: DrawScope) {
    val dotRadius = 1f // radius of the dots
    val dotSpacing = with(drawScope) { 6.dp.toPx() } // gap between dots
    val y = drawScope.size.height - with(drawScope) { 3.dp.toPx() } // near the bottom
    // Starting at one spacing and looping while x is below the width minus one spacing leaves a
    // margin at both ends, for example 12px spacing and 60px width give dots at 12, 24 and 36.
    var x = dotSpacing
    while (x < drawScope.size.width - dotSpacing) {
        drawScope.drawCircle(
            color = dotColor,
            radius = dotRadius,
            center = Offset(x, y)
        )
        x += dotSpacing
    }
}

/**
 * Draws a row of small dots along the bottom edge of the draw scope.
 *
 * @param dotColor The color of the dots.
 * @param drawScope The DrawScope in which to draw the dots.
 */
private fun drawSourceComparisonDotsA(dotColor: Color, drawScope: DrawScope) {
    val dotRadius = 1f // radius of the dots
    val dotSpacing = with(drawScope) { 6.dp.toPx() } // gap between dots
    val y = drawScope.size.height - with(drawScope) { 3.dp.toPx() } // near the bottom
    // Same loop bounds as drawSourceValueDots; a width of two spacings or less draws no dots.
    var x = dotSpacing
    while (x < drawScope.size.width - dotSpacing) {
        drawScope.drawCircle(
            color = dotColor,
            radius = dotRadius,
            center = Offset(x, y)
        )
        x += dotSpacing
    }
}

/**
 * Draws a row of small dots along the bottom edge of the draw scope.
 *
 * @param dotColor The color of the dots.
 * @param drawScope The DrawScope in which to draw the dots.
 */
private fun drawSourceComparisonDotsB(dotColor: Color, drawScope: DrawScope) {
    val dotRadius = 1f // radius of the dots
    val dotSpacing = with(drawScope) { 6.dp.toPx() } // gap between dots
    val y = drawScope.size.height - with(drawScope) { 3.dp.toPx() } // near the bottom
    // Same loop bounds again, for example 12px spacing and 100px width give seven dots from 12 to
    // 84.
    var x = dotSpacing
    while (x < drawScope.size.width - dotSpacing) {
        drawScope.drawCircle(
            color = dotColor,
            radius = dotRadius,
            center = Offset(x, y)
        )
        x += dotSpacing
    }
}
