package uk.co.norviria

import kotlinx.serialization.Serializable

/**
 * What the user server hands the app at sign-in: the service status to show and the app's
 * encrypted HMRC client secrets.
 */
data class LoginData(
    val serviceStatus: ServiceStatus,
    val loginConfig: AppLoginConfig
)

/**
 * Body of the user server's `service_status`: a planned or current downtime, if any, and the
 * information bulletins for users.
 */
@Serializable
data class ServiceStatus(
    val downtime: ServerDowntime? = null,
    val infoMessages: List<InfoMessage> = emptyList()
)

/**
 * A downtime notice; the reason may carry escaped line breaks.
 */
@Serializable
data class ServerDowntime(
    val title: String,
    val reason: String
)

/**
 * An information bulletin in markdown; its id is remembered when the user ticks "don't show again".
 */
@Serializable
data class InfoMessage(
    val id: Int,
    val title: String,
    val markdown: String
)
