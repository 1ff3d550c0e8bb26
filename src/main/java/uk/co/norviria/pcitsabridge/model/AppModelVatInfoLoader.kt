/*
 * Fetches VAT info for vrn through model.startupModel, not AppModel directly.
 */
package uk.co.norviria.pcitsabridge.model

internal class AppModelVatInfoLoader(
    private val model: AppModel,
    private val vrn: String,
) {
    suspend operator fun invoke() {
        model.startupModel.getVatInfo(vrn)
    }
}
