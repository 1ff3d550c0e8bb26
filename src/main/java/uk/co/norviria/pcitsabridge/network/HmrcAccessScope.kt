package uk.co.norviria.pcitsabridge.network

/**
 * A data class encapsulating a set of HMRC access scopes.
 *
 * A failing state is exposed through [failureMessage].
 *
 * @param agentAccess whether the agent scope is granted.
 *
 * @param itsaAccess whether the ITSA scope is granted.
 *
 * @param vatAccess whether the VAT scope is granted.
 *
 * @param failureMessage none if the operation was successful, some error message otherwise.
 */
public data class HmrcAccessScope(
    val agentAccess: Boolean = false,
    val itsaAccess: Boolean = false,
    val vatAccess: Boolean = false,
    val failureMessage: String? = null
)
