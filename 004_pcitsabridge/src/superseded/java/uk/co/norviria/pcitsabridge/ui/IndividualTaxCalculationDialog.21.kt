/*
 * Builds the scrolling body of an individual tax calculation view by appending lazy-list items in
 * a fixed order. The order runs from an optional test banner and messages, through income
 * categories, income tax, NICs, capital gains, the tax summary, reliefs and deductions, to
 * per-source business and property entries, the estimate, the previous calculation and the input
 * groups. Each section is added only when its data is non-null, and list-backed sections only when
 * the list is also non-empty, so a partly filled calculation can be passed in. Metadata and
 * personal information are non-null parameters and are always appended last, without any check.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Adds the tax calculation sections to the lazy list, one item for each section that has data.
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
    // ── Test-mode banner ──────────────────────────────────────────────────────
    if (isTestMode) {
        // The banner is the first item, so it sits above everything else. With test mode on and
        // every optional argument null, the list holds just three items: banner, metadata and
        // personal information.
        item { TestModeBanner() }
    }

    // ── Messages ──────────────────────────────────────────────────────────────
    messages?.let { msgs ->
        if (!msgs.errors.isNullOrEmpty() || !msgs.warnings.isNullOrEmpty() || !msgs.info.isNullOrEmpty()) {
            // isNullOrEmpty treats a null list and an empty one alike, so the messages item
            // appears when any of the three lists has an entry. For example, errors empty,
            // warnings null and info with one entry still gives one item.
            item { messagesItem(msgs) }
        }
    }

    // ── Calculation: income summary totals ────────────────────────────────────
    calculation?.incomeSummaryTotals?.let { totals ->
        item { incomeSummaryTotalsItem(totals) }
    }

    // ── Calculation: income categories ────────────────────────────────────────
    calculation?.dividendsIncome?.let { d ->
        item { dividendsIncomeItem(d) }
    }
    calculation?.savingsAndGainsIncome?.let { sgi ->
        item { savingsAndGainsIncomeItem(sgi) }
    }
    // Each income category is checked on its own, so any mix of present and absent categories
    // keeps this relative order, with no item for the absent ones.
    calculation?.chargeableEventGainsIncome?.let { cegi ->
        item { chargeableEventGainsIncomeItem(cegi) }
    }
    calculation?.stateBenefitsIncome?.let { sbi ->
        item { stateBenefitsIncomeItem(sbi) }
    }
    calculation?.employmentAndPensionsIncome?.let { epi ->
        item { employmentAndPensionsIncomeItem(epi) }
    }
    // Only the nested total is checked and passed on, so a partner income block whose total is
    // null adds no item at all.
    calculation?.partnerIncome?.totalPartnerIncome?.let { totalPartnerIncome ->
        item { partnerIncomeItem(totalPartnerIncome) }
    }
    calculation?.foreignIncome?.let { fi ->
        item { foreignIncomeItem(fi) }
    }
    calculation?.otherIncome?.let { oi ->
        item { otherIncomeItem(oi) }
    }
    calculation?.shareSchemesIncome?.let { ssi ->
        item { shareSchemesIncomeItem(ssi) }
    }
    calculation?.transitionProfit?.let { tp ->
        item { transitionProfitItem(tp) }
    }
    calculation?.royaltyPayments?.let { rp ->
        item { royaltyPaymentsItem(rp) }
    }

    // ── Income Tax ────────────────────────────────────────────────────────────
    incomeTax?.let { tax ->
        item { incomeTaxItem(tax) }
        // The income tax components are appended right after the income tax item and only inside
        // this let, so none of them can appear when incomeTax is null.
        tax.payPensionsProfit?.let { comp ->
            item { incomeTaxPayPensionsProfitItem(comp) }
        }
        tax.savingsAndGains?.let { comp ->
            item { incomeTaxSavingsAndGainsItem(comp) }
        }
        tax.dividends?.let { comp ->
            item { incomeTaxDividendsItem(comp) }
        }
        tax.lumpSums?.let { comp ->
            item { incomeTaxLumpSumsItem(comp) }
        }
        tax.gainsOnLifePolicies?.let { comp ->
            item { incomeTaxGainsOnLifePoliciesItem(comp) }
        }
    }

    // ── NIC ───────────────────────────────────────────────────────────────────
    nics?.let { n ->
        item { nicsItem(n) }
        // The NIC item is added whenever nics is non-null, but the Class 4 bands item needs both
        // class4Nics and a non-empty band list, so an empty list yields no band item.
        n.class4Nics?.nic4Bands?.takeIf { it.isNotEmpty() }?.let { bands ->
            item { class4NicBandsItem(bands) }
        }
    }

    // ── Capital Gains Tax ─────────────────────────────────────────────────────
    cgt?.let { c ->
        item { capitalGainsTaxItem(c) }
    }

    // ── Tax Calculation summary ───────────────────────────────────────────────
    taxCalc?.let { tc ->
        item { taxCalculationItem(tc) }
    }

    // ── Reliefs ───────────────────────────────────────────────────────────────
    calculation?.reliefs?.let { r ->
        item { reliefsItem(r) }
    }
    calculation?.marriageAllowanceTransferredIn?.let { ma ->
        item { marriageAllowanceTransferredInItem(ma) }
    }
    calculation?.pensionContributionReliefs?.let { pcr ->
        item { pensionContributionReliefsItem(pcr) }
    }
    calculation?.giftAid?.let { ga ->
        item { giftAidItem(ga) }
    }
    calculation?.highIncomeChildBenefitCharge?.let { hicbc ->
        item { highIncomeChildBenefitChargeItem(hicbc) }
    }
    calculation?.pensionSavingsTaxCharges?.let { pstc ->
        item { pensionSavingsTaxChargesItem(pstc) }
    }
    calculation?.seafarersDeductions?.let { sd ->
        item { seafarersDeductionsItem(sd) }
    }

    // ── Allowances and deductions ─────────────────────────────────────────────
    calculation?.allowancesAndDeductions?.let { ad ->
        item { allowancesAndDeductionsItem(ad) }
    }
    calculation?.employmentExpenses?.let { ee ->
        item { employmentExpensesItem(ee) }
    }

    // ── Foreign, notional, TDS, coded-out underpayments, student loans ───────
    calculation?.foreignTaxForFtcrNotClaimed?.foreignTaxOnForeignEmployment?.let { fto ->
        item { foreignTaxForFtcrNotClaimedItem(fto) }
    }
    // As with foreignTaxOnForeignEmployment above, only the nested chargeableGains value decides
    // whether this item is added and is all that it receives.
    calculation?.notionalTax?.chargeableGains?.let { cg ->
        item { notionalTaxItem(cg) }
    }
    calculation?.taxDeductedAtSource?.let { tds ->
        item { taxDeductedAtSourceItem(tds) }
    }
    calculation?.codedOutUnderpayments?.let { cou ->
        item { codedOutUnderpaymentsItem(cou) }
    }
    // takeIf turns an empty student loan list into null, so an empty list is treated like a
    // missing one and adds no item.
    calculation?.studentLoans?.takeIf { it.isNotEmpty() }?.let { loans ->
        item { studentLoansItem(loans) }
    }

    // ── Business income sources and profit and loss ──────────────────────────
    incomeSources.businessIncomeSources?.takeIf { it.isNotEmpty() }?.let { list ->
        list.forEachIndexed { index, src ->
            item { businessIncomeSourceItem(src, index) }
        }
    }
    // Unlike the grouped sections, business sources above and profit-and-loss entries here get one
    // item per list element, with the element's zero-based index passed along. Two profit-and-loss
    // entries add items with indices 0 and 1.
    calculation?.businessProfitAndLoss?.takeIf { it.isNotEmpty() }?.let { list ->
        list.forEachIndexed { index, bpl ->
            item { businessProfitAndLossItem(bpl, index) }
        }
    }

    // ── Non-business income sources and foreign property income ──────────────
    incomeSources.nonBusinessIncomeSources?.takeIf { it.isNotEmpty() }?.let { list ->
        list.forEachIndexed { index, src ->
            item { nonBusinessIncomeSourceItem(src, index) }
        }
    }
    // Foreign property entries follow the same one-item-per-element pattern and are placed after
    // the non-business sources.
    calculation?.foreignPropertyIncome?.takeIf { it.isNotEmpty() }?.let { list ->
        list.forEachIndexed { index, fpi ->
            item { foreignPropertyIncomeItem(fpi, index) }
        }
    }

    // ── End of Year Estimate ─────────────────────────────────────────────────
    calculation?.endOfYearEstimate?.let { eoy ->
        item { endOfYearEstimateItem(eoy) }
    }

    // ── Previous calculation ──────────────────────────────────────────────────
    calculation?.previousCalculation?.let { pc ->
        item { previousCalculationItem(pc) }
    }

    // ── Inputs: annual adjustments ────────────────────────────────────────────
    inputs.annualAdjustments?.takeIf { it.isNotEmpty() }?.let { list ->
        item { annualAdjustmentsItem(list) }
    }

    // ── Inputs: construction industry scheme ─────────────────────────────────
    inputs.constructionIndustryScheme?.takeIf { it.isNotEmpty() }?.let { list ->
        item { constructionIndustrySchemeItem(list) }
    }

    // ── Inputs: allowances, reliefs, pension, other ───────────────────────────
    inputs.allowancesReliefsAndDeductions?.takeIf { it.isNotEmpty() }?.let { list ->
        item { allowancesReliefsAndDeductionsItem(list) }
    }
    // The input groups pass the whole list to a single item, so a list of five pension entries
    // still adds just one item.
    inputs.pensionContributionAndCharges?.takeIf { it.isNotEmpty() }?.let { list ->
        item { pensionContributionAndChargesItem(list) }
    }
    // This is the last optional section. The metadata and personal items that follow are added
    // unconditionally.
    inputs.other?.takeIf { it.isNotEmpty() }?.let { list ->
        item { otherItem(list) }
    }

    // ── Metadata ──────────────────────────────────────────────────────────────
    item { metaItem(meta) }

    // ── Personal information ──────────────────────────────────────────────────
    item { personalItem(personal) }

}
