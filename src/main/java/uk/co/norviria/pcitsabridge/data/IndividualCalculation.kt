/*
 * Turns a retrieved tax calculation into a tree of kotlinx.serialization data classes that nest
 * the same way as the JSON. Each class decodes one object of the payload, and each Kotlin property
 * name is the exact JSON key it reads, since no @SerialName is used. Decoding starts at
 * IndividualCalculation and goes down through Metadata, Inputs, Calculation and Messages. Nothing
 * is computed here, so callers read values straight off the decoded tree. The classes are
 * immutable data classes, so changing a value means calling copy() on the enclosing object, and
 * equality compares every field.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * One tax calculation from the retrieve calculation endpoint. Every property has a default, so
 * `IndividualCalculation()` builds an empty one and a missing key decodes to null, or to the
 * default shown for the few fields that are not nullable. Amounts shown as whole pounds are Int,
 * the others Double; dates and timestamps stay as the raw strings from the payload.
 */
@Serializable
data class IndividualCalculation(
    val metadata: Metadata = Metadata(),
    val inputs: Inputs = Inputs(),
    val calculation: Calculation = Calculation(),
    val messages: Messages? = null
) {
    /**
     * Most fields are non-nullable strings that default to "". An absent key and a key holding ""
     * therefore read the same and cannot be told apart. Only the three timestamps keep null for
     * absent. An explicit JSON null sent for one of the non-nullable fields fails decoding unless
     * the Json instance coerces input values.
     */
    @Serializable
    data class Metadata(
        val calculationId: String = "",
        val taxYear: String = "",
        val requestedBy: String = "",
        val calculationReason: String = "",
        val calculationTimestamp: String? = null,
        val calculationType: String = "",
        val finalisationTimestamp: String? = null,
        val confirmationTimestamp: String? = null,
        val periodFrom: String = "",
        val periodTo: String = ""
    )

    /**
     * Each of the three lists is null when its key is absent, which is not the same as an empty
     * list sent as []. A check for whether any errors exist has to handle both null and empty.
     */
    @Serializable
    data class Messages(
        val info: List<Message>? = null,
        val warnings: List<Message>? = null,
        val errors: List<Message>? = null
    ) {
        /**
         * Only text is declared. Any other key on a message object is an unknown key, and it fails
         * decoding unless the Json instance is set to ignore unknown keys.
         */
        @Serializable
        data class Message(
            val text: String = ""
        )
    }

    /**
     * Holds what went into the calculation rather than its results. Every member is nullable with
     * a null default, so a payload that omits inputs and one that sends an empty object both give
     * an Inputs with no data.
     */
    @Serializable
    data class Inputs(
        val personalInformation: PersonalInformation? = null,
        val incomeSources: IncomeSources? = null,
        val annualAdjustments: List<AnnualAdjustment>? = null,
        val constructionIndustryScheme: List<CisContractor>? = null,
        val allowancesReliefsAndDeductions: List<AllowancesReliefsAndDeductionsInput>? = null,
        val pensionContributionAndCharges: List<PensionContributionAndChargeInput>? = null,
        val other: List<OtherInput>? = null
    ) {
        /**
         * identifier and taxRegime fall back to "" when absent, while the other fields fall back
         * to null. dateOfBirth and statePensionAgeDate stay as raw strings, so any date comparison
         * first needs the caller to parse them.
         */
        @Serializable
        data class PersonalInformation(
            val identifier: String = "",
            val dateOfBirth: String? = null,
            val taxRegime: String = "",
            val statePensionAgeDate: String? = null,
            val studentLoanPlan: List<StudentLoanPlan>? = null,
            val class2VoluntaryContributions: Boolean? = null,
            val marriageAllowance: String? = null,
            val uniqueTaxpayerReference: String? = null,
            val itsaStatus: String? = null
        ) {
            /**
             * Wraps a single planType because the payload sends each plan as an object, not a bare
             * string. A list of two plan objects decodes to two elements.
             */
            @Serializable
            data class StudentLoanPlan(
                val planType: String = ""
            )
        }

        /**
         * Keeps business and non-business sources in separate lists with different element types.
         * Business entries carry accounting-period dates, and non-business entries carry a start
         * date and an optional end date.
         */
        @Serializable
        data class IncomeSources(
            val businessIncomeSources: List<BusinessIncomeSource>? = null,
            val nonBusinessIncomeSources: List<NonBusinessIncomeSource>? = null
        ) {
            /**
             * The four accounting and latest-period dates default to "", so a missing one reads as
             * an empty string. commencementDate and cessationDate use null for absent.
             */
            @Serializable
            data class BusinessIncomeSource(
                val incomeSourceType: String = "",
                val incomeSourceName: String? = null,
                val accountingPeriodStartDate: String = "",
                val accountingPeriodEndDate: String = "",
                val source: String = "",
                val commencementDate: String? = null,
                val cessationDate: String? = null,
                val latestPeriodEndDate: String = ""
            )

            /**
             * startDate is non-nullable and defaults to "", whereas endDate is nullable. A null
             * endDate means the key was absent or sent as null.
             */
            @Serializable
            data class NonBusinessIncomeSource(
                val incomeSourceType: String = "",
                val incomeSourceName: String? = null,
                val startDate: String = "",
                val endDate: String? = null,
                val source: String = ""
            )
        }

        /**
         * applied defaults to false, so an adjustment whose payload leaves out the flag reads as
         * not applied. bsasId is the only nullable field.
         */
        @Serializable
        data class AnnualAdjustment(
            val incomeSourceType: String = "",
            val bsasId: String? = null,
            val receivedDateTime: String = "",
            val applied: Boolean = false
        )

        /**
         * periodData defaults to an empty list rather than null, unlike the other lists in Inputs.
         * It can be iterated without a null check, and a contractor with no periods decodes to an
         * empty list.
         */
        @Serializable
        data class CisContractor(
            val employerRef: String = "",
            val contractorName: String? = null,
            val periodData: List<PeriodData> = emptyList()
        ) {
            /**
             * deductionAmount defaults to 0.0, so a period without an amount adds zero to a sum
             * instead of failing. The two dates stay as payload strings.
             */
            @Serializable
            data class PeriodData(
                val deductionFromDate: String = "",
                val deductionToDate: String = "",
                val source: String = "",
                val deductionAmount: Double = 0.0
            )
        }

        /**
         * The timestamp key here is submittedTimestamp, which differs from the key names in the
         * two sibling classes. Each class reads only its own exact name.
         */
        @Serializable
        data class AllowancesReliefsAndDeductionsInput(
            val type: String = "",
            val submittedTimestamp: String? = null,
            val source: String = ""
        )

        /**
         * This class reads submissionTimestamp, not submittedTimestamp. A payload using the other
         * spelling leaves the field null, or fails decoding if unknown keys are not ignored.
         */
        @Serializable
        data class PensionContributionAndChargeInput(
            val type: String = "",
            val submissionTimestamp: String? = null,
            val source: String = ""
        )

        /**
         * Uses submittedOn as its timestamp key and has no source field, unlike the two classes
         * above.
         */
        @Serializable
        data class OtherInput(
            val type: String = "",
            val submittedOn: String? = null
        )
    }

    /**
     * Every section is nullable with a null default, so a section the payload leaves out is null
     * and must be checked before use. studentLoans and businessProfitAndLoss are lists, keyed by
     * planType and incomeSourceType respectively.
     */
    @Serializable
    data class Calculation(
        val reliefs: Reliefs? = null,
        val allowancesAndDeductions: AllowancesAndDeductions? = null,
        val taxDeductedAtSource: TaxDeductedAtSource? = null,
        val giftAid: GiftAid? = null,
        val royaltyPayments: RoyaltyPayments? = null,
        val notionalTax: NotionalTax? = null,
        val marriageAllowanceTransferredIn: MarriageAllowanceTransferredIn? = null,
        val pensionContributionReliefs: PensionContributionReliefs? = null,
        val pensionSavingsTaxCharges: PensionSavingsTaxCharges? = null,
        val studentLoans: List<StudentLoan>? = null,
        val codedOutUnderpayments: CodedOutUnderpayments? = null,
        val businessProfitAndLoss: List<BusinessProfitAndLoss>? = null,
        val employmentAndPensionsIncome: EmploymentAndPensionsIncome? = null,
        val employmentExpenses: EmploymentExpenses? = null,
        val seafarersDeductions: SeafarersDeductions? = null,
        val foreignTaxForFtcrNotClaimed: ForeignTaxForFtcrNotClaimed? = null,
        val stateBenefitsIncome: StateBenefitsIncome? = null,
        val shareSchemesIncome: ShareSchemesIncome? = null,
        val foreignIncome: ForeignIncome? = null,
        val chargeableEventGainsIncome: ChargeableEventGainsIncome? = null,
        val savingsAndGainsIncome: SavingsAndGainsIncome? = null,
        val otherIncome: OtherIncome? = null,
        val dividendsIncome: DividendsIncome? = null,
        val incomeSummaryTotals: IncomeSummaryTotals? = null,
        val taxCalculation: TaxCalculation? = null,
        val previousCalculation: PreviousCalculation? = null,
        val endOfYearEstimate: EndOfYearEstimate? = null,
        val highIncomeChildBenefitCharge: HighIncomeChildBenefitCharge? = null,
        val transitionProfit: TransitionProfit? = null,
        val partnerIncome: PartnerIncome? = null
    ) {
        // All five totals are Int. A whole number such as 1250 decodes, but a JSON number with a
        // fractional part such as 1250.5 fails decoding.
        @Serializable
        data class IncomeSummaryTotals(
            val totalSelfEmploymentProfit: Int? = null,
            val totalPropertyProfit: Int? = null,
            val totalUKOtherPropertyProfit: Int? = null,
            val totalForeignPropertyProfit: Int? = null,
            val totalEmploymentIncome: Int? = null
        )

        // The nested list has the same name as the enclosing property on Calculation, so its path
        // reads calculation.dividendsIncome?.dividendsIncome. The totals are Int, while the
        // per-source amounts are Double.
        @Serializable
        data class DividendsIncome(
            val totalChargeableDividends: Int? = null,
            val totalUkDividends: Int? = null,
            val chargeableForeignDividends: Int? = null,
            val totalUkAndForeignDividends: Int? = null,
            val dividendsIncome: List<DividendsIncomeDetail>? = null
        ) {
            /**
             * countryCode is nullable here but non-nullable in ForeignSavingsAndGainsIncome, so
             * the same key decodes differently in the two classes. Each amount is nullable, so a
             * missing netIncome is null, not 0.0.
             */
            @Serializable
            data class DividendsIncomeDetail(
                val incomeSourceType: String = "",
                val incomeSourceName: String? = null,
                val countryCode: String? = null,
                val grossIncome: Double? = null,
                val netIncome: Double? = null,
                val taxDeducted: Double? = null
            )
        }

        // UK and foreign savings sit in separate lists, each with its own Int total. Both lists
        // are null when absent, not empty.
        @Serializable
        data class SavingsAndGainsIncome(
            val totalChargeableSavingsAndGains: Int? = null,
            val totalUkSavingsAndGains: Int? = null,
            val ukSavingsAndGainsIncome: List<UkSavingsAndGainsIncome>? = null,
            val chargeableForeignSavingsAndGains: Int? = null,
            val foreignSavingsAndGainsIncome: List<ForeignSavingsAndGainsIncome>? = null
        ) {
            /**
             * A per-source UK entry, identified by incomeSourceType and an optional name. The
             * amounts are nullable Double, so fractional values decode and absent ones are null.
             */
            @Serializable
            data class UkSavingsAndGainsIncome(
                val incomeSourceType: String = "",
                val incomeSourceName: String? = null,
                val grossIncome: Double? = null,
                val netIncome: Double? = null,
                val taxDeducted: Double? = null
            )

            /**
             * countryCode is non-nullable with a "" default, unlike the dividends detail. An entry
             * without the key still decodes.
             */
            @Serializable
            data class ForeignSavingsAndGainsIncome(
                val incomeSourceType: String = "",
                val countryCode: String = "",
                val grossIncome: Double? = null,
                val netIncome: Double? = null,
                val taxDeducted: Double? = null
            )
        }

        // All five totals are nullable Int. A total absent from the payload is null, so adding
        // them together needs a fallback such as ?: 0.
        @Serializable
        data class ChargeableEventGainsIncome(
            val totalOfAllGains: Int? = null,
            val totalGainsWithTaxPaid: Int? = null,
            val totalGainsWithNoTaxPaidAndVoidedIsa: Int? = null,
            val totalForeignGainsOnLifePoliciesTaxPaid: Int? = null,
            val totalForeignGainsOnLifePoliciesNoTaxPaid: Int? = null
        )

        // These totals are Double, unlike the Int totals of the neighbouring income sections, so a
        // value such as 1234.56 decodes as is.
        @Serializable
        data class StateBenefitsIncome(
            val totalStateBenefitsIncome: Double? = null,
            val totalStateBenefitsTaxPaid: Double? = null,
            val totalStateBenefitsIncomeExcStatePensionLumpSum: Double? = null
        )

        // The totals are nullable Double. Per-employment figures sit in the nested list, which is
        // null when the payload sends none.
        @Serializable
        data class EmploymentAndPensionsIncome(
            val totalPayeEmploymentAndLumpSumIncome: Double? = null,
            val totalOccupationalPensionIncome: Double? = null,
            val totalBenefitsInKind: Double? = null,
            val tipsIncome: Double? = null,
            val employmentAndPensionsIncomeDetail: List<EmploymentAndPensionsIncomeDetail>? = null
        ) {
            /**
             * Every field, source included, is nullable. A detail sent as {} therefore decodes to
             * an element whose fields are all null.
             */
            @Serializable
            data class EmploymentAndPensionsIncomeDetail(
                val source: String? = null,
                val occupationalPension: Boolean? = null,
                val employerRef: String? = null,
                val employerName: String? = null,
                val offPayrollWorker: Boolean? = null,
                val taxablePayToDate: Double? = null,
                val totalTaxToDate: Double? = null,
                val disguisedRemuneration: Boolean? = null,
                val startDate: String? = null,
                val dateEmploymentEnded: String? = null
            )
        }

        // A single nullable total, which is null when the key is absent.
        @Serializable
        data class PartnerIncome(
            val totalPartnerIncome: Double? = null
        )

        // The two detail lists share the ForeignIncomeDetail element type, so a change to that
        // class affects both lists. overseasIncomeAndGains is a nested object holding a single
        // amount.
        @Serializable
        data class ForeignIncome(
            val chargeableOverseasPensionsStateBenefitsRoyalties: Double? = null,
            val overseasPensionsStateBenefitsRoyaltiesDetail: List<ForeignIncomeDetail>? = null,
            val chargeableAllOtherIncomeReceivedWhilstAbroad: Double? = null,
            val allOtherIncomeReceivedWhilstAbroadDetail: List<ForeignIncomeDetail>? = null,
            val overseasIncomeAndGains: OverseasIncomeAndGains? = null,
            val totalForeignBenefitsAndGifts: Double? = null
        ) {
            /**
             * countryCode defaults to "" and cannot be null. The three amounts are nullable
             * Double.
             */
            @Serializable
            data class ForeignIncomeDetail(
                val countryCode: String = "",
                val grossIncome: Double? = null,
                val netIncome: Double? = null,
                val taxDeducted: Double? = null
            )

            /**
             * An object rather than a bare number, because the payload nests gainAmount under its
             * own key.
             */
            @Serializable
            data class OverseasIncomeAndGains(
                val gainAmount: Double? = null
            )
        }

        // totalOtherIncome is Int, so a fractional value fails decoding. Post-cessation receipts
        // are nested one level deeper.
        @Serializable
        data class OtherIncome(
            val totalOtherIncome: Int? = null,
            val postCessationIncome: PostCessationIncome? = null
        ) {
            /**
             * A single Int total, which is null when absent.
             */
            @Serializable
            data class PostCessationIncome(
                val totalPostCessationReceipts: Int? = null
            )
        }

        // totalIncome is Double, unlike the Int totals in OtherIncome, and the detail list is null
        // when absent.
        @Serializable
        data class ShareSchemesIncome(
            val totalIncome: Double? = null,
            val shareSchemeDetail: List<ShareSchemeDetail>? = null
        ) {
            /**
             * taxableAmount is non-nullable with a 0.0 default, so a missing amount reads the same
             * as a zero amount. employerName may be null.
             */
            @Serializable
            data class ShareSchemeDetail(
                val type: String = "",
                val employerName: String? = null,
                val taxableAmount: Double = 0.0
            )
        }

        // The overall total is Int. Per-source figures sit in the nested list.
        @Serializable
        data class TransitionProfit(
            val totalTaxableTransitionProfit: Int? = null,
            val transitionProfitDetail: List<TransitionProfitDetail>? = null
        ) {
            /**
             * Mixes types: transitionProfitAmount is a non-nullable Double defaulting to 0.0,
             * while totalTransitionProfit is a nullable Int. So 1500.75 decodes into the amount
             * but would fail in totalTransitionProfit.
             */
            @Serializable
            data class TransitionProfitDetail(
                val incomeSourceName: String? = null,
                val transitionProfitAmount: Double = 0.0,
                val transitionProfitAccelerationAmount: Double? = null,
                val totalTransitionProfit: Int? = null,
                val broughtForwardIncomeTaxLossesUsed: Int? = null,
                val transitionProfitsAfterIncomeTaxLossDeductions: Int? = null
            )
        }

        // The two payment amounts must be whole numbers as Int, while rate is a Double and may be
        // fractional.
        @Serializable
        data class RoyaltyPayments(
            val royaltyPaymentsAmount: Int? = null,
            val rate: Double? = null,
            val grossRoyaltyPayments: Int? = null
        )

        // totalIncomeTaxAndNicsDue is the only non-nullable amount in this class and defaults to
        // 0.0. A payload without it reads as zero due rather than unknown. All other totals and
        // sections are nullable.
        @Serializable
        data class TaxCalculation(
            val incomeTax: IncomeTax? = null,
            val nics: Nics? = null,
            val totalIncomeTaxNicsCharged: Double? = null,
            val totalTaxDeducted: Double? = null,
            val totalIncomeTaxAndNicsDue: Double = 0.0,
            val capitalGainsTax: CapitalGainsTax? = null,
            val totalStudentLoansRepaymentAmount: Double? = null,
            val totalAnnuityPaymentsTaxCharged: Double? = null,
            val totalRoyaltyPaymentsTaxCharged: Double? = null,
            val saUnderpaymentsCodedOut: Double? = null,
            val totalIncomeTaxAndNicsAndCgt: Double? = null,
            val totalTaxDeductedBeforeCodingOut: Double? = null
        ) {
            /**
             * The three leading Int totals default to 0 and incomeTaxCharged defaults to 0.0, so
             * they read as zero when absent. The five income components share IncomeTaxComponent,
             * and each is null when the payload omits it. highIncomeBenefitCharge also appears as
             * a key in HighIncomeChildBenefitCharge.
             */
            @Serializable
            data class IncomeTax(
                val totalIncomeReceivedFromAllSources: Int = 0,
                val totalAllowancesAndDeductions: Int = 0,
                val totalTaxableIncome: Int = 0,
                val payPensionsProfit: IncomeTaxComponent? = null,
                val savingsAndGains: IncomeTaxComponent? = null,
                val dividends: IncomeTaxComponent? = null,
                val lumpSums: IncomeTaxComponent? = null,
                val gainsOnLifePolicies: IncomeTaxComponent? = null,
                val incomeTaxCharged: Double = 0.0,
                val totalReliefs: Double? = null,
                val incomeTaxDueAfterReliefs: Double? = null,
                val marriageAllowanceRelief: Double? = null,
                val incomeTaxDueAfterGiftAid: Double? = null,
                val totalPensionSavingsTaxCharges: Double? = null,
                val statePensionLumpSumCharges: Double? = null,
                val payeUnderpaymentsCodedOut: Double? = null,
                val giftAidTaxChargeWhereBasicRateDiffers: Double? = null,
                val incomeTaxChargedOnTransitionProfits: Double? = null,
                val highIncomeBenefitCharge: Double? = null,
                val totalIncomeTaxDue: Double? = null
            ) {
                /**
                 * Shared by payPensionsProfit, savingsAndGains, dividends, lumpSums and
                 * gainsOnLifePolicies, so a field added here applies to all five. The income
                 * figures are Int, and only incomeTaxAmount is Double.
                 */
                @Serializable
                data class IncomeTaxComponent(
                    val incomeReceived: Int = 0,
                    val allowancesAllocated: Int = 0,
                    val taxableIncome: Int = 0,
                    val incomeTaxAmount: Double = 0.0,
                    val taxBands: List<TaxBand>? = null
                ) {
                    /**
                     * Every field has a non-null default, so a band missing income decodes with
                     * income 0. {"income": 100, "taxAmount": 20.5} decodes, but an income of 100.5
                     * fails because income is Int.
                     */
                    @Serializable
                    data class TaxBand(
                        val name: String = "",
                        val rate: Double = 0.0,
                        val bandLimit: Int = 0,
                        val income: Int = 0,
                        val taxAmount: Double = 0.0
                    )
                }
            }

            /**
             * Class 2 and class 4 are separate nullable objects, so either one can be present
             * without the other. totalNic is null when absent.
             */
            @Serializable
            data class Nics(
                val class2Nics: Class2Nics? = null,
                val class4Nics: Class4Nics? = null,
                val totalNic: Double? = null
            ) {
                /**
                 * underSmallProfitThreshold is non-nullable and defaults to false, whereas
                 * underLowerProfitThreshold is nullable. An absent small flag reads as false, but
                 * an absent lower flag reads as null.
                 */
                @Serializable
                data class Class2Nics(
                    val amount: Double? = null,
                    val weeklyRate: Double? = null,
                    val weeks: Int? = null,
                    val underSmallProfitThreshold: Boolean = false,
                    val underLowerProfitThreshold: Boolean? = null
                )

                /**
                 * totalAmount is non-nullable and defaults to 0.0. The income figures are nullable
                 * Int, and the bands are a nullable list.
                 */
                @Serializable
                data class Class4Nics(
                    val totalIncomeLiableToClass4Charge: Int? = null,
                    val totalIncomeChargeableToClass4: Int? = null,
                    val totalAmount: Double = 0.0,
                    val nic4Bands: List<Nic4Band>? = null
                ) {
                    /**
                     * All fields have non-null defaults. income is Int and amount is Double,
                     * mirroring TaxBand without a band limit.
                     */
                    @Serializable
                    data class Nic4Band(
                        val name: String = "",
                        val rate: Double = 0.0,
                        val income: Int = 0,
                        val amount: Double = 0.0
                    )
                }
            }

            /**
             * Four amounts are non-nullable and default to 0.0: totalCapitalGainsIncome,
             * annualExemptionAmount, totalTaxableGains and capitalGainsTaxDue. The rest, including
             * the three gain groups, are nullable.
             */
            @Serializable
            data class CapitalGainsTax(
                val totalCapitalGainsIncome: Double = 0.0,
                val annualExemptionAmount: Double = 0.0,
                val totalTaxableGains: Double = 0.0,
                val businessAssetsDisposalsAndInvestorsRel: BusinessAssetsDisposalsAndInvestorsRel? = null,
                val residentialPropertyAndCarriedInterest: ResidentialPropertyAndCarriedInterest? = null,
                val otherGains: OtherGains? = null,
                val capitalGainsTaxAmount: Double? = null,
                val adjustments: Double? = null,
                val adjustedCapitalGainsTax: Double? = null,
                val foreignTaxCreditRelief: Double? = null,
                val capitalGainsTaxAfterFTCR: Double? = null,
                val taxOnGainsAlreadyPaid: Double? = null,
                val capitalGainsTaxDue: Double = 0.0,
                val capitalGainsOverpaid: Double? = null
            ) {
                /**
                 * All fields are nullable. This group carries a single rate and taxAmount, unlike
                 * the other two gain groups, which carry cgtTaxBands lists.
                 */
                @Serializable
                data class BusinessAssetsDisposalsAndInvestorsRel(
                    val gainsIncome: Double? = null,
                    val lossesBroughtForward: Double? = null,
                    val lossesArisingThisYear: Double? = null,
                    val gainsAfterLosses: Double? = null,
                    val annualExemptionAmount: Double? = null,
                    val taxableGains: Double? = null,
                    val rate: Double? = null,
                    val taxAmount: Double? = null
                )

                /**
                 * Reuses CgtTaxBand for its bands, so a change there also affects OtherGains.
                 */
                @Serializable
                data class ResidentialPropertyAndCarriedInterest(
                    val gainsIncome: Double? = null,
                    val lossesBroughtForward: Double? = null,
                    val lossesArisingThisYear: Double? = null,
                    val gainsAfterLosses: Double? = null,
                    val annualExemptionAmount: Double? = null,
                    val taxableGains: Double? = null,
                    val cgtTaxBands: List<CgtTaxBand>? = null,
                    val totalTaxAmount: Double? = null
                )

                /**
                 * Declares the same fields as ResidentialPropertyAndCarriedInterest plus
                 * attributedGains and netGains, and shares the CgtTaxBand element type.
                 */
                @Serializable
                data class OtherGains(
                    val gainsIncome: Double? = null,
                    val lossesBroughtForward: Double? = null,
                    val lossesArisingThisYear: Double? = null,
                    val gainsAfterLosses: Double? = null,
                    val attributedGains: Double? = null,
                    val netGains: Double? = null,
                    val annualExemptionAmount: Double? = null,
                    val taxableGains: Double? = null,
                    val cgtTaxBands: List<CgtTaxBand>? = null,
                    val totalTaxAmount: Double? = null
                )

                /**
                 * Every amount is Double, income included, unlike TaxBand where income is Int. A
                 * fractional income therefore decodes here.
                 */
                @Serializable
                data class CgtTaxBand(
                    val name: String = "",
                    val rate: Double = 0.0,
                    val income: Double = 0.0,
                    val taxAmount: Double = 0.0
                )
            }
        }

        // Each relief section is nullable, and reliefsClaimed is a list that is null, not empty,
        // when absent.
        @Serializable
        data class Reliefs(
            val residentialFinanceCosts: ResidentialFinanceCosts? = null,
            val foreignTaxCreditRelief: ForeignTaxCreditRelief? = null,
            val topSlicingRelief: TopSlicingRelief? = null,
            val reliefsClaimed: List<ReliefClaimed>? = null,
            val basicRateExtension: BasicRateExtension? = null,
            val giftAidTaxReductionWhereBasicRateDiffers: GiftAidTaxReductionWhereBasicRateDiffers? = null
        ) {
            /**
             * All five figures are nullable Double, so a partly filled object decodes with nulls
             * for the missing keys.
             */
            @Serializable
            data class ResidentialFinanceCosts(
                val adjustedTotalIncome: Double? = null,
                val totalAllowableAmount: Double? = null,
                val relievableAmount: Double? = null,
                val rate: Double? = null,
                val totalResidentialFinanceCostsRelief: Double? = null
            )

            /**
             * customerCalculatedRelief is a nullable Boolean, so an absent flag reads as null and
             * is distinct from an explicit false.
             */
            @Serializable
            data class ForeignTaxCreditRelief(
                val customerCalculatedRelief: Boolean? = null,
                val totalForeignTaxCreditRelief: Double? = null,
                val foreignTaxCreditReliefOnProperty: Double? = null,
                val foreignTaxCreditReliefOnDividends: Double? = null,
                val foreignTaxCreditReliefOnSavings: Double? = null,
                val foreignTaxCreditReliefOnForeignIncome: Double? = null
            )

            /**
             * Wraps a single amount because the payload nests it in its own object.
             */
            @Serializable
            data class TopSlicingRelief(
                val amount: Double? = null
            )

            /**
             * type is non-nullable and defaults to "". The four figures are nullable, so a claimed
             * relief with no amountUsed decodes with null there.
             */
            @Serializable
            data class ReliefClaimed(
                val type: String = "",
                val amountClaimed: Double? = null,
                val allowableAmount: Double? = null,
                val amountUsed: Double? = null,
                val rate: Double? = null
            )

            /**
             * giftAidRelief is Int while the other two figures are Double, so only giftAidRelief
             * rejects a fractional value.
             */
            @Serializable
            data class BasicRateExtension(
                val totalBasicRateExtension: Double? = null,
                val giftAidRelief: Int? = null,
                val pensionContributionReliefs: Double? = null
            )

            /**
             * Wraps a single nullable amount nested under its own key.
             */
            @Serializable
            data class GiftAidTaxReductionWhereBasicRateDiffers(
                val amount: Double? = null
            )
        }

        // Both values are nullable Double and are null when the key is absent.
        @Serializable
        data class MarriageAllowanceTransferredIn(
            val amount: Double? = null,
            val rate: Double? = null
        )

        // The total sits beside one nested detail object rather than a list.
        @Serializable
        data class PensionContributionReliefs(
            val totalPensionContributionReliefs: Double? = null,
            val pensionContributionDetail: PensionContributionDetail? = null
        ) {
            /**
             * Two nullable Double contribution figures, each null when absent.
             */
            @Serializable
            data class PensionContributionDetail(
                val regularPensionContributions: Double? = null,
                val oneOffPensionContributionsPaid: Double? = null
            )
        }

        // grossGiftAidPayments is Int and the other five figures are Double.
        @Serializable
        data class GiftAid(
            val grossGiftAidPayments: Int? = null,
            val rate: Double? = null,
            val giftAidTax: Double? = null,
            val giftAidTaxReductions: Double? = null,
            val incomeTaxChargedAfterGiftAidTaxReductions: Double? = null,
            val giftAidCharge: Double? = null
        )

        // incomeThreshold is Int and the rest are Double. The key highIncomeBenefitCharge also
        // exists in TaxCalculation.IncomeTax, and the two decode independently.
        @Serializable
        data class HighIncomeChildBenefitCharge(
            val adjustedNetIncome: Double? = null,
            val incomeThreshold: Int? = null,
            val childBenefitChargeTaper: Double? = null,
            val rate: Double? = null,
            val amountOfChildBenefitReceived: Double? = null,
            val highIncomeBenefitCharge: Double? = null
        )

        // Three nullable Double totals, with no nested detail.
        @Serializable
        data class PensionSavingsTaxCharges(
            val totalPensionCharges: Double? = null,
            val totalTaxPaid: Double? = null,
            val totalPensionChargesDue: Double? = null
        )

        // The total sits beside a per-ship list that is null when absent.
        @Serializable
        data class SeafarersDeductions(
            val totalSeafarersDeduction: Double? = null,
            val seafarersDeductionDetail: List<SeafarersDeductionDetail>? = null
        ) {
            /**
             * Both fields have non-null defaults, so an entry without an amount decodes with 0.0.
             */
            @Serializable
            data class SeafarersDeductionDetail(
                val nameOfShip: String = "",
                val amountDeducted: Double = 0.0
            )
        }

        // Six figures are Int: personalAllowance, reducedPersonalAllowance,
        // giftOfInvestmentsAndPropertyToCharity, blindPersonsAllowance,
        // lossesAppliedToGeneralIncome and cgtLossSetAgainstInYearGeneralIncome. The rest are
        // Double, alongside two nested objects.
        @Serializable
        data class AllowancesAndDeductions(
            val personalAllowance: Int? = null,
            val marriageAllowanceTransferOut: MarriageAllowanceTransferOut? = null,
            val reducedPersonalAllowance: Int? = null,
            val giftOfInvestmentsAndPropertyToCharity: Int? = null,
            val blindPersonsAllowance: Int? = null,
            val lossesAppliedToGeneralIncome: Int? = null,
            val cgtLossSetAgainstInYearGeneralIncome: Int? = null,
            val qualifyingLoanInterestFromInvestments: Double? = null,
            val postCessationTradeReceipts: Double? = null,
            val paymentsToTradeUnionsForDeathBenefits: Double? = null,
            val grossAnnuityPayments: Double? = null,
            val annuityPayments: AnnuityPayments? = null,
            val pensionContributions: Double? = null,
            val totalPartnershipLossesBroughtForward: Double? = null
        ) {
            /**
             * Two nullable Double figures nested under marriageAllowanceTransferOut.
             */
            @Serializable
            data class MarriageAllowanceTransferOut(
                val personalAllowanceBeforeTransferOut: Double? = null,
                val transferredOutAmount: Double? = null
            )

            /**
             * reliefClaimed and rate are both nullable Double.
             */
            @Serializable
            data class AnnuityPayments(
                val reliefClaimed: Double? = null,
                val rate: Double? = null
            )
        }

        // The detail is a single object, not a list, so there is one breakdown for all
        // employments.
        @Serializable
        data class EmploymentExpenses(
            val totalEmploymentExpenses: Double? = null,
            val employmentExpensesDetail: EmploymentExpensesDetail? = null
        ) {
            /**
             * All eight expense figures are nullable Double. A sum over them needs a null fallback
             * for each one.
             */
            @Serializable
            data class EmploymentExpensesDetail(
                val businessTravelCosts: Double? = null,
                val jobExpenses: Double? = null,
                val flatRateJobExpenses: Double? = null,
                val professionalSubscriptions: Double? = null,
                val hotelAndMealExpenses: Double? = null,
                val otherAndCapitalAllowances: Double? = null,
                val vehicleExpenses: Double? = null,
                val mileageAllowanceRelief: Double? = null
            )
        }

        // Wraps one nullable Double under its own key.
        @Serializable
        data class ForeignTaxForFtcrNotClaimed(
            val foreignTaxOnForeignEmployment: Double? = null
        )

        // Wraps one nullable Double under its own key.
        @Serializable
        data class NotionalTax(
            val chargeableGains: Double? = null
        )

        // Holds twelve nullable Double figures. A total over them must treat each null as absent,
        // for example with ?: 0.0.
        @Serializable
        data class TaxDeductedAtSource(
            val bbsi: Double? = null,
            val ukLandAndProperty: Double? = null,
            val cis: Double? = null,
            val securities: Double? = null,
            val voidedIsa: Double? = null,
            val payeEmployments: Double? = null,
            val occupationalPensions: Double? = null,
            val stateBenefits: Double? = null,
            val specialWithholdingTaxOrUkTaxPaid: Double? = null,
            val inYearAdjustmentCodedInLaterTaxYear: Double? = null,
            val taxTakenOffTradingIncome: Double? = null,
            val taxTakenOffPartnerIncome: Double? = null
        )

        // Four nullable Double totals, each null when the payload omits it.
        @Serializable
        data class CodedOutUnderpayments(
            val totalPayeUnderpayments: Double? = null,
            val totalSelfAssessmentUnderpayments: Double? = null,
            val totalCollectedSelfAssessmentUnderpayments: Double? = null,
            val totalUncollectedSelfAssessmentUnderpayments: Double? = null
        )

        // planType is nullable here, while Inputs.PersonalInformation.StudentLoanPlan.planType
        // defaults to "". studentLoanApportionedIncomeThreshold is the only Int.
        @Serializable
        data class StudentLoan(
            val planType: String? = null,
            val studentLoanTotalIncomeAmount: Double? = null,
            val studentLoanChargeableIncomeAmount: Double? = null,
            val studentLoanRepaymentAmount: Double? = null,
            val studentLoanDeductionsFromEmployment: Double? = null,
            val studentLoanRepaymentAmountNetOfDeductions: Double? = null,
            val studentLoanApportionedIncomeThreshold: Int? = null,
            val studentLoanRate: Double? = null,
            val payeIncomeForStudentLoan: Double? = null,
            val nonPayeIncomeForStudentLoan: Double? = null
        )

        // incomeSourceType defaults to "". The profit and loss amounts are Double, while
        // taxableProfit and the four income-tax loss figures are Int.
        @Serializable
        data class BusinessProfitAndLoss(
            val incomeSourceType: String = "",
            val incomeSourceName: String? = null,
            val totalIncome: Double? = null,
            val totalExpenses: Double? = null,
            val netProfit: Double? = null,
            val netLoss: Double? = null,
            val adjustedProfit: Double? = null,
            val adjustedLoss: Double? = null,
            val taxableProfit: Int? = null,
            val adjustedIncomeTaxLoss: Int? = null,
            val totalBroughtForwardIncomeTaxLosses: Int? = null,
            val broughtForwardIncomeTaxLossesUsed: Int? = null,
            val taxableProfitAfterIncomeTaxLossesDeduction: Int? = null
        )

        // The first three totals are Int and the remaining amounts Double. incomeSource is a
        // nullable list of per-source estimates.
        @Serializable
        data class EndOfYearEstimate(
            val incomeSource: List<IncomeSource>? = null,
            val totalEstimatedIncome: Int? = null,
            val totalAllowancesAndDeductions: Int? = null,
            val totalTaxableIncome: Int? = null,
            val incomeTaxAmount: Double? = null,
            val nic2: Double? = null,
            val nic4: Double? = null,
            val totalNicAmount: Double? = null,
            val totalTaxDeductedBeforeCodingOut: Double? = null,
            val saUnderpaymentsCodedOut: Double? = null,
            val totalStudentLoansRepaymentAmount: Double? = null,
            val totalAnnuityPaymentsTaxCharged: Double? = null,
            val totalRoyaltyPaymentsTaxCharged: Double? = null,
            val totalTaxDeducted: Double? = null,
            val incomeTaxNicAmount: Double? = null,
            val cgtAmount: Double? = null,
            val incomeTaxNicAndCgtAmount: Double? = null
        ) {
            // taxableIncome is a non-nullable Int defaulting to 0, so a source without it reads as
            // zero.
            @Serializable
            data class IncomeSource(
                val incomeSourceType: String = "",
                val incomeSourceName: String? = null,
                val taxableIncome: Int = 0
            )
        }

        // Every field is nullable, calculationId included, unlike Metadata, where calculationId
        // defaults to "".
        @Serializable
        data class PreviousCalculation(
            val calculationId: String? = null,
            val calculationTimestamp: String? = null,
            val totalIncomeTaxAndNicsDue: Double? = null,
            val cgtTaxDue: Double? = null,
            val totalIncomeTaxAndNicsAndCgtDue: Double? = null,
            val incomeTaxNicDueThisPeriod: Double? = null,
            val cgtDueThisPeriod: Double? = null,
            val totalIncomeTaxAndNicsAndCgtDueThisPeriod: Double? = null
        )
    }
}
