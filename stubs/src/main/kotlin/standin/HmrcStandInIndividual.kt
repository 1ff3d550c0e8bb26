// Stand-in for HMRC's MTD APIs, Income Tax for the individual: tax calculations (a plain stand-in that totals stored figures), declarations, HMRC Assist, tax liability adjustments.
// Part of HmrcStandIn; state is held in memory.
package standin

class IndividualStandIn(private val hmrc: HmrcStandIn) {
    fun register(router: Router) = with(router) {
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete). */
    fun forget(nino: String) {
    }
}
