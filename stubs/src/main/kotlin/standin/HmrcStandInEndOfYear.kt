// Stand-in for HMRC's MTD APIs, Income Tax end of year: annual allowances and adjustments, accounting type, periods of account, late-accounting-date rule, BSAS, losses and claims.
// Part of HmrcStandIn; state is held in memory.
package standin

import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class EndOfYearStandIn(private val hmrc: HmrcStandIn) {
    /** Annual allowances and adjustments per NINO, keyed "businessId/taxYear" (with submittedOn). */
    private val annuals = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** Accounting types set per NINO, keyed "businessId/taxYear". */
    private val accountingTypes = ConcurrentHashMap<String, MutableMap<String, String>>()

    /** Periods of account per NINO, keyed "businessId/taxYear" (with submittedOn). */
    private val periodsOfAccount = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** The tax year from which the late accounting date rule is disapplied, per NINO and businessId. */
    private val disapplied = ConcurrentHashMap<String, MutableMap<String, String>>()

    /** Losses and claims per NINO, keyed "businessId/taxYear" (with submittedOn). */
    private val lossClaims = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** A business source adjustable summary: the period figures totalled when triggered, and its one adjustment. */
    private class Summary(
        val calculationId: String, val businessId: String, val typeOfBusiness: String, val taxYear: String,
        val start: String, val end: String, val requested: String, val submission: JsonObject, val calculation: JsonObject,
    ) {
        var adjustments: JsonObject? = null
        var adjusted: JsonObject? = null
        var adjustedAt: String? = null
    }

    /** Adjustable summaries per NINO by calculationId. */
    private val summaries = ConcurrentHashMap<String, MutableMap<String, Summary>>()

    private val bsasPaths = mapOf("self-employment" to "self-employment", "uk-property" to "uk-property", "foreign-property" to "foreign-property")

    fun register(router: Router) = with(router) {
        mapOf("self-employment" to "self-employment", "property/uk" to "uk-property", "property/foreign" to "foreign-property").forEach { (path, type) ->
            route("GET", "/individuals/business/$path/{nino}/{businessId}/annual/{taxYear}") { call -> hmrc.checked(call, "read:self-assessment") { getAnnual(call, type) } }
            route("PUT", "/individuals/business/$path/{nino}/{businessId}/annual/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { putAnnual(call, type) } }
        }
        route("DELETE", "/individuals/business/self-employment/{nino}/{businessId}/annual/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { deleteAnnual(call, setOf("self-employment")) } }
        route("DELETE", "/individuals/business/property/{nino}/{businessId}/annual/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { deleteAnnual(call, setOf("uk-property", "foreign-property")) } }
        val details = "/individuals/business/details/{nino}/{businessId}/{taxYear}"
        route("GET", "$details/accounting-type") { call -> hmrc.checked(call, "read:self-assessment") { getAccountingType(call) } }
        route("PUT", "$details/accounting-type") { call -> hmrc.checked(call, "write:self-assessment") { putAccountingType(call) } }
        route("GET", "$details/periods-of-account") { call -> hmrc.checked(call, "read:self-assessment") { getPeriodsOfAccount(call) } }
        route("PUT", "$details/periods-of-account") { call -> hmrc.checked(call, "write:self-assessment") { putPeriodsOfAccount(call) } }
        route("GET", "$details/late-accounting-date-rule-election") { call -> hmrc.checked(call, "read:self-assessment") { getLateAccountingDateRule(call) } }
        route("POST", "$details/late-accounting-date-rule-election/disapply") { call -> hmrc.checked(call, "write:self-assessment") { disapply(call) } }
        route("DELETE", "$details/late-accounting-date-rule-election/withdraw") { call -> hmrc.checked(call, "write:self-assessment") { withdraw(call) } }
        val bsas = "/individuals/self-assessment/adjustable-summary/{nino}"
        route("POST", "$bsas/trigger") { call -> hmrc.checked(call, "write:self-assessment") { trigger(call) } }
        route("GET", "$bsas/{taxYear}") { call -> hmrc.checked(call, "read:self-assessment") { listSummaries(call) } }
        bsasPaths.forEach { (path, type) ->
            route("GET", "$bsas/$path/{calculationId}/{taxYear}") { call -> hmrc.checked(call, "read:self-assessment") { getSummary(call, type) } }
            route("POST", "$bsas/$path/{calculationId}/adjust/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { adjust(call, type) } }
        }
        val losses = "/individuals/losses/{nino}/businesses/{businessId}/loss-claims/{taxYear}"
        route("GET", losses) { call -> hmrc.checked(call, "read:self-assessment") { getLossClaims(call) } }
        route("PUT", losses) { call -> hmrc.checked(call, "write:self-assessment") { putLossClaims(call) } }
        route("DELETE", losses) { call -> hmrc.checked(call, "write:self-assessment") { deleteLossClaims(call) } }
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete). */
    fun forget(nino: String) {
        listOf(annuals, accountingTypes, periodsOfAccount, disapplied, lossClaims, summaries).forEach { it.remove(nino) }
    }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
    private fun JsonObject.obj(key: String) = this[key] as? JsonObject
    private fun <V> ConcurrentHashMap<String, MutableMap<String, V>>.of(nino: String) = computeIfAbsent(nino) { ConcurrentHashMap() }
    private fun key(call: Call) = "${call.params.getValue("businessId")}/${call.params.getValue("taxYear")}"

    /** The held business under the path's id (of one of [types] when given), or the 404 reply. */
    private fun business(call: Call, types: Set<String>? = null): JsonObject =
        hmrc.business.business(call.params.getValue("nino"), call.params.getValue("businessId"))
            ?.takeIf { types == null || it.text("typeOfBusiness") in types }
            ?: throw HmrcStandIn.BadRequest(hmrc.notFound())

    /** The request body as a non-empty JSON object whose amounts are numbers with at most 2 decimals, or the 400 reply. */
    private fun body(call: Call): JsonObject {
        val body = runCatching { call.json() }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw HmrcStandIn.BadRequest(hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted"))
        hmrc.badAmount(body)?.let { throw HmrcStandIn.BadRequest(hmrc.invalid("FORMAT_VALUE", "The value at $it must be between -99999999999.99 and 99999999999.99 with at most 2 decimals")) }
        return body
    }


    // ---------------------------------------------------------------- annual allowances and adjustments

    /** The annual submission held for the business and tax year (property ones with submittedOn); 404 when none. */
    private fun getAnnual(call: Call, type: String) = hmrc.answer {
        business(call, setOf(type))
        val held = annuals[call.params.getValue("nino")]?.get(key(call)) ?: return@answer hmrc.notFound()
        json(200, if (type == "self-employment") JsonObject(held - "submittedOn") else held)
    }

    /**
     * Stores annual allowances and adjustments as HMRC checks them: a business of the path's type,
     * valid amounts, and the trading or property income allowance not beside other allowances
     * (in each foreign property too). Replaces the year's earlier submission; 204.
     */
    private fun putAnnual(call: Call, type: String) = hmrc.answer {
        business(call, setOf(type))
        val body = body(call)
        val allowanceGroups = when (type) {
            "self-employment" -> listOfNotNull(body.obj("allowances"))
            "uk-property" -> listOfNotNull(body.obj("ukProperty")?.obj("allowances"))
            else -> (body["foreignProperty"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.obj("allowances") }
        }
        val single = if (type == "self-employment") "tradingIncomeAllowance" else "propertyIncomeAllowance"
        if (allowanceGroups.any { it.containsKey(single) && it.size > 1 })
            return@answer hmrc.invalid("RULE_BOTH_ALLOWANCES_SUPPLIED", "Both allowances and $single have been supplied")
        if (type != "self-employment" && body[if (type == "uk-property") "ukProperty" else "foreignProperty"] == null)
            return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
        annuals.of(call.params.getValue("nino"))[key(call)] = JsonObject(body + ("submittedOn" to JsonPrimitive(now())))
        Reply(204, headers = correlationId())
    }

    /** Deletes the annual submission of a business of one of [types]; 204, 404 when none. */
    private fun deleteAnnual(call: Call, types: Set<String>) = hmrc.answer {
        business(call, types)
        annuals[call.params.getValue("nino")]?.remove(key(call)) ?: return@answer hmrc.notFound()
        Reply(204, headers = correlationId())
    }

    // ---------------------------------------------------------------- accounting type, periods of account, late accounting date rule

    /** The accounting type that holds in the tax year: the latest set up to that year, else the business's own, else CASH. */
    private fun getAccountingType(call: Call) = hmrc.answer {
        val business = business(call)
        val set = accountingTypes[call.params.getValue("nino")].orEmpty()
            .filterKeys { it.substringBefore('/') == call.params.getValue("businessId") && it.substringAfter('/') <= call.params.getValue("taxYear") }
        json(200, buildJsonObject { put("accountingType", set.maxByOrNull { it.key }?.value ?: business.text("accountingType") ?: "CASH") })
    }

    /** Sets the accounting type (CASH or ACCRUALS) of a business for the tax year; 204. */
    private fun putAccountingType(call: Call) = hmrc.answer {
        business(call)
        val type = body(call).text("accountingType")
        if (type !in setOf("CASH", "ACCRUALS")) return@answer hmrc.invalid("FORMAT_ACCOUNTING_TYPE", "The provided accounting type is invalid")
        accountingTypes.of(call.params.getValue("nino"))[key(call)] = type!!
        Reply(204, headers = correlationId())
    }

    /** The periods of account held for the business and tax year; 404 when none were set. */
    private fun getPeriodsOfAccount(call: Call) = hmrc.answer {
        business(call)
        periodsOfAccount[call.params.getValue("nino")]?.get(key(call))?.let { json(200, it) } ?: hmrc.notFound()
    }

    /**
     * Sets the periods of account as HMRC checks them: dates given exactly when periodsOfAccount
     * is true, each as YYYY-MM-DD with the end not before the start, and no two periods
     * overlapping; 204.
     */
    private fun putPeriodsOfAccount(call: Call) = hmrc.answer {
        business(call)
        val body = body(call)
        val has = body.text("periodsOfAccount")?.toBooleanStrictOrNull()
            ?: return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "periodsOfAccount is missing")
        val dates = (body["periodsOfAccountDates"] as? JsonArray).orEmpty().map { it as? JsonObject ?: JsonObject(emptyMap()) }
        if (has == dates.isEmpty()) return@answer hmrc.invalid("RULE_PERIODS_OF_ACCOUNT", "Period of account dates must be given when, and only when, periodsOfAccount is true")
        val periods = dates.map { d ->
            val start = hmrc.date(d.text("startDate")) ?: return@answer hmrc.invalid("FORMAT_START_DATE", "The provided start date is invalid")
            val end = hmrc.date(d.text("endDate")) ?: return@answer hmrc.invalid("FORMAT_END_DATE", "The provided end date is invalid")
            if (end < start) return@answer hmrc.invalid("RULE_END_DATE_BEFORE_START_DATE", "The end date must be after the start date")
            start to end
        }.sortedBy { it.first }
        if (periods.zipWithNext().any { (a, b) -> b.first <= a.second }) return@answer hmrc.invalid("RULE_OVERLAPPING_PERIODS_OF_ACCOUNT", "Periods of account must not overlap")
        periodsOfAccount.of(call.params.getValue("nino"))[key(call)] = buildJsonObject {
            put("submittedOn", now()); put("periodsOfAccount", has)
            if (has) put("periodsOfAccountDates", JsonArray(dates.map { d -> buildJsonObject { put("startDate", d.text("startDate")); put("endDate", d.text("endDate")) } }))
        }
        Reply(204, headers = correlationId())
    }

    /**
     * A business has a late accounting date in the tax year when a period of account set for that
     * year (else its first accounting period) ends other than between 31 March and 5 April.
     */
    private fun eligible(call: Call, business: JsonObject): Boolean {
        val periods = (periodsOfAccount[call.params.getValue("nino")]?.get(key(call))?.get("periodsOfAccountDates") as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.text("endDate") }
        return (periods ?: listOfNotNull(business.text("firstAccountingPeriodEndDate"))).mapNotNull { hmrc.date(it) }
            .any { end -> !(end.monthValue == 3 && end.dayOfMonth == 31 || end.monthValue == 4 && end.dayOfMonth <= 5) }
    }

    /** The rule for a self-employment business in the tax year: eligible or not, and disapplied by an election made up to that year. */
    private fun getLateAccountingDateRule(call: Call) = hmrc.answer {
        val business = business(call, setOf("self-employment"))
        val election = disapplied[call.params.getValue("nino")]?.get(call.params.getValue("businessId"))?.takeIf { it <= call.params.getValue("taxYear") }
        json(200, buildJsonObject {
            put("eligible", eligible(call, business)); put("disapply", election != null)
            election?.let { put("taxYearOfElection", it) }
        })
    }

    /** Elects to disapply the rule from the tax year; refused for a business without a late accounting date. */
    private fun disapply(call: Call) = hmrc.answer {
        val business = business(call, setOf("self-employment"))
        if (!eligible(call, business)) return@answer hmrc.invalid("RULE_NOT_ELIGIBLE", "The business does not have a late accounting date")
        disapplied.of(call.params.getValue("nino"))[call.params.getValue("businessId")] = call.params.getValue("taxYear")
        Reply(204, headers = correlationId())
    }

    /** Withdraws the election made for the tax year; 404 when none was made. */
    private fun withdraw(call: Call) = hmrc.answer {
        business(call, setOf("self-employment"))
        disapplied[call.params.getValue("nino")]?.remove(call.params.getValue("businessId"), call.params.getValue("taxYear"))
            ?.takeIf { it } ?: return@answer hmrc.notFound()
        Reply(204, headers = correlationId())
    }

    // ---------------------------------------------------------------- business source adjustable summaries

    private fun amount(o: JsonObject?, key: String) = (o?.get(key) as? JsonPrimitive)?.content?.toBigDecimalOrNull()

    /** The amounts of [o] under [names] (a source key to the summary's key), leaving out those not given. */
    private fun pick(o: JsonObject?, names: Map<String, String>): Map<String, BigDecimal> =
        names.entries.mapNotNull { (from, to) -> amount(o, from)?.let { to to it } }.groupBy({ it.first }, { it.second }).mapValues { it.value.reduce(BigDecimal::add) }

    private fun same(vararg names: String) = names.associateWith { it }

    /** A summary calculation: each group with its total, the net profit or loss, and the taxable profit or loss after the additions. */
    private fun calculation(income: Map<String, BigDecimal>, expenses: Map<String, BigDecimal>, additions: Map<String, BigDecimal>, notDeducted: Set<String> = emptySet()): JsonObject {
        val totalIncome = income.values.fold(BigDecimal.ZERO, BigDecimal::add)
        val totalExpenses = expenses.filterKeys { it !in notDeducted }.values.fold(BigDecimal.ZERO, BigDecimal::add)
        val totalAdditions = additions.values.fold(BigDecimal.ZERO, BigDecimal::add)
        val net = totalIncome - totalExpenses
        val taxable = net + totalAdditions
        fun group(values: Map<String, BigDecimal>) = JsonObject(values.mapValues { JsonPrimitive(it.value) })
        return buildJsonObject {
            put("totalIncome", totalIncome); put("income", group(income))
            put("totalExpenses", totalExpenses); put("expenses", group(expenses))
            put("netProfit", net.max(BigDecimal.ZERO)); put("netLoss", net.negate().max(BigDecimal.ZERO))
            put("totalAdditions", totalAdditions); put("additions", group(additions))
            put("taxableProfit", taxable.max(BigDecimal.ZERO)); put("adjustedIncomeTaxLoss", taxable.negate().max(BigDecimal.ZERO))
        }
    }

    private val seExpenses = same("consolidatedExpenses", "costOfGoods", "paymentsToSubcontractors", "wagesAndStaffCosts", "carVanTravelExpenses",
        "premisesRunningCosts", "maintenanceCosts", "adminCosts", "businessEntertainmentCosts", "advertisingCosts", "interestOnBankOtherLoans",
        "financeCharges", "irrecoverableDebts", "professionalFees", "depreciation", "otherExpenses")
    private val propertyExpenses = same("consolidatedExpenses", "premisesRunningCosts", "repairsAndMaintenance", "financialCosts", "professionalFees",
        "costOfServices", "residentialFinancialCost", "other", "travelCosts")
    private val notDeducted = setOf("residentialFinancialCost", "broughtFwdResidentialFinancialCost")

    /** The summary calculation of a cumulative submission of the business type, as the app submitted it. */
    private fun summarise(type: String, period: JsonObject): JsonObject = when (type) {
        "self-employment" -> calculation(
            pick(period.obj("periodIncome"), mapOf("turnover" to "turnover", "other" to "other", "otherIncome" to "other")),
            pick(period.obj("periodExpenses"), seExpenses),
            pick(period.obj("periodDisallowableExpenses"), (seExpenses - "consolidatedExpenses").keys.associate { "${it}Disallowable" to "${it}Disallowable" }))
        "uk-property" -> {
            val uk = period.obj("ukProperty")
            calculation(
                pick(uk?.obj("income"), mapOf("periodAmount" to "totalRentsReceived", "premiumsOfLeaseGrant" to "premiumsOfLeaseGrant",
                    "reversePremiums" to "reversePremiums", "otherIncome" to "otherPropertyIncome")) +
                    pick(uk?.obj("income")?.obj("rentARoom"), mapOf("rentsReceived" to "rarRentReceived")),
                pick(uk?.obj("expenses"), propertyExpenses + ("residentialFinancialCostsCarriedForward" to "broughtFwdResidentialFinancialCost")),
                emptyMap(), notDeducted)
        }
        else -> {
            val properties = (period["foreignProperty"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            fun total(pickOne: (JsonObject) -> Map<String, BigDecimal>) = properties.map(pickOne)
                .fold(emptyMap<String, BigDecimal>()) { acc, m -> (acc.keys + m.keys).associateWith { (acc[it] ?: BigDecimal.ZERO) + (m[it] ?: BigDecimal.ZERO) } }
            calculation(
                total { p -> pick(p.obj("income")?.obj("rentIncome"), mapOf("rentAmount" to "totalRentsReceived")) +
                    pick(p.obj("income"), same("premiumsOfLeaseGrant", "otherPropertyIncome")) },
                total { p -> pick(p.obj("expenses"), propertyExpenses + same("broughtFwdResidentialFinancialCost")) },
                emptyMap(), notDeducted)
        }
    }

    /**
     * Triggers an adjustable summary of the business for the accounting period, as HMRC checks it:
     * a held business of the type given, period dates as YYYY-MM-DD within one tax year, and
     * period figures submitted for that year. Answers 200 with the new calculationId.
     */
    private fun trigger(call: Call) = hmrc.answer {
        val nino = call.params.getValue("nino")
        val body = body(call)
        val type = body.text("typeOfBusiness")
        if (type == null || type !in bsasPaths) return@answer hmrc.invalid("FORMAT_TYPE_OF_BUSINESS", "The provided type of business is invalid")
        val businessId = body.text("businessId") ?: return@answer hmrc.invalid("FORMAT_BUSINESS_ID", "The provided business ID is invalid")
        val business = hmrc.businesses[nino].orEmpty().firstOrNull { it.text("businessId") == businessId } ?: return@answer hmrc.notFound()
        if (business.text("typeOfBusiness") != type) return@answer hmrc.invalid("RULE_TYPE_OF_BUSINESS_INCORRECT", "The type of business does not match the business ID")
        val period = body.obj("accountingPeriod")
        val start = hmrc.date(period?.text("startDate")) ?: return@answer hmrc.invalid("FORMAT_START_DATE", "The provided start date is invalid")
        val end = hmrc.date(period?.text("endDate")) ?: return@answer hmrc.invalid("FORMAT_END_DATE", "The provided end date is invalid")
        if (end < start) return@answer hmrc.invalid("RULE_END_DATE_BEFORE_START_DATE", "The end date must be after the start date")
        val year = hmrc.taxYearStart(end)
        if (hmrc.taxYearStart(start) != year) return@answer hmrc.invalid("RULE_ACCOUNTING_PERIOD_NOT_SUPPORTED", "The accounting period must lie within one tax year")
        val taxYear = "%d-%02d".format(year, (year + 1) % 100)
        val submission = hmrc.cumulativeSubmissions[nino]?.get("$businessId/$taxYear")
            ?: return@answer hmrc.invalid("RULE_NO_ACCOUNTING_PERIOD", "No period figures have been submitted for this accounting period")
        val calculationId = java.util.UUID.randomUUID().toString()
        summaries.of(nino)[calculationId] = Summary(calculationId, businessId, type, taxYear, start.toString(), end.toString(), now(), submission, summarise(type, submission))
        json(200, buildJsonObject { put("calculationId", calculationId) }, correlationId())
    }

    /** The NINO's summaries for the tax year grouped by business (filtered by typeOfBusiness and businessId); 404 when none. */
    private fun listSummaries(call: Call): Reply {
        val held = summaries[call.params.getValue("nino")].orEmpty().values.filter { s ->
            s.taxYear == call.params.getValue("taxYear") && listOf("typeOfBusiness" to s.typeOfBusiness, "businessId" to s.businessId).all { (k, v) -> call.query[k]?.let { it == v } ?: true }
        }.sortedBy { it.requested }
        if (held.isEmpty()) return hmrc.notFound()
        return json(200, buildJsonObject {
            put("businessSources", buildJsonArray {
                held.groupBy { it.businessId }.values.forEach { group ->
                    addJsonObject {
                        put("businessId", group[0].businessId); put("typeOfBusiness", group[0].typeOfBusiness)
                        putJsonObject("accountingPeriod") { put("startDate", group[0].start); put("endDate", group[0].end) }
                        put("taxYear", group[0].taxYear)
                        put("summaries", buildJsonArray {
                            group.forEach { s ->
                                addJsonObject {
                                    put("calculationId", s.calculationId); put("requestedDateTime", s.requested); put("summaryStatus", "valid")
                                    put("adjustedSummary", s.adjusted != null); s.adjustedAt?.let { put("adjustedDateTime", it) }
                                }
                            }
                        })
                    }
                }
            })
        })
    }

    /** The summary of the path's type, tax year and calculationId, or the 404 / 400 reply. */
    private fun summary(call: Call, type: String): Summary {
        val s = summaries[call.params.getValue("nino")]?.get(call.params.getValue("calculationId"))?.takeIf { it.taxYear == call.params.getValue("taxYear") }
            ?: throw HmrcStandIn.BadRequest(hmrc.notFound())
        if (s.typeOfBusiness != type) throw HmrcStandIn.BadRequest(hmrc.invalid("RULE_TYPE_OF_BUSINESS_INCORRECT", "The calculation ID is for another type of business"))
        return s
    }

    /** An adjustable summary: metadata, inputs, the summary calculation and, once adjusted, the adjustments and the adjusted calculation. */
    private fun getSummary(call: Call, type: String) = hmrc.answer {
        val s = summary(call, type)
        val business = hmrc.businesses[call.params.getValue("nino")].orEmpty().firstOrNull { it.text("businessId") == s.businessId }
        json(200, buildJsonObject {
            putJsonObject("metadata") {
                put("calculationId", s.calculationId); put("requestedDateTime", s.requested); s.adjustedAt?.let { put("adjustedDateTime", it) }
                put("nino", call.params.getValue("nino")); put("taxYear", s.taxYear); put("summaryStatus", "valid")
            }
            putJsonObject("inputs") {
                put("typeOfBusiness", s.typeOfBusiness); put("businessId", s.businessId)
                business?.text("tradingName")?.let { put("businessName", it) }
                put("accountingPeriodStartDate", s.start); put("accountingPeriodEndDate", s.end); put("source", "MTD-SA")
                putJsonObject("submissionPeriod") {
                    put("startDate", s.start); put("endDate", s.end)
                    s.submission.text("submittedOn")?.let { put("receivedDateTime", it) }
                }
            }
            put("adjustableSummaryCalculation", s.calculation)
            s.adjustments?.let { put("adjustments", it) }
            s.adjusted?.let { put("adjustedSummaryCalculation", it) }
        })
    }

    /** [base]'s group [group] with the adjustment amounts added, field by field. */
    private fun adjusted(base: JsonObject, group: String, adjustment: Map<String, BigDecimal>): Map<String, BigDecimal> {
        val held = pick(base.obj(group), base.obj(group).orEmpty().keys.associateWith { it })
        return (held.keys + adjustment.keys).associateWith { (held[it] ?: BigDecimal.ZERO) + (adjustment[it] ?: BigDecimal.ZERO) }
    }

    /**
     * Submits the one adjustment of a summary, as HMRC checks it: a summary of the path's type,
     * not adjusted before, and either zeroAdjustments alone or adjustment amounts. The adjusted
     * calculation is the summary's with the amounts added (for foreign property, summed over the
     * properties); 204.
     */
    private fun adjust(call: Call, type: String) = hmrc.answer {
        val s = summary(call, type)
        val body = body(call)
        val adjustments = when (type) {
            "self-employment" -> body
            "uk-property" -> body.obj("ukProperty")
            else -> body.obj("foreignProperty")
        }?.let { given -> JsonObject(given.filterValues { it !is JsonNull }) } ?: return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
        val zero = adjustments.text("zeroAdjustments") == "true"
        if (zero && adjustments.size > 1 || !zero && adjustments.isEmpty())
            return@answer hmrc.invalid("RULE_BOTH_ADJUSTMENTS_SUPPLIED", "Give either zeroAdjustments or adjustment amounts")
        synchronized(s) {
            if (s.adjusted != null) return@answer hmrc.invalid("RULE_ALREADY_ADJUSTED", "This summary has already been adjusted")
            val groups = if (type == "foreign-property") (adjustments["propertyLevelDetail"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject } else listOf(adjustments)
            fun total(group: String) = groups.map { g -> pick(g.obj(group), g.obj(group).orEmpty().keys.associateWith { it }) }
                .fold(emptyMap<String, BigDecimal>()) { acc, m -> (acc.keys + m.keys).associateWith { (acc[it] ?: BigDecimal.ZERO) + (m[it] ?: BigDecimal.ZERO) } }
            s.adjusted = if (zero) s.calculation else calculation(adjusted(s.calculation, "income", total("income")),
                adjusted(s.calculation, "expenses", total("expenses")), adjusted(s.calculation, "additions", total("additions")),
                if (type == "self-employment") emptySet() else notDeducted)
            s.adjustments = adjustments
            s.adjustedAt = now()
        }
        Reply(204, headers = correlationId())
    }

    // ---------------------------------------------------------------- losses and claims

    /** The losses and claims held for the business and tax year; 404 when none. */
    private fun getLossClaims(call: Call) = hmrc.answer {
        business(call)
        lossClaims[call.params.getValue("nino")]?.get(key(call))?.let { json(200, it) } ?: hmrc.notFound()
    }

    /**
     * Stores a business's losses and claims for the tax year as HMRC checks them: valid amounts,
     * none negative, and a preference order of carry-back or carry-sideways only beside both of
     * those claims. Replaces the year's earlier ones; 204.
     */
    private fun putLossClaims(call: Call) = hmrc.answer {
        business(call)
        val body = body(call)
        val negative = listOf(body.obj("losses")) + listOf("carryBack", "carrySideways", "carryForward").map { body.obj("claims")?.obj(it) }
        if (negative.any { g -> g.orEmpty().values.any { ((it as? JsonPrimitive)?.content?.toBigDecimalOrNull() ?: BigDecimal.ZERO).signum() < 0 } })
            return@answer hmrc.invalid("FORMAT_VALUE", "Amounts must not be negative")
        body.obj("claims")?.obj("preferenceOrder")?.text("applyFirst")?.let { first ->
            if (first !in setOf("carry-back", "carry-sideways")) return@answer hmrc.invalid("FORMAT_PREFERENCE_ORDER", "The provided preference order is invalid")
            if (body.obj("claims")?.obj("carryBack") == null || body.obj("claims")?.obj("carrySideways") == null)
                return@answer hmrc.invalid("RULE_PREFERENCE_ORDER_NOT_ALLOWED", "A preference order is only allowed with both carry-back and carry-sideways claims")
        }
        lossClaims.of(call.params.getValue("nino"))[key(call)] = JsonObject(body + ("submittedOn" to JsonPrimitive(now())))
        Reply(204, headers = correlationId())
    }

    /** Deletes the business's losses and claims for the tax year; 204, 404 when none. */
    private fun deleteLossClaims(call: Call) = hmrc.answer {
        business(call)
        lossClaims[call.params.getValue("nino")]?.remove(key(call)) ?: return@answer hmrc.notFound()
        Reply(204, headers = correlationId())
    }
}
