/*
 * Wraps the shared HttpClient to call a user service: listing users, looking one up by email,
 * reading service status and login config, and posting, logging in or deleting a user. Each method
 * checks the response status first and decodes the body only on success. A failed status is logged
 * with Log.w and raised as a plain Exception. The email lookup instead turns a 404 into null.
 * getServiceStatus and getConfig return a Result rather than throwing.
 */
package uk.co.norviria.pcitsabridge.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import uk.co.norviria.AppLoginConfig
import uk.co.norviria.ServiceStatus
import uk.co.norviria.User
import uk.co.norviria.common.log.Log

class UserApi(private val httpClient: HttpClient) {

    suspend fun getAllUsers(): List<User> {
        val response = httpClient.get("users")
        if (!response.status.isSuccess()) {
            val errMsg = "Failed to get users: ${response.status}"
            Log.w(errMsg)
            throw Exception(errMsg)
        }
        return response.body<List<User>>()
    }

    suspend fun getUserByEmail(email: String): User? {
        val response = httpClient.get("byEmail/$email")
        if (!response.status.isSuccess()) {
            // A 404 means no user has that email, so it is returned as null; any other failed
            // status still throws.
            if (response.status == HttpStatusCode.NotFound) {
                return null
            }
            val errMsg = "Failed to get user by email: ${response.status}"
            Log.w(errMsg)
            throw Exception(errMsg)
        }
        return response.body<User?>()
    }

    /**
     * Anything thrown inside this block becomes Result.failure instead of reaching the caller,
     * including a failed request, a bad status or a body that fails to decode.
     */
    suspend fun getServiceStatus(): Result<ServiceStatus> = runCatching {
        val response = httpClient.get("service_status")
        if (!response.status.isSuccess()) {
            val errMsg = "Failed to get service status: ${response.status}"
            Log.w(errMsg)
            throw Exception(errMsg)
        }

        return@runCatching response.body<ServiceStatus>()
    }


    /**
     * Creation reuses updateUser, so a new user is posted to the same updateUser endpoint as an
     * edit.
     */
    suspend fun createUser(user: User) = updateUser(user)

    suspend fun removeUser(user: User) {
        // The user is identified to the service only by its email, placed in the path.
        val response = httpClient.delete("users/${user.email}")
        if (!response.status.isSuccess()) {
            val errMsg = "Failed to remove user: ${response.status}"
            Log.w(errMsg)
            throw Exception(errMsg)
        }
    }

    suspend fun login(user: User) {
        // setBody serialises the User with the client's content negotiation, and the JSON content
        // type tells the service how to read it.
        val response = httpClient.post("login") {
            contentType(ContentType.Application.Json)
            setBody(user)
        }
        if (!response.status.isSuccess()) {
            val errMsg = "Failed to update user: ${response.status}"
            Log.w(errMsg)
            throw Exception(errMsg)
        }
    }

    suspend fun updateUser(user: User) {
        val response = httpClient.post("updateUser") {
            contentType(ContentType.Application.Json)
            setBody(user)
        }
        if (!response.status.isSuccess()) {
            val errMsg = "Failed to update user: ${response.status}"
            Log.w(errMsg)
            throw Exception(errMsg)
        }
    }

    // The request itself is made outside runCatching, so a failed request throws
    suspend fun getConfig(): Result<AppLoginConfig> {
        val response = httpClient.get("config")

        // A bad status or a decoding error ends up as Result.failure here.
        return runCatching {
            if (!response.status.isSuccess()) {
                val errMsg = "Failed to get MTD Config ${response.status}"
                Log.w(errMsg)
                throw Exception(errMsg)
            }
            return@runCatching response.body<AppLoginConfig>()
        }
    }

}
