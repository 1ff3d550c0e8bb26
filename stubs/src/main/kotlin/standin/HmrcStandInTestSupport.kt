// Stand-in for HMRC's MTD APIs, sandbox test support: vendor-state delete, ITSA status amend, fraud-prevention header validation.
// Part of HmrcStandIn; state is held in memory.
package standin

class TestSupportStandIn(private val hmrc: HmrcStandIn) {
    fun register(router: Router) = with(router) {
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete). */
    fun forget(nino: String) {
    }
}
