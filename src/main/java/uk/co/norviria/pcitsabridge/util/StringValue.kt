/*
 * Represents UI text as empty, a raw string or a resource reference, resolved into plain text only
 * within a composable call.
 */
package uk.co.norviria.pcitsabridge.util

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

sealed class StringValue {
    data object Empty : StringValue()
    data class DynamicString(val value: String?) :
        StringValue()

    data class StringRes(val resId: StringResource) :
        StringValue()

    @Composable
    fun asString(): String {
        /**
         * A DynamicString holding null resolves to the text "null".
         */
        return when(this) {
            is Empty -> ""
            is DynamicString -> value.toString()
            is StringRes -> stringResource(resId)
        }
    }
}
