/*
 * Shows a successful individual income tax calculation in a dialog that nearly fills the screen.
 * The dialog has a header, two tabs and a Close/Save footer. The result body is unpacked once at
 * the top into calculation, inputs, metadata and messages. The Results tab then builds a lazy list
 * with one item per section that is present, in a fixed order, skipping null sections and empty
 * lists. The Output Data tab shows the raw output JSON. The chosen tab is read from and written to
 * uiState.selectedTab, and Save hands a CalculationData record to
 * calculationRepo.value.saveCalculation before dismissing.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Only the Success variant of the result is accepted. hmrcEnvironment is used only in the saved
 * record. onDismiss runs on an outside tap or back press through onDismissRequest, and also from
 * the header close icon, the Close button and after Save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IndividualTaxCalculationDialog(
    result: IndividualCalculationResult.Success,
    hmrcEnvironment: String,
    onDismiss: () -> Unit,
) {
    val body = result.body
    val calculation = body.calculation
    // These reads are chained with safe calls, so when calculation is null, incomeTax, nics, cgt
    // and taxCalc are all null too.
    val incomeTax = calculation?.taxCalculation?.incomeTax
    val nics = calculation?.taxCalculation?.nics
    val cgt = calculation?.taxCalculation?.capitalGainsTax
    val taxCalc = calculation?.taxCalculation
    val inputs = body.inputs
    val personal = inputs.personalInformation
    val incomeSources = inputs.incomeSources
    val meta = body.metadata
    val messages = body.messages
    // Test mode depends only on whether the metadata carries a testScenario. It decides which item
    // opens the Results list.
    val isTestMode = meta.testScenario != null

    // Without usePlatformDefaultWidth = false, the platform's default dialog width would cap
    // fillMaxWidth. The height is 92% of the available space.
    BasicAlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Header
                Surface(tonalElevation = 2.dp) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The weight pushes the close icon to the far end of the header row.
                        Text("Income Tax Calculation", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.Close, contentDescription = "Close dialog")
                        }
                    }
                }

                // When there is no calculation, no tabs are drawn. The placeholder takes
                // weight(1f) so the footer stays at the bottom, and the footer, including Save, is
                // still shown.
                if (calculation == null) {
                    Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("No calculation data available")
                        }
                    }
                } else {
                    // Each tab writes its index into uiState.selectedTab, and its selected look is
                    // read from the same value.
                    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TabButton(index = 0, label = "Results", selected = uiState.selectedTab == 0) { uiState.selectedTab = 0 }
                        TabButton(index = 1, label = "Output Data", selected = uiState.selectedTab == 1) { uiState.selectedTab = 1 }
                    }

                    // Any value other than 0 falls through to the Output Data branch. Both
                    // branches give their LazyColumn weight(1f), so the list fills the space
                    // between the tab row and the footer and scrolls. The 80dp bottom padding
                    // leaves room below the last item.
                    if (uiState.selectedTab == 0) {
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentPadding = PaddingValues(bottom = 80.dp)
                        ) {
                            // Exactly one of these two items is added, and it is always the first
                            // entry.
                            if (isTestMode) item { testModeItem(meta) } else item { releaseModeItem(meta) }

                            // The messages item is added only when at least one of errors,
                            // warnings or info is non-null and non-empty. For example, errors =
                            // null, warnings = [] and info = [x] still shows it, while all three
                            // null or empty shows nothing.
                            messages?.let { msgs ->
                                if (msgs.errors.isNullOrEmpty().not() || msgs.warnings.isNullOrEmpty().not() || msgs.info.isNullOrEmpty().not()) {
                                    item { messagesItem(msgs) }
                                }
                            }
                            // Each optional calculation section becomes a single item only when it
                            // is non-null. The order of these lines is the order on screen.
                            calculation?.incomeSummaryTotals?.let { item { incomeSummaryTotalsItem(it) } }
                            calculation?.dividendsIncome?.let { item { dividendsIncomeItem(it) } }
                            calculation?.savingsAndGainsIncome?.let { item { savingsAndGainsIncomeItem(it) } }
                            calculation?.chargeableEventGainsIncome?.let { item { chargeableEventGainsIncomeItem(it) } }
                            calculation?.stateBenefitsIncome?.let { item { stateBenefitsIncomeItem(it) } }
                            calculation?.employmentAndPensionsIncome?.let { item { employmentAndPensionsIncomeItem(it) } }
                            // Partner income is shown only through its totalPartnerIncome field.
                            // If partnerIncome exists but that total is null, no item appears.
                            calculation?.partnerIncome?.totalPartnerIncome?.let { item { partnerIncomeItem(it) } }
                            calculation?.foreignIncome?.let { item { foreignIncomeItem(it) } }
                            calculation?.otherIncome?.let { item { otherIncomeItem(it) } }
                            calculation?.shareSchemesIncome?.let { item { shareSchemesIncomeItem(it) } }
                            calculation?.transitionProfit?.let { item { transitionProfitItem(it) } }
                            calculation?.royaltyPayments?.let { item { royaltyPaymentsItem(it) } }

                            // The overall income tax item comes first, then one item for each
                            // non-null component, in the order pay/pensions/profit, savings,
                            // dividends, lump sums, life policy gains.
                            incomeTax?.let {
                                item { incomeTaxItem(it) }
                                it.payPensionsProfit?.let { comp -> item { payPensionsProfitItem(comp) } }
                                it.savingsAndGains?.let { comp -> item { savingsAndGainsTaxItem(comp) } }
                                it.dividends?.let { comp -> item { dividendsTaxItem(comp) } }
                                it.lumpSums?.let { comp -> item { lumpSumsItem(comp) } }
                                it.gainsOnLifePolicies?.let { comp -> item { gainsOnLifePoliciesItem(comp) } }
                            }
                            nics?.let {
                                item { nicsItem(it) }
                                // The Class 4 bands item needs class4Nics, nic4Bands and a
                                // non-empty band list.
                                it.class4Nics?.nic4Bands?.let { bands ->
                                    if (bands.isNotEmpty()) item { class4NicBandsItem(bands) } }
                            }
                            cgt?.let { item { capitalGainsTaxItem(it) } }
                            // This item shows the parent taxCalculation object, placed after the
                            // income tax, NICs and CGT items drawn from its fields.
                            taxCalc?.let { item { taxCalculationItem(it) } }
                            calculation?.reliefs?.let { item { reliefsItem(it) } }
                            calculation?.marriageAllowanceTransferredIn?.let { item { marriageAllowanceTransferredInItem(it) } }
                            calculation?.pensionContributionReliefs?.let { item { pensionContributionReliefsItem(it) } }
                            calculation?.giftAid?.let { item { giftAidItem(it) } }
                            calculation?.highIncomeChildBenefitCharge?.let { item { highIncomeChildBenefitChargeItem(it) } }
                            calculation?.pensionSavingsTaxCharges?.let { item { pensionSavingsTaxChargesItem(it) } }
                            calculation?.seafarersDeductions?.let { item { seafarersDeductionsItem(it) } }
                            calculation?.allowancesAndDeductions?.let { item { allowancesAndDeductionsItem(it) } }
                            calculation?.employmentExpenses?.let { item { employmentExpensesItem(it) } }
                            // Foreign tax not claimed under FTCR and notional tax each appear only
                            // through one nested field. A present parent with a null child adds no
                            // item.
                            calculation?.foreignTaxForFtcrNotClaimed?.foreignTaxOnForeignEmployment?.let { item { foreignTaxOnForeignEmploymentItem(it) } }
                            calculation?.notionalTax?.chargeableGains?.let { item { notionalTaxChargeableGainsItem(it) } }
                            calculation?.taxDeductedAtSource?.let { item { taxDeductedAtSourceItem(it) } }
                            calculation?.codedOutUnderpayments?.let { item { codedOutUnderpaymentsItem(it) } }
                            // For list-valued sections, both null and empty mean no item.
                            calculation?.studentLoans?.let {
                                if (it.isNotEmpty()) item { studentLoansItem(it) } }
                            incomeSources.businessIncomeSources?.let {
                                // Each business source gets its own item along with its position.
                                // For example, two sources add items built with index 0 and 1.
                                // These sources come from inputs, while the profit and loss
                                // entries below come from the calculation.
                                if (it.isNotEmpty()) it.forEachIndexed { index, src -> item { businessIncomeSourceItem(src, index) } } }
                            calculation?.businessProfitAndLoss?.let {
                                if (it.isNotEmpty()) it.forEachIndexed { index, bpl -> item { businessProfitAndLossItem(bpl, index) } } }
                            incomeSources.nonBusinessIncomeSources?.let {
                                if (it.isNotEmpty()) it.forEachIndexed { index, src -> item { nonBusinessIncomeSourceItem(src, index) } } }
                            calculation?.foreignPropertyIncome?.let {
                                if (it.isNotEmpty()) it.forEachIndexed { index, fpi -> item { foreignPropertyIncomeItem(fpi, index) } } }
                            calculation?.endOfYearEstimate?.let { item { endOfYearEstimateItem(it) } }
                            calculation?.previousCalculation?.let { item { previousCalculationItem(it) } }
                            // The input sections follow the calculation sections. Each is shown
                            // only when its list is non-null and non-empty.
                            inputs.annualAdjustments?.let {
                                if (it.isNotEmpty()) item { annualAdjustmentsItem(it) } }
                            inputs.constructionIndustryScheme?.let {
                                if (it.isNotEmpty()) item { constructionIndustrySchemeItem(it) } }
                            inputs.allowancesReliefsAndDeductions?.let {
                                if (it.isNotEmpty()) item { allowancesReliefsAndDeductionsItem(it) } }
                            inputs.pensionContributionAndCharges?.let {
                                if (it.isNotEmpty()) item { pensionContributionAndChargesItem(it) } }
                            inputs.other?.let {
                                if (it.isNotEmpty()) item { otherInputsItem(it) } }
                            // Metadata and personal information are added unconditionally, so they
                            // always close the Results list.
                            item { metadataItem(meta) }
                            item { personalInformationItem(personal) }
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentPadding = PaddingValues(bottom = 80.dp)
                        ) {
                            // This list has at most one item. When rawOutputJson is null, the tab
                            // stays empty.
                            result.rawOutputJson?.let { item { OutputDataTabContent(it) } }
                        }
                    }
                }

                // The footer sits outside the tab branches, so it appears in every state. Both
                // buttons use weight(1f) and split the width equally.
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Close") }
                    // The saved record stamps the current epoch milliseconds and a fixed mode of
                    // "generate", and it carries the whole result. saveCalculation is called
                    // before onDismiss, so the dialog closes after that call returns. The button
                    // is enabled only while result.body is non-null, and its label is held to one
                    // unwrapped line.
                    Button(
                        onClick = {
                            val calcData = CalculationData(
                                timestamp = System.currentTimeMillis(),
                                formBundle = result.formBundle,
                                taxYear = result.taxYear,
                                hmrcEnvironment = hmrcEnvironment,
                                mode = "generate",
                                result = result,
                            )
                            calculationRepo.value.saveCalculation(calcData)
                            onDismiss()
                        },
                        enabled = result.body != null,
                        modifier = Modifier.weight(1f)
                    ) { Text("Save", maxLines = 1, softWrap = false) }
                }
            }
        }
    }
}
