/*
 * Builds the Compose pieces of a dialog that shows an individual tax calculation. Each function
 * turns one part of an IndividualCalculation into a titled card or section of label and value
 * rows, and formats money through formatTaxAmount (whole pounds) or formatTaxCurrency (pounds and
 * pence) and dates through PeriodUtil. LazyItemScope functions render inside an item the caller
 * has already opened, LazyListScope functions open their own single item, and ColumnScope
 * functions emit content into a surrounding column such as a SectionCard. Optional figures are
 * gathered with buildList and let, so a null value drops its row instead of leaving a blank.
 * confirmDeclarationAction is the one place that writes state: it sets a shared MutableState and
 * scrolls a shared ScrollState, then hands the confirmation to the caller's callback.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.util.PeriodUtil
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation

/**
 * Renders one labelled message line. The type label sits in a fixed 80dp bold column, so the
 * message texts of consecutive rows start at the same horizontal position. Both texts share the
 * given colour, and top alignment keeps the label level with the first line when the message
 * wraps.
 */
@Composable
internal fun TaxCalcMessageRow(
    type: String,
    text: String,
    color: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = type,
            modifier = Modifier.width(80.dp),
            color = color,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = text,
            color = color
        )
    }
}

/**
 * Formats whole pounds with a grouping separator, so 1234567 becomes "£1,234,567". String.format
 * uses the default locale, so the separator follows the device settings. Used for Int-typed
 * totals, which carry no pence.
 */
internal fun formatTaxAmount(value: Int): String {
    return "£%,d".format(value)
}

/**
 * Formats pounds and pence with exactly two decimals and no grouping, so 1234.5 becomes
 * "£1234.50". The decimal separator follows the default locale, as with formatTaxAmount.
 */
internal fun formatTaxCurrency(value: Double): String {
    return "£%.2f".format(value)
}

// Marks the declaration as confirmed, scrolls the dialog and passes the confirmation on.
private fun confirmDeclarationAction(
    scope: CoroutineScope,
    onConfirmDeclaration: (calculationId: String, confirmType: String) -> Unit,
    meta: IndividualCalculation.Metadata,
    confirmType: String,
    confirmedDeclaration: MutableState<Boolean>,
    scrollState: ScrollState
) {
    // The flag is set first, so the next recomposition already shows the confirmed state even
    // though the scroll below runs asynchronously.
    confirmedDeclaration.value = true
    // animateScrollTo is a suspending call, so it needs a coroutine. Launching it means the
    // callback below is invoked straight away, not after the animation finishes.
    scope.launch {
        scrollState.animateScrollTo(0)
    }
    // Only the calculation ID from the metadata and the caller-chosen confirm type are passed on.
    // The callback is invoked synchronously on the calling thread.
    onConfirmDeclaration.invoke(meta.calculationId, confirmType)
}

@Composable
internal fun ColumnScope.TestModeNotice(meta: IndividualCalculation.Metadata) {
    // This test-mode banner is followed by the same based-on-information-to-date sentence as the
    // disclaimer, with meta.periodTo formatted by PeriodUtil.date.
    TitleLarge("Test mode: This tax calculation is just a canned example from HMRC")
    TitleMedium("This calculation is only based on information HMRC have received about your income and expenses to ${PeriodUtil.date(meta.periodTo)}. This may change as we receive further information about you during the tax year")
}

@Composable
internal fun ColumnScope.DisclaimerNotice(meta: IndividualCalculation.Metadata) {
    // Uses the same trailing sentence as TestModeNotice; only the heading differs.
    TitleLarge("Disclaimer")
    TitleMedium("This calculation is only based on information HMRC have received about your income and expenses to ${PeriodUtil.date(meta.periodTo)}. This may change as we receive further information about you during the tax year")
}

// ── Item composables ──────────────────────────────────────────────────────────

@Composable
internal fun LazyItemScope.stateBenefitsIncomeItem(sbi: IndividualCalculation.Calculation.StateBenefitsIncome) {
    // All three totals are optional. When all are null, the table receives an empty list and only
    // the header shows.
    SectionCard {
        SectionHeader("State Benefits Income")
        val rows = buildList {
            sbi.totalStateBenefitsIncome?.let { add("Total State Benefits Income" to formatTaxCurrency(it)) }
            sbi.totalStateBenefitsTaxPaid?.let { add("Total State Benefits Tax Paid" to formatTaxCurrency(it)) }
            sbi.totalStateBenefitsIncomeExcStatePensionLumpSum?.let { add("State Benefits Income (excl. State Pension Lump Sum)" to formatTaxCurrency(it)) }
        }
        InfoTable(rows)
    }
}

@Composable
internal fun LazyItemScope.employmentAndPensionsIncomeItem(epi: IndividualCalculation.Calculation.EmploymentAndPensionsIncome) {
    // Summary totals come first, then one block of rows for each employment or pension record.
    SectionCard {
        SectionHeader("Employment & Pensions Income")
        val summaryRows = buildList {
            epi.totalPayeEmploymentAndLumpSumIncome?.let { add("Total PAYE Employment & Lump Sum Income" to formatTaxCurrency(it)) }
            epi.totalOccupationalPensionIncome?.let { add("Total Occupational Pension Income" to formatTaxCurrency(it)) }
            epi.totalBenefitsInKind?.let { add("Total Benefits in Kind" to formatTaxCurrency(it)) }
            epi.tipsIncome?.let { add("Tips Income" to formatTaxCurrency(it)) }
        }
        InfoTable(summaryRows)

        // takeIf turns an empty detail list into null. As a result, neither the "Employment
        // Details" sub-header nor any table appears unless at least one record exists.
        val details = epi.employmentAndPensionsIncomeDetail?.takeIf { it.isNotEmpty() }
        if (details != null) {
            TaxCalcSubSectionHeader("Employment Details")
            // forEachIndexed supplies the index that the divider check below compares with
            // details.lastIndex.
            details.forEachIndexed { idx, d ->
                val dRows = buildList {
                    d.employerName?.let { add("Employer" to it) }
                    d.employerRef?.let { add("Employer Ref" to it) }
                    // Booleans are shown as Yes or No text. A null flag omits the row instead of
                    // showing No.
                    d.occupationalPension?.let { add("Occupational Pension" to (if (it) "Yes" else "No")) }
                    d.source?.let { add("Source" to it) }
                    d.startDate?.let { add("Start Date" to PeriodUtil.date(it)) }
                    d.dateEmploymentEnded?.let { add("End Date" to PeriodUtil.date(it)) }
                    d.taxablePayToDate?.let { add("Taxable Pay to Date" to formatTaxCurrency(it)) }
                    d.totalTaxToDate?.let { add("Total Tax to Date" to formatTaxCurrency(it)) }
                    d.offPayrollWorker?.let { add("Off-Payroll Worker" to (if (it) "Yes" else "No")) }
                    d.disguisedRemuneration?.let { add("Disguised Remuneration" to (if (it) "Yes" else "No")) }
                }
                InfoTable(dRows)
                // Separator between employments, not after the last one
                if (idx < details.lastIndex) {
                    // A 0.5dp divider in the theme's outlineVariant colour separates records. With
                    // a single record lastIndex is 0, so no divider is drawn.
                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
    }
}

@Composable
internal fun LazyItemScope.partnerIncomeItem(value: Double) {
    // Takes a non-null Double, so the card always holds exactly one row.
    SectionCard {
        SectionHeader("Partner Income")
        InfoTable(listOf("Total Partner Income" to formatTaxCurrency(value)))
    }
}

// Income tax summary table; optional figures are listed only when present.
@Composable
internal fun ColumnScope.incomeTaxDetails(incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax) {
    SectionHeader("Income Tax")
    InfoTable(buildList {
        // The first three figures are Int and go through formatTaxAmount as whole pounds. These
        // rows and Income Tax Charged always appear because their fields are non-null.
        add("Total Income Received" to formatTaxAmount(incomeTax.totalIncomeReceivedFromAllSources))
        add("Total Allowances & Deductions" to formatTaxAmount(incomeTax.totalAllowancesAndDeductions))
        add("Total Taxable Income" to formatTaxAmount(incomeTax.totalTaxableIncome))
        // From here on the values are Double and shown with pence. Each later row appears only
        // when its value is present.
        add("Income Tax Charged" to formatTaxCurrency(incomeTax.incomeTaxCharged))
        incomeTax.incomeTaxChargedOnTransitionProfits?.let { add("Income Tax on Transition Profits" to formatTaxCurrency(it)) }
        incomeTax.totalReliefs?.let { add("Total Reliefs" to formatTaxCurrency(it)) }
        incomeTax.marriageAllowanceRelief?.let { add("Marriage Allowance Relief" to formatTaxCurrency(it)) }
        incomeTax.incomeTaxDueAfterReliefs?.let { add("Income Tax After Reliefs" to formatTaxCurrency(it)) }
        incomeTax.incomeTaxDueAfterGiftAid?.let { add("Income Tax After Gift Aid" to formatTaxCurrency(it)) }
        incomeTax.giftAidTaxChargeWhereBasicRateDiffers?.let { add("Gift Aid Tax Charge (Basic Rate Difference)" to formatTaxCurrency(it)) }
        incomeTax.highIncomeBenefitCharge?.let { add("High Income Child Benefit Charge" to formatTaxCurrency(it)) }
        incomeTax.totalPensionSavingsTaxCharges?.let { add("Pension Savings Tax Charges" to formatTaxCurrency(it)) }
        incomeTax.statePensionLumpSumCharges?.let { add("State Pension Lump Sum Charges" to formatTaxCurrency(it)) }
        incomeTax.payeUnderpaymentsCodedOut?.let { add("PAYE Underpayments Coded Out" to formatTaxCurrency(it)) }
        incomeTax.totalIncomeTaxDue?.let { add("Total Income Tax Due" to formatTaxCurrency(it)) }
    })
}

@Composable
private fun ColumnScope.payPensionsSection(component: IncomeTaxComponent) {
    // Titles the shared IncomeTaxComponentSection layout. The four income tax components here
    // differ only in the title passed.
    IncomeTaxComponentSection("Pay, Pensions & Profit", component)
}

/**
 * This function is not composable itself. It registers one lazy item whose content is a
 * SectionCard holding the section, so each call adds exactly one entry to the list.
 */
internal fun LazyListScope.payPensionsItem(component: IncomeTaxComponent) {
    item {
        SectionCard {
            payPensionsSection(component)
        }
    }
}

@Composable
private fun ColumnScope.savingsGainsSection(component: IncomeTaxComponent) {
    IncomeTaxComponentSection(title = "Savings & Gains", component = component)
}

/**
 * Uses the same pattern as payPensionsItem: one lazy item containing one card, titled "Savings &
 * Gains".
 */
internal fun LazyListScope.savingsGainsItem(component: IncomeTaxComponent) {
    item {
        SectionCard {
            savingsGainsSection(component)
        }
    }
}

@Composable
private fun ColumnScope.dividendsSection(component: IncomeTaxComponent) {
    IncomeTaxComponentSection(title = "Dividends", component = component)
}

/**
 * Adds one lazy item with a card for the dividends component.
 */
internal fun LazyListScope.dividendsItem(component: IncomeTaxComponent) {
    item {
        SectionCard {
            dividendsSection(component)
        }
    }
}

@Composable
private fun ColumnScope.lumpSumsSection(component: IncomeTaxComponent) {
    IncomeTaxComponentSection(title = "Lump Sums", component = component)
}

/**
 * Adds one lazy item with a card for the lump sums component.
 */
internal fun LazyListScope.lumpSumsItem(component: IncomeTaxComponent) {
    item {
        SectionCard {
            lumpSumsSection(component)
        }
    }
}

// Capital gains tax section of the individual tax calculation dialog: lists the capital gains
// figures, then the sub-sections for each kind of gain, with their tax bands where present.
@Composable
internal fun ColumnScope.CapitalGainsTaxSection(tax: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax) {
    SectionHeader("Capital Gains Tax")
    InfoTable(buildList {
        // The four headline figures are non-null and always listed. The optional adjustment,
        // relief and overpayment rows follow only when present.
        add("Total Capital Gains Income" to formatTaxCurrency(tax.totalCapitalGainsIncome))
        add("Annual Exemption Amount" to formatTaxCurrency(tax.annualExemptionAmount))
        add("Total Taxable Gains" to formatTaxCurrency(tax.totalTaxableGains))
        add("Capital Gains Tax Due" to formatTaxCurrency(tax.capitalGainsTaxDue))
        tax.capitalGainsTaxAmount?.let { add("Capital Gains Tax Amount" to formatTaxCurrency(it)) }
        tax.adjustments?.let { add("Adjustments" to formatTaxCurrency(it)) }
        tax.adjustedCapitalGainsTax?.let { add("Adjusted Capital Gains Tax" to formatTaxCurrency(it)) }
        tax.foreignTaxCreditRelief?.let { add("Foreign Tax Credit Relief" to formatTaxCurrency(it)) }
        tax.capitalGainsTaxAfterFTCR?.let { add("Capital Gains Tax After FTCR" to formatTaxCurrency(it)) }
        tax.taxOnGainsAlreadyPaid?.let { add("Tax on Gains Already Paid" to formatTaxCurrency(it)) }
        tax.capitalGainsOverpaid?.let { add("Capital Gains Overpaid" to formatTaxCurrency(it)) }
    })

    // Each of the three gain kinds is optional. A null sub-object drops both its sub-header and
    // its table.
    tax.businessAssetsDisposalsAndInvestorsRel?.let { sub ->
            TaxCalcSubSectionHeader("Business Assets Disposals & Investors Relief")
            InfoTable(buildList {
                sub.gainsIncome?.let { add("Gains Income" to formatTaxCurrency(it)) }
                sub.lossesBroughtForward?.let { add("Losses Brought Forward" to formatTaxCurrency(it)) }
                sub.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
                sub.gainsAfterLosses?.let { add("Gains After Losses" to formatTaxCurrency(it)) }
                sub.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
                sub.taxableGains?.let { add("Taxable Gains" to formatTaxCurrency(it)) }
                // The rate is printed as received with a percent sign appended; no scaling or
                // rounding is applied.
                sub.rate?.let { add("Rate" to "$it%") }
                sub.taxAmount?.let { add("Tax Amount" to formatTaxCurrency(it)) }
            })
        }

    tax.residentialPropertyAndCarriedInterest?.let { sub ->
        TaxCalcSubSectionHeader("Residential Property & Carried Interest")
        InfoTable(buildList {
            sub.gainsIncome?.let { add("Gains Income" to formatTaxCurrency(it)) }
            sub.lossesBroughtForward?.let { add("Losses Brought Forward" to formatTaxCurrency(it)) }
            sub.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
            sub.gainsAfterLosses?.let { add("Gains After Losses" to formatTaxCurrency(it)) }
            sub.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
            sub.taxableGains?.let { add("Taxable Gains" to formatTaxCurrency(it)) }
            sub.totalTaxAmount?.let { add("Total Tax Amount" to formatTaxCurrency(it)) }
        })
            // Band tables appear only for this sub-section and Other Gains, and only when the band
            // list is non-empty. The 4dp spacer separates the bands from the summary rows above.
            // Each band becomes one row of name, rate with a percent sign, income and tax,
            // matching the four headers.
            sub.cgtTaxBands?.takeIf { it.isNotEmpty() }?.let { bands ->
                Spacer(Modifier.height(4.dp))
                TaxBandTable(
                    headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                    rows = bands.map { listOf(it.name, "${it.rate}%", formatTaxCurrency(it.income), formatTaxCurrency(it.taxAmount)) }
                )
            }
        }

    tax.otherGains?.let { sub ->
        TaxCalcSubSectionHeader("Other Gains")
        InfoTable(buildList {
            sub.gainsIncome?.let { add("Gains Income" to formatTaxCurrency(it)) }
            sub.lossesBroughtForward?.let { add("Losses Brought Forward" to formatTaxCurrency(it)) }
            sub.lossesArisingThisYear?.let { add("Losses Arising This Year" to formatTaxCurrency(it)) }
            sub.gainsAfterLosses?.let { add("Gains After Losses" to formatTaxCurrency(it)) }
            sub.attributedGains?.let { add("Attributed Gains" to formatTaxCurrency(it)) }
            sub.netGains?.let { add("Net Gains" to formatTaxCurrency(it)) }
            sub.annualExemptionAmount?.let { add("Annual Exemption Amount" to formatTaxCurrency(it)) }
            sub.taxableGains?.let { add("Taxable Gains" to formatTaxCurrency(it)) }
            sub.totalTaxAmount?.let { add("Total Tax Amount" to formatTaxCurrency(it)) }
        })
            // Builds the same band table as for residential property; an empty list is treated
            // like null.
            sub.cgtTaxBands?.takeIf { it.isNotEmpty() }?.let { bands ->
                Spacer(Modifier.height(4.dp))
                TaxBandTable(
                    headers = listOf("Band", "Rate", "Income", "Tax Amount"),
                    rows = bands.map { listOf(it.name, "${it.rate}%", formatTaxCurrency(it.income), formatTaxCurrency(it.taxAmount)) }
                )
            }
        }
    }

/*
 * Composable list items of the tax calculation dialog for allowances and deductions, employment
 * expenses, foreign tax and notional tax, each wrapping its content in a section card.
 */

@Composable
internal fun LazyItemScope.EmploymentExpensesItem(employmentExpenses: Calculation.EmploymentExpenses) = SectionCard {
        // The total comes first, then the breakdown. A null detail object hides every breakdown
        // row, while the total can still appear.
        SectionHeader("Employment Expenses")
        val rows = buildList {
            employmentExpenses.totalEmploymentExpenses?.let { add("Total Employment Expenses" to formatTaxCurrency(it)) }
            employmentExpenses.employmentExpensesDetail?.let { detail ->
                detail.businessTravelCosts?.let { add("Business Travel Costs" to formatTaxCurrency(it)) }
                detail.jobExpenses?.let { add("Job Expenses" to formatTaxCurrency(it)) }
                detail.flatRateJobExpenses?.let { add("Flat Rate Job Expenses" to formatTaxCurrency(it)) }
                detail.professionalSubscriptions?.let { add("Professional Subscriptions" to formatTaxCurrency(it)) }
                detail.hotelAndMealExpenses?.let { add("Hotel & Meal Expenses" to formatTaxCurrency(it)) }
                detail.otherAndCapitalAllowances?.let { add("Other & Capital Allowances" to formatTaxCurrency(it)) }
                detail.vehicleExpenses?.let { add("Vehicle Expenses" to formatTaxCurrency(it)) }
                detail.mileageAllowanceRelief?.let { add("Mileage Allowance Relief" to formatTaxCurrency(it)) }
            }
        }
        InfoTable(rows)
}

@Composable
internal fun LazyItemScope.ForeignTaxItem(amount: Double) = SectionCard {
    SectionHeader("Foreign Tax for FTCR Not Claimed")
    InfoTable(listOf("Foreign Tax on Foreign Employment" to formatTaxCurrency(amount)))
}

@Composable
internal fun LazyItemScope.NotionalTaxItem(amount: Double) = SectionCard {
    SectionHeader("Notional Tax")
    InfoTable(listOf("Chargeable Gains" to formatTaxCurrency(amount)))
}

@Composable
internal fun LazyItemScope.TaxDeductedAtSourceItem(
    taxDeductedAtSource: IndividualCalculation.Calculation.TaxDeductedAtSource
) {
    SectionCard {
        SectionHeader("Tax Deducted at Source")

        // Only amounts that are present get a row
        val rows = buildList {
            taxDeductedAtSource.bbsi?.let { add("Bank & Building Society Interest" to formatTaxCurrency(it)) }
            taxDeductedAtSource.ukLandAndProperty?.let { add("UK Land & Property" to formatTaxCurrency(it)) }
            taxDeductedAtSource.cis?.let { add("CIS" to formatTaxCurrency(it)) }
            taxDeductedAtSource.securities?.let { add("Securities" to formatTaxCurrency(it)) }
            taxDeductedAtSource.voidedIsa?.let { add("Voided ISA" to formatTaxCurrency(it)) }
            taxDeductedAtSource.payeEmployments?.let { add("PAYE Employments" to formatTaxCurrency(it)) }
            taxDeductedAtSource.occupationalPensions?.let { add("Occupational Pensions" to formatTaxCurrency(it)) }
            taxDeductedAtSource.stateBenefits?.let { add("State Benefits" to formatTaxCurrency(it)) }
            taxDeductedAtSource.specialWithholdingTaxOrUkTaxPaid?.let {
                add("Special Withholding Tax / UK Tax Paid" to formatTaxCurrency(it))
            }
            taxDeductedAtSource.inYearAdjustmentCodedInLaterTaxYear?.let {
                add("In-Year Adjustment Coded in Later Tax Year" to formatTaxCurrency(it))
            }
            taxDeductedAtSource.taxTakenOffTradingIncome?.let {
                add("Tax Taken Off Trading Income" to formatTaxCurrency(it))
            }
            taxDeductedAtSource.taxTakenOffPartnerIncome?.let {
                add("Tax Taken Off Partner Income" to formatTaxCurrency(it))
            }
        }
        // If every field is null, the table gets an empty list and the card shows only its header.
        InfoTable(rows)

    }
}

@Composable
internal fun LazyItemScope.CodedOutUnderpaymentsItem(
    codedOutUnderpayments: IndividualCalculation.Calculation.CodedOutUnderpayments
) {
    // Each of the four totals is optional and rendered on its own; no sums are computed here.
    SectionCard {
        SectionHeader("Coded Out Underpayments")
        val rows = buildList {
            codedOutUnderpayments.totalPayeUnderpayments?.let { add("Total PAYE Underpayments" to formatTaxCurrency(it)) }
            codedOutUnderpayments.totalSelfAssessmentUnderpayments?.let {
                add(
                    "Total SA Underpayments" to formatTaxCurrency(
                        it
                    )
                )
            }
            codedOutUnderpayments.totalCollectedSelfAssessmentUnderpayments?.let {
                add("Total Collected SA Underpayments" to formatTaxCurrency(it))
            }
            codedOutUnderpayments.totalUncollectedSelfAssessmentUnderpayments?.let {
                add("Total Uncollected SA Underpayments" to formatTaxCurrency(it))
            }
        }
        InfoTable(rows)
    }
}

@Composable
internal fun ColumnScope.StudentLoansSection(
    loans: List<IndividualCalculation.Calculation.StudentLoan>
) {
    // The header is emitted even when loans is empty, in which case nothing follows it.
    SectionHeader("Student Loans")
    loans.forEachIndexed { idx, loan ->
        TaxCalcSubSectionHeader("Plan ${loan.planType}")
        val rows = buildList {
            loan.studentLoanTotalIncomeAmount?.let { add("Total Income Amount" to formatTaxCurrency(it)) }
            loan.studentLoanChargeableIncomeAmount?.let { add("Chargeable Income Amount" to formatTaxCurrency(it)) }
            loan.studentLoanRepaymentAmount?.let { add("Repayment Amount" to formatTaxCurrency(it)) }
            loan.studentLoanDeductionsFromEmployment?.let { add("Deductions from Employment" to formatTaxCurrency(it)) }
            loan.studentLoanRepaymentAmountNetOfDeductions?.let {
                add("Repayment Net of Deductions" to formatTaxCurrency(it))
            }
            loan.studentLoanApportionedIncomeThreshold?.let {
                // The threshold goes through formatTaxAmount, so it shows whole pounds with
                // grouping while the other loan amounts show pence.
                add("Apportioned Income Threshold" to formatTaxAmount(it))
            }
            // As with the capital gains rate, the value is printed unchanged with a percent sign
            // appended.
            loan.studentLoanRate?.let { add("Rate" to "$it%") }
            loan.payeIncomeForStudentLoan?.let { add("PAYE Income for Student Loan" to formatTaxCurrency(it)) }
            loan.nonPayeIncomeForStudentLoan?.let { add("Non-PAYE Income for Student Loan" to formatTaxCurrency(it)) }
        }
        InfoTable(rows)
        // Divider between plans, not after the last one
        if (idx < loans.lastIndex) {
            // With three plans, lastIndex is 2, so dividers are drawn after indexes 0 and 1 only.
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

// ========== Allowances & Reliefs ==========
internal fun LazyListScope.allowancesSection(
    allowances: List<IndividualCalculation.Inputs.AllowancesReliefsAndDeductionsInput>,
) {
    // One lazy item holds the whole table, so the list grows by a single entry however many inputs
    // there are.
    item {
        SectionCard {
            SectionHeader("Allowances, Reliefs & Deductions (Inputs)")
            TaxBandTable(
                headers = listOf("Type", "Source", "Submitted"),
                rows = allowances.map {
                    // A null submission timestamp shows as an em dash, so every row keeps three
                    // cells to match the three headers.
                    listOf(it.type, it.source, it.submittedTimestamp ?: "—")
                }
            )
        }
    }
}

// ========== Pension ==========
internal fun LazyListScope.pensionSection(pensions: List<IndividualCalculation.Inputs.PensionContributionAndChargeInput>) {
    // Uses the same layout as allowancesSection, but reads submissionTimestamp for the third
    // column.
    item {
        SectionCard {
            SectionHeader("Pension Contribution & Charges (Inputs)")
            TaxBandTable(
                headers = listOf("Type", "Source", "Submitted"),
                rows = pensions.map { listOf(it.type, it.source, it.submissionTimestamp ?: "—") }
            )
        }
    }
}

// ========== Other Inputs ==========
internal fun LazyListScope.otherInputsSection(others: List<IndividualCalculation.Inputs.OtherInput>) {
    // A two-column variant showing type and submittedOn, with a dash for a missing date.
    item {
        SectionCard {
            SectionHeader("Other Inputs")
            TaxBandTable(
                headers = listOf("Type", "Submitted On"),
                rows = others.map { listOf(it.type, it.submittedOn ?: "—") }
            )
        }
    }
}

// ========== Calculation Summary (meta) ==========
internal fun LazyListScope.calculationSummarySection(meta: IndividualCalculation.Metadata) {
    // Six rows are always present. Timestamps go through PeriodUtil.datetime instead of the
    // date-only formatter used elsewhere in this dialog.
    item {
        SectionCard {
            SectionHeader("Calculation Summary")
            InfoTable(buildList {
                // This is the same calculation ID that confirmDeclarationAction passes to its
                // callback.
                add("Calculation ID" to meta.calculationId)
                add("Tax Year" to meta.taxYear)
                add("Type" to meta.calculationType)
                add("Reason" to meta.calculationReason)
                add("Requested By" to meta.requestedBy)
                // Combines periodFrom and periodTo into one value through PeriodUtil.period
                // instead of two separate rows.
                add("Period" to PeriodUtil.period(meta.periodFrom, meta.periodTo))
                // Timestamps are only listed when present
                meta.calculationTimestamp?.let { add("Calculated" to PeriodUtil.datetime(it)) }
                meta.finalisationTimestamp?.let { add("Finalised" to PeriodUtil.datetime(it)) }
                meta.confirmationTimestamp?.let { add("Confirmed" to PeriodUtil.datetime(it)) }
            })
        }
    }
}
