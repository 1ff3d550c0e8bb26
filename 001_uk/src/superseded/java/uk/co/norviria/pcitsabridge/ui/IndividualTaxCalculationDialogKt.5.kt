/*
 * Builds the rows of a lazy list for one individual tax calculation by calling `item` once per
 * section that has data. Each nullable section is checked, and list sections must also be
 * non-empty, so a missing part adds no row at all. The order of the `item` calls sets the order on
 * screen: a header, then messages, summaries, tax sections, reliefs, per-source entries, inputs,
 * and finally metadata and personal information. The function keeps no state of its own, and none
 * of the items passes a key, so each row is identified by its position in the list.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Adds the calculation sections, messages, income sources and inputs as items of a lazy column.
private fun LazyListScope.addTaxCalculationItems(
    isTestMode: Boolean,
    messages: IndividualCalculation.Messages?,
    calculation: IndividualCalculation.Calculation?,
    incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax?,
    nics: IndividualCalculation.Calculation.TaxCalculation.Nics?,
    cgt: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax?,
    taxCalc: IndividualCalculation.Calculation.TaxCalculation?,
    incomeSources: IndividualCalculation.Inputs.IncomeSources,
    inputs: IndividualCalculation.Inputs,
    meta: IndividualCalculation.Metadata,
    personal: IndividualCalculation.Inputs.PersonalInformation
) {
    // Header, depending on test mode
    if (isTestMode) {
        // Exactly one of the two header items is always added first, and both receive the same
        // metadata. The mode flag decides only which of the two builders is used.
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_0(meta) }
    } else {
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_1(meta) }
    }

    // Messages
    messages?.let { msg ->
        val hasContent = !msg.errors.isNullOrEmpty() ||
                !msg.warnings.isNullOrEmpty() || !msg.info.isNullOrEmpty()
        // A message row appears when any one of the three lists has entries. For example, empty
        // errors, null warnings and one info entry still add it, while all three empty or null add
        // nothing.
        if (hasContent) {
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_2_0(msg) }
        }
    }

    // Calculation
    calculation?.let { calc ->
        calc.incomeSummaryTotals?.let { totals ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_3_0(totals) }
        }

        // Like every sub-section in this block, the dividends row is skipped when its value is
        // null. All of these rows are skipped when the whole calculation is null.
        calc.dividendsIncome?.let { div ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_4_0(div) }
        }

        calc.savingsAndGainsIncome?.let { save ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_5_0(save) }
        }

        calc.chargeableEventGainsIncome?.let { chargeable ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_6_0(chargeable) }
        }

        calc.stateBenefitsIncome?.let { state ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_7_0(state) }
        }

        calc.employmentAndPensionsIncome?.let { emp ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_8_0(emp) }
        }

        // This goes two levels down, so a partner income object without a total adds no row.
        calc.partnerIncome?.totalPartnerIncome?.let {
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_9_0(it) }
        }

        calc.foreignIncome?.let { foreign ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_10_0(foreign) }
        }

        calc.otherIncome?.let { other ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_11_0(other) }
        }

        calc.shareSchemesIncome?.let { schemes ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_12_0(schemes) }
        }

        calc.transitionProfit?.let { transition ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_13_0(transition) }
        }

        calc.royaltyPayments?.let { royalty ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_14_0(royalty) }
        }
    }

    // Income Tax
    incomeTax?.let { tax ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_15_0(tax) }

        // The income tax components come after the income tax summary row, each only when present.
        // The summary row itself is added whenever income tax is non-null, even if every component
        // is null.
        tax.payPensionsProfit?.let { comp ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_15_1_0(comp) }
        }
        tax.savingsAndGains?.let { comp ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_15_2_0(comp) }
        }
        tax.dividends?.let { comp ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_15_3_0(comp) }
        }
        tax.lumpSums?.let { comp ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_15_4_0(comp) }
        }
        tax.gainsOnLifePolicies?.let { comp ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_15_5_0(comp) }
        }
    }

    // NICs
    nics?.let { nics ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_16_0(nics) }

        // An empty band list adds no row, but the NICs summary above it still shows.
        nics.class4Nics?.nic4Bands?.takeIf { it.isNotEmpty() }?.let { bands ->
            item { IndividualTaxCalculationDialog_lambda_5_0_0_0_16_2_0(bands) }
        }
    }

    // Capital Gains Tax
    cgt?.let { c ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_17_0(c) }
    }

    // Overall tax calculation
    taxCalc?.let { tc ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_18_0(tc) }
    }

    // Reliefs
    calculation?.reliefs?.let { reliefs ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_19_0(reliefs) }
    }

    // This and the reliefs rows around it read from the calculation parameter, not from `taxCalc`,
    // so they depend only on whether `calculation` is null.
    calculation?.marriageAllowanceTransferredIn?.let { marriage ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_20_0(marriage) }
    }

    calculation?.pensionContributionReliefs?.let { pension ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_21_0(pension) }
    }

    calculation?.giftAid?.let { giftAid ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_22_0(giftAid) }
    }

    // Other calculation items
    calculation?.highIncomeChildBenefitCharge?.let { charge ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_23_0(charge) }
    }

    calculation?.pensionSavingsTaxCharges?.let { charges ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_24_0(charges) }
    }

    calculation?.seafarersDeductions?.let { deductions ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_25_0(deductions) }
    }

    calculation?.allowancesAndDeductions?.let { allowances ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_26_0(allowances) }
    }

    calculation?.employmentExpenses?.let { expenses ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_27_0(expenses) }
    }

    // The whole chain must be non-null for this row. A null `foreignTaxForFtcrNotClaimed` or a
    // null inner value both skip it.
    calculation?.foreignTaxForFtcrNotClaimed?.foreignTaxOnForeignEmployment?.let { foreignTax ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_28_0(foreignTax) }
    }

    calculation?.notionalTax?.chargeableGains?.let { notional ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_29_0(notional) }
    }

    calculation?.taxDeductedAtSource?.let { deducted ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_30_0(deducted) }
    }

    calculation?.codedOutUnderpayments?.let { underpayments ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_31_0(underpayments) }
    }

    // Student Loans
    calculation?.studentLoans?.takeIf { it.isNotEmpty() }?.let { loans ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_33_0(loans) }
    }

    // Income sources and per-source results, one item each
    incomeSources.businessIncomeSources?.takeIf { it.isNotEmpty() }?.forEachIndexed { index, source ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_35_0_0(source, index) }
    }

    // The list index goes to each row along with its entry. For example, three profit-and-loss
    // entries add three rows with indices 0, 1 and 2, placed after all business income source
    // rows.
    calculation?.businessProfitAndLoss?.takeIf { it.isNotEmpty() }?.forEachIndexed { index, bpl ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_37_0_0(bpl, index) }
    }

    // Non-business sources follow the same one-row-per-entry rule, with indices starting at 0
    // again for this list.
    incomeSources.nonBusinessIncomeSources?.takeIf { it.isNotEmpty() }?.forEachIndexed { index, source ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_39_0_0(source, index) }
    }

    // Foreign property entries are numbered from 0 in their own list, independent of the indices
    // used above.
    calculation?.foreignPropertyIncome?.takeIf { it.isNotEmpty() }?.forEachIndexed { index, fpi ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_41_0_0(fpi, index) }
    }

    // Estimates, previous calculation and input adjustments
    calculation?.endOfYearEstimate?.let { eoy ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_42_0(eoy) }
    }

    // A previous calculation adds one row after the end-of-year estimate, in the order of these
    // calls.
    calculation?.previousCalculation?.let { prev ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_43_0(prev) }
    }

    // Unlike the income sources, each input list here becomes a single row that gets the whole
    // list, and only when the list is non-empty.
    inputs.annualAdjustments?.takeIf { it.isNotEmpty() }?.let { adjustments ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_45_0(adjustments) }
    }

    // A null or empty construction industry scheme list adds nothing.
    inputs.constructionIndustryScheme?.takeIf { it.isNotEmpty() }?.let { contractors ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_47_0(contractors) }
    }

    // Allowances, Reliefs, and Deductions
    inputs.allowancesReliefsAndDeductions?.takeIf { it.isNotEmpty() }?.let { allowances ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_49_0(allowances) }
    }

    // The pension contributions list follows the same rule: one row for the whole list, and none
    // when it is empty.
    inputs.pensionContributionAndCharges?.takeIf { it.isNotEmpty() }?.let { pensionCharges ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_51_0(pensionCharges) }
    }

    // Other inputs come last among the input lists and are skipped when null or empty.
    inputs.other?.takeIf { it.isNotEmpty() }?.let { others ->
        item { IndividualTaxCalculationDialog_lambda_5_0_0_0_53_0(others) }
    }

    // Closing items for the metadata and personal information
    item { IndividualTaxCalculationDialog_lambda_5_0_0_0_54(meta) }
    // `meta` and `personal` are non-nullable, so these two closing rows are added for every
    // calculation, with personal information always as the final row.
    item { IndividualTaxCalculationDialog_lambda_5_0_0_0_55(personal) }
}
