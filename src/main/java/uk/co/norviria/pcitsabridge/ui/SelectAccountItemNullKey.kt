/*
 * Key function that ignores its argument and always returns null.
 */
package uk.co.norviria.pcitsabridge.ui

object SelectAccountItemNullKey : (Any?) -> kotlin.Nothing? {
    override fun invoke(it: Any?) = null
}
