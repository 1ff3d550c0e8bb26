package uk.co.norviria.pcitsabridge.network

import uk.co.norviria.pcitsabridge.model.DataStruct

/**
 * Type-safe sealed class model for a fetched resource, which may be
 * a data struct. This represents success state, not found state, not authorized state, and
 * failure state.
 */
sealed class HmrcDataStructResult {
    /** @param dataStruct the resource that was successfully retrieved. */
    data class Success(val dataStruct: DataStruct): HmrcDataStructResult()

    /** The resource could not be found. */
    data object NotFound : HmrcDataStructResult()

    /** The token was not authorized for the scope required by the resource. */
    data object NotAuthorized : HmrcDataStructResult()

    /** @param error represents the failure state. */
    data class Failure(val error: Throwable): HmrcDataStructResult()
}
