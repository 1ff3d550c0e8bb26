package uk.co.norviria.pcitsabridge.model

/**
 * The start-up side of the app: sign-in, accounts, HMRC authority and the app-wide messages.
 */
class StartupModel {

    companion object {
        /** The version the app reports (About, fraud-prevention headers, start-up log). */
        const val APP_VERSION = "1.0.0"
    }
}
