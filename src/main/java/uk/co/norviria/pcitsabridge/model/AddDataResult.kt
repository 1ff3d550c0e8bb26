/*
 * Outcomes of adding data: success, a duplicate field, a missing field with a message, or a
 * failure holding its throwable.
 */
package uk.co.norviria.pcitsabridge.model

sealed class AddDataResult {
    object Success : AddDataResult()
    object DuplicateField : AddDataResult()
    data class FieldNotFound(val message: String) : AddDataResult()
    data class Failure(val error: Throwable) : AddDataResult()
}
