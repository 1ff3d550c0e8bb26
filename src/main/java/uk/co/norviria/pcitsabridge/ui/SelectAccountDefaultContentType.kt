/*
 * Content-type lookup that ignores its item and always yields null.
 */
package uk.co.norviria.pcitsabridge.ui

internal val SelectAccountDefaultContentType = { _: Any? -> null }
