package uk.co.norviria.pcitsabridge.network

import uk.co.norviria.pcitsabridge.model.DataStruct

/**
 * Maps a [HmrcDataStructResult] into a [Result], applying transform to the success
 * value if it's present, or generating a failed Result with an error otherwise.
 *
 * @param transform the transform to run on the retrieved data structure if found.
 *
 * @return [Result.success] if found.
 *         [Result.failure] otherwise.
 */
inline fun <T> HmrcDataStructResult.toResult(transform: (DataStruct) -> T): Result<T> {
    // Exhaustive over the sealed class, so a new subtype fails to compile here. An exception
    // thrown by transform propagates rather than becoming a failed Result.
    return when (this@toResult) {
        is HmrcDataStructResult.Success -> Result.success(transform(dataStruct))
        is HmrcDataStructResult.NotFound -> Result.failure(Exception("Not Found"))
        is HmrcDataStructResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
        is HmrcDataStructResult.Failure -> Result.failure(error)
    }
}
