// Stand-in for HMRC's MTD APIs, Income Tax end of year: annual allowances and adjustments, accounting type, periods of account, late-accounting-date rule, BSAS, losses and claims.
// Part of HmrcStandIn; state is held in memory.
package standin

class EndOfYearStandIn(private val hmrc: HmrcStandIn) {
    fun register(router: Router) = with(router) {
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete). */
    fun forget(nino: String) {
    }
}
