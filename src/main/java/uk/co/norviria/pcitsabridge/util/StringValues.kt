/*
 * Concatenates several StringValue pieces, in the order given and without separators, into one
 * string during composition.
 */
package uk.co.norviria.pcitsabridge.util

import androidx.compose.runtime.Composable

class StringValues(vararg svs : StringValue) {

    val stringValues = svs.toList()

    @Composable
    fun asString() : String {
        val sb = StringBuilder()
        stringValues.forEach {
            sb.append(it.asString())
        }
        return sb.toString()
    }
}
