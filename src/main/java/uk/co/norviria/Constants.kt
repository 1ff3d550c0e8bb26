/*
 * Server address constants: every URL reuses SERVER_HOST over HTTPS, each service on a different
 * port.
 */
package uk.co.norviria

const val SERVER_HOST = "app.server.example"
const val APP_UPDATER_URL = "https://$SERVER_HOST:8124"
const val USER_API_PORT = 8125
const val USER_API_URL = "https://$SERVER_HOST:$USER_API_PORT"
const val KEYCLOAK_URL =
    "https://$SERVER_HOST:8123"
