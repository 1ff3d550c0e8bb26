// Stand-in for HMRC's MTD APIs, Income Tax for the individual: tax calculations (a plain stand-in that totals stored figures), declarations, HMRC Assist, tax liability adjustments.
// Part of HmrcStandIn; state is held in memory.
package standin

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Serves the individual Income Tax routes, each behind the scope check in hmrc.checked. A trigger
 * reads the NINO's businesses and cumulative submissions, builds the calculation body once through
 * figures and calculate, and keeps it in calculationsById while adding a summary entry to
 * hmrc.calculations. Confirming an intent-to-finalise calculation writes the declaration date that
 * later triggers test, so intent-to-amend works only after a final declaration and
 * intent-to-finalise is refused once one exists. HMRC Assist reports are built from a held
 * calculation and stored for acknowledge to find by id and correlation id, and forget clears every
 * per-NINO store.
 */
class IndividualStandIn(private val hmrc: HmrcStandIn) {
    /** A triggered calculation: the figures it was made from, and when it was confirmed (final declaration or amendment). */
    private class Calculation(val nino: String, val taxYear: String, val type: String, val timestamp: String, val body: JsonObject, var confirmed: String? = null)

    /** A business's figures for the tax year, as the calculation totals them. */
    private class Figures(val business: JsonObject, val income: Double, val expenses: Double, val disallowable: Double, val taxDeducted: Double) {
        val net get() = income - expenses + disallowable
    }

    /** An HMRC Assist report as sent, and whether it has been acknowledged. */
    private class Report(val nino: String, val correlationId: String, var acknowledged: Boolean = false)

    private val calculationsById = ConcurrentHashMap<String, Calculation>()
    private val reports = ConcurrentHashMap<String, Report>()

    /** The date of the final declaration per NINO and tax year. */
    private val declarations = ConcurrentHashMap<String, MutableMap<String, String>>()

    private val calculationTypes = setOf("in-year", "intent-to-finalise", "intent-to-amend")
    private val confirmations = mapOf("final-declaration" to "intent-to-finalise", "confirm-amendment" to "intent-to-amend")

    fun register(router: Router) = with(router) {
        route("POST", "/individuals/calculations/{nino}/self-assessment/{taxYear}/trigger/{calculationType}") { call -> hmrc.checked(call, "write:self-assessment") { trigger(call) } }
        route("GET", "/individuals/calculations/{nino}/self-assessment/{taxYear}/{calculationId}") { call -> hmrc.checked(call, "read:self-assessment") { calculation(call) } }
        route("POST", "/individuals/calculations/{nino}/self-assessment/{taxYear}/{calculationId}/{confirmation}") { call -> hmrc.checked(call, "write:self-assessment") { confirm(call) } }
        route("POST", "/individuals/self-assessment/assist/reports/{nino}/{taxYear}/{calculationId}") { call -> hmrc.checked(call, "write:self-assessment") { assistReport(call) } }
        route("POST", "/individuals/self-assessment/assist/reports/acknowledge/{nino}/{reportId}/{correlationId}") { call -> hmrc.checked(call, "write:self-assessment") { acknowledge(call) } }
        route("PUT", "/individuals/tax-liability/adjustments/{nino}/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { putAdjustments(call) } }
        route("DELETE", "/individuals/tax-liability/adjustments/{nino}/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { deleteAdjustments(call) } }
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete). */
    fun forget(nino: String) {
        hmrc.calculations.remove(nino)
        hmrc.taxLiabilityAdjustments.remove(nino)
        declarations.remove(nino)
        calculationsById.values.removeIf { it.nino == nino }
        reports.values.removeIf { it.nino == nino }
    }

    /** Whether the HMRC Assist report has been acknowledged. */
    fun acknowledged(reportId: String) = reports[reportId]?.acknowledged == true

    /** The date the final declaration for the tax year was received, or null while it is open. */
    internal fun declaredOn(nino: String, taxYear: String): String? = declarations[nino]?.get(taxYear)


    /** The sum of the numbers under [element], leaving out the keys [skip]. */
    private fun sum(element: JsonElement?, skip: Set<String> = emptySet()): Double = when (element) {
        is JsonObject -> element.filterKeys { it !in skip }.values.sumOf { sum(it, skip) }
        is JsonArray -> element.sumOf { sum(it, skip) }
        is JsonPrimitive -> if (element.isString) 0.0 else element.doubleOrNull ?: 0.0
        else -> 0.0
    }

    /** The objects held anywhere under [element] by the key [name]. */
    private fun under(element: JsonElement?, name: String): List<JsonElement> = when (element) {
        is JsonObject -> element.flatMap { (key, value) -> if (key == name) listOf(value) else under(value, name) }
        is JsonArray -> element.flatMap { under(it, name) }
        else -> emptyList()
    }

    /** The figures of each of the NINO's businesses with a cumulative submission for the tax year. */
    private fun figures(nino: String, taxYear: String): List<Figures> {
        val taxKeys = setOf("taxDeducted", "taxTakenOffTradingIncome", "foreignTaxPaidOrDeducted", "specialWithholdingTaxOrUkTaxPaid")
        return hmrc.businesses[nino].orEmpty().mapNotNull { business ->
            val submission = hmrc.cumulativeSubmissions[nino]?.get("${business.text("businessId")}/$taxYear") ?: return@mapNotNull null
            val income = under(submission, "periodIncome") + under(submission, "income")
            val expenses = under(submission, "periodExpenses") + under(submission, "expenses")
            Figures(business, income.sumOf { sum(it, taxKeys) }, expenses.sumOf { sum(it) },
                under(submission, "periodDisallowableExpenses").sumOf { sum(it) }, income.sumOf { taxKeys.sumOf { key -> sum((it as? JsonObject)?.get(key)) } })
        }
    }

    private fun round2(value: Double) = Math.round(value * 100) / 100.0

    /** The part of [income] that lies in the band from [from] to [to]. */
    private fun band(income: Int, from: Int, to: Int) = (minOf(income, to) - from).coerceAtLeast(0)

    /**
     * The calculation of the NINO's tax year from the figures held now: each business's profit or
     * loss, the personal allowance (tapered above £100,000), income tax at 20/40/45% on the
     * taxable income, and Class 4 NICs (6% to £50,270, 2% above) on self-employment profits.
     */
    private fun calculate(nino: String, taxYear: String, calculationId: String, type: String, timestamp: String): JsonObject {
        val start = taxYear.take(4).toInt()
        val figures = figures(nino, taxYear)
        fun profit(of: String) = figures.filter { it.business.text("typeOfBusiness") == of }.sumOf { maxOf(it.net, 0.0) }.toInt()
        val seProfit = profit("self-employment")
        val totalIncome = seProfit + profit("uk-property") + profit("foreign-property")
        // Every tax year and every taxpayer gets the same personal allowance, band limits and
        // 20/40/45% rates, and taxRegime below is always UK. HMRC's calculation uses the rates of
        // the year asked for, and Scottish rates for Scottish taxpayers.
        val allowance = (12570 - (totalIncome - 100000).coerceAtLeast(0) / 2).coerceAtLeast(0)
        val taxable = (totalIncome - allowance).coerceAtLeast(0)
        val bands = listOf(Triple("BRT", 20.0, 37700), Triple("HRT", 40.0, 125140), Triple("ART", 45.0, Int.MAX_VALUE))
        val taxBands = bands.mapIndexed { i, (name, rate, limit) ->
            val income = band(taxable, if (i == 0) 0 else bands[i - 1].third, limit)
            Triple(name, rate, limit) to (income to round2(income * rate / 100))
        }.filter { it.second.first > 0 }
        val incomeTax = round2(taxBands.sumOf { it.second.second })
        // Class 4 is charged at 6% and 2% above a 12,570 lower limit for every tax year. HMRC's
        // main Class 4 rate was higher in earlier years, so figures for those years differ from
        // the real service.
        val nic4Bands = listOf(Triple("ZRT", 0.0, 0 to 12570), Triple("BRT", 6.0, 12570 to 50270), Triple("HRT", 2.0, 50270 to Int.MAX_VALUE))
            .map { (name, rate, range) -> Triple(name, rate, band(seProfit, range.first, range.second)) }.filter { it.third > 0 }
        val class4 = round2(nic4Bands.sumOf { it.third * it.second / 100 })
        val deducted = round2(figures.sumOf { it.taxDeducted })
        return buildJsonObject {
            putJsonObject("metadata") {
                put("calculationId", calculationId); put("taxYear", taxYear); put("requestedBy", "customer")
                put("calculationReason", "customerRequest"); put("calculationTimestamp", timestamp); put("calculationType", type)
                put("periodFrom", "$start-04-06"); put("periodTo", "${start + 1}-04-05")
            }
            putJsonObject("inputs") {
                putJsonObject("personalInformation") { put("identifier", nino); put("taxRegime", "UK") }
                putJsonObject("incomeSources") {
                    putJsonArray("businessIncomeSources") {
                        figures.forEach { f ->
                            addJsonObject {
                                put("incomeSourceType", f.business.text("typeOfBusiness")); put("incomeSourceName", f.business.text("tradingName") ?: f.business.text("businessId"))
                                put("accountingPeriodStartDate", "$start-04-06"); put("accountingPeriodEndDate", "${start + 1}-04-05")
                                put("source", "MTD-SA"); put("latestPeriodEndDate", "${start + 1}-04-05")
                            }
                        }
                    }
                }
            }
            putJsonObject("calculation") {
                putJsonObject("incomeSummaryTotals") {
                    put("totalSelfEmploymentProfit", seProfit); put("totalPropertyProfit", profit("uk-property")); put("totalForeignPropertyProfit", profit("foreign-property"))
                }
                putJsonArray("businessProfitAndLoss") {
                    figures.forEach { f ->
                        addJsonObject {
                            put("incomeSourceType", f.business.text("typeOfBusiness")); put("incomeSourceName", f.business.text("tradingName") ?: f.business.text("businessId"))
                            put("totalIncome", round2(f.income)); put("totalExpenses", round2(f.expenses))
                            if (f.net >= 0) { put("netProfit", round2(f.net)); put("taxableProfit", f.net.toInt()) } else put("netLoss", round2(-f.net))
                        }
                    }
                }
                putJsonObject("allowancesAndDeductions") { put("personalAllowance", allowance) }
                putJsonObject("taxCalculation") {
                    putJsonObject("incomeTax") {
                        put("totalIncomeReceivedFromAllSources", totalIncome); put("totalAllowancesAndDeductions", allowance); put("totalTaxableIncome", taxable)
                        putJsonObject("payPensionsProfit") {
                            put("incomeReceived", totalIncome); put("allowancesAllocated", minOf(allowance, totalIncome)); put("taxableIncome", taxable); put("incomeTaxAmount", incomeTax)
                            putJsonArray("taxBands") {
                                taxBands.forEach { (b, amounts) -> addJsonObject { put("name", b.first); put("rate", b.second); put("bandLimit", b.third); put("income", amounts.first); put("taxAmount", amounts.second) } }
                            }
                        }
                        put("incomeTaxCharged", incomeTax); put("incomeTaxDueAfterReliefs", incomeTax); put("totalIncomeTaxDue", incomeTax)
                    }
                    if (seProfit > 0) putJsonObject("nics") {
                        putJsonObject("class4Nics") {
                            put("totalIncomeLiableToClass4Charge", seProfit); put("totalIncomeChargeableToClass4", (seProfit - 12570).coerceAtLeast(0)); put("totalAmount", class4)
                            putJsonArray("nic4Bands") { nic4Bands.forEach { (name, rate, income) -> addJsonObject { put("name", name); put("rate", rate); put("income", income); put("amount", round2(income * rate / 100)) } } }
                        }
                        put("totalNic", class4)
                    }
                    put("totalIncomeTaxNicsCharged", round2(incomeTax + class4)); put("totalTaxDeducted", deducted)
                    put("totalIncomeTaxAndNicsDue", round2(incomeTax + class4 - deducted))
                }
            }
            if (figures.isEmpty()) putJsonObject("messages") {
                putJsonArray("info") { addJsonObject { put("id", "C22201"); put("text", "No income submissions have been received for the tax year $taxYear") } }
            }
        }
    }

    /**
     * Triggers a calculation of the stored figures. Intent to finalise needs a tax year that has
     * ended (unless temporal validations are suspended) and no final declaration yet; intent to
     * amend needs one. Answers 202 with the calculation id.
     */
    private fun trigger(call: Call): Reply {
        val nino = call.params.getValue("nino")
        val taxYear = call.params.getValue("taxYear")
        val type = call.params.getValue("calculationType")
        if (type !in calculationTypes) return hmrc.invalid("FORMAT_CALCULATION_TYPE", "The provided calculation type is invalid")
        hmrc.testUser(nino) ?: return hmrc.notFound()
        val ended = LocalDate.now() > LocalDate.of(taxYear.take(4).toInt() + 1, 4, 5) || call.header("suspend-temporal-validations") == "true"
        if (type != "in-year" && !ended) return hmrc.invalid("RULE_TAX_YEAR_NOT_ENDED", "The submission has been made before the tax year has ended")
        if (type == "intent-to-finalise" && declaredOn(nino, taxYear) != null) return error(403, "RULE_FINAL_DECLARATION_RECEIVED", "The final declaration has already been received")
        if (type == "intent-to-amend" && declaredOn(nino, taxYear) == null) return error(403, "RULE_FINAL_DECLARATION_REQUIRED", "An amendment can only be made after the final declaration")
        val id = UUID.randomUUID().toString()
        val timestamp = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        val body = calculate(nino, taxYear, id, type, timestamp)
        calculationsById[id] = Calculation(nino, taxYear, type, timestamp, body)
        val start = taxYear.take(4).toInt()
        hmrc.calculations.computeIfAbsent(nino) { ConcurrentHashMap() }.computeIfAbsent(taxYear) { java.util.Collections.synchronizedList(mutableListOf()) } += buildJsonObject {
            put("calculationId", id); put("calculationTimestamp", timestamp); put("calculationType", type); put("requestedBy", "customer")
            put("calculationOutcome", "PROCESSED"); put("fromDate", "$start-04-06"); put("toDate", "${start + 1}-04-05")
            put("liabilityAmount", ((body["calculation"] as JsonObject)["taxCalculation"] as JsonObject)["totalIncomeTaxAndNicsDue"]!!.jsonPrimitive.content.toDouble())
        }
        return json(202, buildJsonObject { put("calculationId", id) }, correlationId())
    }

    /** The calculation of the NINO and tax year by id, with its confirmation time once confirmed; 404 for another id. */
    private fun calculation(call: Call): Reply {
        val calc = calculationsById[call.params.getValue("calculationId")]
            ?.takeIf { it.nino == call.params.getValue("nino") && it.taxYear == call.params.getValue("taxYear") } ?: return hmrc.notFound()
        val confirmed = calc.confirmed ?: return json(200, calc.body)
        val metadata = calc.body["metadata"] as JsonObject
        val key = if (calc.type == "intent-to-amend") "confirmationTimestamp" else "finalisationTimestamp"
        return json(200, JsonObject(calc.body + ("metadata" to JsonObject(metadata + (key to JsonPrimitive(confirmed))))))
    }

    /**
     * Confirms an intent-to-finalise calculation as the final declaration, or an intent-to-amend
     * one as the amendment, once. The final declaration meets the year's final obligation. 204.
     */
    private fun confirm(call: Call): Reply {
        val nino = call.params.getValue("nino")
        val taxYear = call.params.getValue("taxYear")
        val needed = confirmations[call.params.getValue("confirmation")] ?: return hmrc.notFound()
        val calc = calculationsById[call.params.getValue("calculationId")]?.takeIf { it.nino == nino && it.taxYear == taxYear } ?: return hmrc.notFound()
        if (calc.type != needed) return hmrc.invalid("RULE_CALCULATION_TYPE_INVALID", "The calculation is not of type $needed")
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        synchronized(calc) {
            if (calc.confirmed != null) return error(403, "RULE_FINAL_DECLARATION_RECEIVED", "The calculation has already been confirmed")
            calc.confirmed = now
        }
        if (needed == "intent-to-finalise") declarations.computeIfAbsent(nino) { ConcurrentHashMap() }[taxYear] = now.take(10)
        return Reply(204, headers = correlationId())
    }

    /**
     * The HMRC Assist report of a calculation, from the figures it was made from: a message for
     * each business with no figures for the year, one for each whose expenses exceed its income,
     * and one for an in-year calculation of a year that has ended. 204 when there is nothing to say.
     */
    private fun assistReport(call: Call): Reply {
        val nino = call.params.getValue("nino")
        val taxYear = call.params.getValue("taxYear")
        val calc = calculationsById[call.params.getValue("calculationId")]?.takeIf { it.nino == nino && it.taxYear == taxYear } ?: return hmrc.notFound()
        val figures = figures(nino, taxYear).associateBy { it.business.text("businessId") }
        val messages = buildJsonArray {
            hmrc.businesses[nino].orEmpty().forEach { business ->
                val name = business.text("tradingName") ?: business.text("typeOfBusiness")
                val f = figures[business.text("businessId")]
                if (f == null) addJsonObject {
                    put("title", "No figures for $name"); put("body", "HMRC holds no period figures for $name in the tax year $taxYear.")
                    put("action", "Send the cumulative figures of $name, then trigger a new calculation."); put("path", "businessId/${business.text("businessId")}")
                } else if (f.expenses > f.income) addJsonObject {
                    put("title", "Expenses exceed income for $name"); put("body", "The expenses of $name (£%.2f) exceed its income (£%.2f).".format(f.expenses, f.income))
                    put("action", "Check the expenses of $name."); put("path", "businessId/${business.text("businessId")}")
                }
            }
            if (calc.type == "in-year" && LocalDate.now() > LocalDate.of(taxYear.take(4).toInt() + 1, 4, 5)) addJsonObject {
                put("title", "The tax year $taxYear has ended"); put("body", "This is an in-year calculation of a tax year that has ended.")
                put("action", "Trigger an intent to finalise calculation to make your final declaration.")
                putJsonArray("links") { addJsonObject { put("title", "Making your final declaration"); put("url", "https://www.gov.uk/guidance/use-making-tax-digital-for-income-tax") } }
            }
        }
        if (messages.isEmpty()) return Reply(204, headers = correlationId())
        val reportId = UUID.randomUUID().toString()
        val correlationId = UUID.randomUUID().toString()
        reports[reportId] = Report(nino, correlationId)
        return json(200, buildJsonObject {
            put("reportId", reportId); put("nino", nino); put("taxYear", taxYear); put("calculationId", call.params.getValue("calculationId"))
            put("correlationId", correlationId); put("messages", messages)
        }, mapOf("X-CorrelationId" to correlationId))
    }

    /** Acknowledges a report sent to the NINO, by its id and the correlation id it came with; 204. */
    private fun acknowledge(call: Call): Reply {
        val report = reports[call.params.getValue("reportId")]
            ?.takeIf { it.nino == call.params.getValue("nino") && it.correlationId == call.params.getValue("correlationId") } ?: return hmrc.notFound()
        report.acknowledged = true
        return Reply(204, headers = correlationId())
    }

    /** Stores the adjustments (carry-back losses decreases, amounts of at least 0 with at most 2 decimals) with the time received; 204. */
    private fun putAdjustments(call: Call): Reply {
        val nino = call.params.getValue("nino")
        hmrc.testUser(nino) ?: return hmrc.notFound()
        val body = runCatching { call.json() }.getOrNull()
        val decrease = body?.get("carryBackLossesDecrease") as? JsonObject
        if (decrease == null || decrease.isEmpty()) return hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
        decrease.forEach { (key, value) ->
            val amount = (value as? JsonPrimitive)?.content?.toBigDecimalOrNull()
            if (key !in setOf("incomeTax", "class4", "capitalGainsTax") || amount == null || amount.signum() < 0 || amount.stripTrailingZeros().scale() > 2)
                return hmrc.invalid("FORMAT_VALUE", "The value of /carryBackLossesDecrease/$key must be between 0 and 99999999999.99")
        }
        hmrc.taxLiabilityAdjustments.computeIfAbsent(nino) { ConcurrentHashMap() }[call.params.getValue("taxYear")] = buildJsonObject {
            put("submittedOn", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()); put("carryBackLossesDecrease", decrease)
        }
        return Reply(204, headers = correlationId())
    }

    /** Deletes the adjustments held for the tax year; 404 when there are none. */
    private fun deleteAdjustments(call: Call): Reply =
        hmrc.taxLiabilityAdjustments[call.params.getValue("nino")]?.remove(call.params.getValue("taxYear"))?.let { Reply(204, headers = correlationId()) } ?: hmrc.notFound()
}
