// Stand-in for HMRC's MTD APIs, Income Tax in-year: business details, quarterly period type, test-support businesses, cumulative period submissions, foreign property details.
// Part of HmrcStandIn; state is held in memory.
package standin

class BusinessStandIn(private val hmrc: HmrcStandIn) {
    fun register(router: Router) = with(router) {
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete). */
    fun forget(nino: String) {
    }
}
