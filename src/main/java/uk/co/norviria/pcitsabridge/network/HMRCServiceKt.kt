/*
 * Works out which HMRC scopes an active account needs and turns an HmrcDataStructResult into a
 * Kotlin Result.
 */
package uk.co.norviria.pcitsabridge.network

import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.DataStruct

fun requiredScopes(activeAccount: ActiveAccount): Set<HmrcScope> = buildSet {
    if (activeAccount.isAgent) add(HmrcScope.AGENT)
    // An agent with a client gets ITSA here, and VAT below, even when its own nino and vrn are
    // blank.
    if (activeAccount.nino.isNotBlank() || (activeAccount.isAgent && activeAccount.client != null)) add(HmrcScope.ITSA)
    if (activeAccount.vrn.isNotBlank() || (activeAccount.isAgent && activeAccount.client != null)) add(HmrcScope.VAT)
}

/**
 * Only Success runs transform; NotFound and NotAuthorized become plain Exceptions that differ only
 * by message.
 */
inline fun <T> HmrcDataStructResult.toResult(transform: (DataStruct) -> T): Result<T> =
    when (this) {
        is HmrcDataStructResult.Success -> Result.success(transform(dataStruct))
        is HmrcDataStructResult.NotFound -> Result.failure(Exception("Not Found"))
        is HmrcDataStructResult.NotAuthorized -> Result.failure(Exception("Not Authorized"))
        is HmrcDataStructResult.Failure -> Result.failure(error)
    }
