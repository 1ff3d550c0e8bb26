/*
 * Holds top, bottom, left and right margins, each defaulting to 0 dp.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class PrintControl(
    val topMargin: Dp = 0.dp,
    val bottomMargin: Dp = 0.dp,
    val leftMargin: Dp = 0.dp,
    val rightMargin: Dp = 0.dp,
) {
    /**
     * Being private, only code inside this class can build equal margins on all four sides this
     * way.
     */
    private constructor(margins: Dp) : this(margins, margins, margins, margins)
}
