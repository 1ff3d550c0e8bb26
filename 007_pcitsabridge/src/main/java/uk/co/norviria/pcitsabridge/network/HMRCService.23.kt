package uk.co.norviria.pcitsabridge.network

import SelbeVan.AgentSettings
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import uk.co.norviria.common.log.Log

class HMRCService {
    //region Agents lifecycle

    /**
     * Returns true if the agent has authority, false if its authority is not found,
     * unauthorised or forbidden.
     * Returns failure for any other response status.
     */
    suspend fun hasAgentAuthority(agent: AgentSettings): Result<Boolean> {
        awaitHttpClient().onFailure { return Result.failure(it) }
        val invitationsResponse = getAgentInvitations(agent, apiVersion = "2.0", testScenario = "STATEFUL")
        invitationsResponse.onFailure { return Result.failure(it) }

        // Now determine our authorisation status
        return kotlin.runCatching {
            // Cannot throw, since a failure already returned above.
            val response: HttpResponse = invitationsResponse.getOrThrow()
            if (response.status.isSuccess()) {
                Log.i { "Agent ${agent.asn} has authority" }
                return Result.success(true)
            }
            if (response.status == HttpStatusCode.NotFound) {
                Log.i { "Agent ${agent.asn} authority not found" }
                return Result.success(false)
            }
            if (response.status == HttpStatusCode.Unauthorized) {
                Log.i { "Agent ${agent.asn} authority unauthorised" }
                return Result.success(false)
            }
            if (response.status == HttpStatusCode.Forbidden) {
                Log.i { "Agent ${agent.asn} authority forbidden" }
                return Result.success(false)
            }
            Log.i { "Agent ${agent.asn} authority: ${response.status}" }
            throw Exception("hasAgentAuthority:\n${response.status}\n${response.bodyAsText()}")
        }
    }

    //endregion

    //region Rate Limiting


    private val requestTimes = CopyOnWriteArrayList<Long>()
    private suspend fun rateLimitInit(): Long {
        requestTimes.removeIf { it < System.currentTimeMillis() } // Remove any expired
        while (true) {
            // Each entry is one request's expiry, so at most three requests are unexpired at once;
            // unanswered ones hold a slot for 10 seconds.
            if (requestTimes.size < 3) { // 3 = Up to 3 concurrent requests!
                val expiryTime = System.currentTimeMillis() + 10000 // 10 seconds in future
                requestTimes.add(expiryTime)
                return expiryTime
            }

            // Wait until the oldest entry expires, at most 200ms at a time
            val now = System.currentTimeMillis()
            val oldestExpiry = requestTimes.min()
            val waitTime = (oldestExpiry - now).coerceAtMost(200) // Every 1/5th of a second check ages
            if (waitTime > 0) delay(waitTime.toDuration(DurationUnit.MILLISECONDS))

            // OK, now clean-up
            requestTimes.removeIf { it < now }
        }
    }

    private fun rateLimitResponded(expiryTime: Long) {
        val index = requestTimes.indexOfFirst { it == expiryTime }
        // Entry t+10000 becomes t+1500, so after a response the slot frees about 1.5 s after the
        // request began, not 10 s. Equal expiries are interchangeable, so aging the first
        // suffices; if already purged, nothing changes.
        if (index >= 0) requestTimes[index] -= 8500 // Age the entry by 8.5 seconds so it'll be purged soon
    }

    //endregion

    companion object
}
