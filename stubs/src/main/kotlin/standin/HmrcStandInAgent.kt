// Stand-in for HMRC's MTD APIs, agents: invitations, relationships, deauthorise, test-support accept/reject.
// Part of HmrcStandIn; state is held in memory.
package standin

class AgentStandIn(private val hmrc: HmrcStandIn) {
    fun register(router: Router) = with(router) {
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete). */
    fun forget(nino: String) {
    }
}
