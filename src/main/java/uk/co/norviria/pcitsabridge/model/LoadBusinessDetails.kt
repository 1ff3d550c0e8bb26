/*
 * Loads one business's detail, then the data for its type, then accounting type, annual
 * adjustments and losses, through suspending AppModel calls made one after another.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.data.BusinessSummary
import uk.co.norviria.pcitsabridge.data.BusinessType

suspend fun loadBusinessDetails (model: AppModel, bid : String, summary : BusinessSummary) {
    // load the detailed information for this business
    model.getBusinessDetail(bid)
    // for each type of business now load relevant data
    when (BusinessType.find(summary.typeOfBusiness)) {

        BusinessType.SELF_EMPLOYMENT -> {
            model.getSEPeriodSubmission(bid)
            model.getSEPeriodsOfAccount(bid)
            model.getSELateAccountingDateRule(bid)
        }

        BusinessType.UK_PROPERTY -> {
            model.getUKPPeriodSubmission(bid)
        }

        BusinessType.FOREIGN_PROPERTY -> {
            model.getForeignPropertyDetails(bid)
            model.getFPPeriodSubmission(bid)
        }

        // A null from BusinessType.find means the summary's type string matched no known type;
        // only a warning is posted, and the shared loads below still run.
        null -> {
            model.postWarningMessage("Invalid business type for ${summary.typeOfBusiness}")
        }
    }

    model.getAccountingType(bid)
    model.getAnnualAdjustAndAllow(bid)
    // Unlike the other loads, this one takes the whole summary rather than the id.
    model.getLossesAndClaims(summary)
}
