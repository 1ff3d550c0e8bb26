// Stand-in for HMRC's MTD APIs, Income Tax in-year: business details, quarterly period type, test-support businesses, cumulative period submissions, foreign property details.
// Part of HmrcStandIn; state is held in memory.
package standin

import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put

class BusinessStandIn(private val hmrc: HmrcStandIn) {
    /** The quarterly period type chosen per NINO, keyed "businessId/taxYear" ("standard" or "calendar"). */
    private val periodTypes = ConcurrentHashMap<String, MutableMap<String, String>>()

    /** The date each quarterly obligation was first met per NINO, keyed "businessId/periodEndDate". */
    private val metOn = ConcurrentHashMap<String, MutableMap<String, String>>()

    /** Foreign property details per NINO, keyed "businessId/taxYear" (propertyId, propertyName, countryCode, endDate, endReason, submittedOn). */
    private val propertyDetails = ConcurrentHashMap<String, MutableMap<String, MutableList<JsonObject>>>()

    fun register(router: Router) = with(router) {
        route("POST", "/individuals/self-assessment-test-support/business/{nino}") { call -> hmrc.checked(call, "write:self-assessment") { createBusiness(call) } }
        route("GET", "/individuals/business/details/{nino}/{businessId}") { call -> hmrc.checked(call, "read:self-assessment") { businessDetail(call) } }
        route("PUT", "/individuals/business/details/{nino}/{businessId}/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { putPeriodType(call) } }
        mapOf("self-employment" to "self-employment", "property/uk" to "uk-property", "property/foreign" to "foreign-property").forEach { (path, type) ->
            route("PUT", "/individuals/business/$path/{nino}/{businessId}/cumulative/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { putCumulative(call, type) } }
            route("GET", "/individuals/business/$path/{nino}/{businessId}/cumulative/{taxYear}") { call -> hmrc.checked(call, "read:self-assessment") { getCumulative(call, type) } }
        }
        route("GET", "/individuals/business/property/foreign/{nino}/{businessId}/details/{taxYear}") { call -> hmrc.checked(call, "read:self-assessment") { getPropertyDetails(call) } }
        route("POST", "/individuals/business/property/foreign/{nino}/{businessId}/details/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { createPropertyDetails(call) } }
        route("PUT", "/individuals/business/property/foreign/{nino}/details/{propertyId}/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { amendPropertyDetails(call) } }
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete). */
    fun forget(nino: String) {
        periodTypes.remove(nino)
        metOn.remove(nino)
        propertyDetails.remove(nino)
        hmrc.cumulativeSubmissions.remove(nino)
    }

    /** One quarterly obligation: cumulative, from the start of the tax year to the quarter's end. */
    internal class Quarter(val start: LocalDate, val end: LocalDate, val due: LocalDate, val received: String?)

    /**
     * The quarterly obligations of a business in the tax year starting in [year]: standard
     * quarters from 6 April (ending 5 July, 5 October, 5 January, 5 April) or calendar quarters
     * from 1 April (ending on the last day of June, September, December, March) as chosen, each
     * due on the 7th of the second month after the standard quarter, and met once a cumulative
     * submission for the business and year reached its end. None before the business's first
     * accounting period.
     */
    internal fun quarters(nino: String, business: JsonObject, year: Int): List<Quarter> {
        val businessId = business.text("businessId").orEmpty()
        val first = hmrc.date(business.text("firstAccountingPeriodStartDate"))
        if (first != null && hmrc.taxYearStart(first) > year) return emptyList()
        val calendar = periodType(nino, businessId, "%d-%02d".format(year, (year + 1) % 100)) == "calendar"
        val start = if (calendar) LocalDate.of(year, 4, 1) else LocalDate.of(year, 4, 6)
        return (1..4).map { q ->
            val end = if (calendar) start.plusMonths(3L * q).minusDays(1) else LocalDate.of(year, 4, 5).plusMonths(3L * q)
            Quarter(start, end, LocalDate.of(year, 4, 7).plusMonths(3L * q + 1), metOn[nino]?.get("$businessId/$end"))
        }
    }


    /** The business the NINO holds under the id, or null. */
    internal fun business(nino: String, businessId: String) = hmrc.businesses[nino].orEmpty().firstOrNull { it.text("businessId") == businessId }

    /** The quarterly period type that holds for the business in the tax year: the latest choice made up to that year, else standard. */
    internal fun periodType(nino: String, businessId: String, taxYear: String): String {
        val chosen = periodTypes[nino].orEmpty().filterKeys { it.startsWith("$businessId/") && it.substringAfter('/') <= taxYear }
        return chosen.maxByOrNull { it.key }?.value ?: "standard"
    }

    /**
     * Adds a test business as HMRC's test support checks it: a known typeOfBusiness, dates as
     * YYYY-MM-DD, a trading name and an address line and country for self-employment (a
     * postcode for GB, ISO alpha-2 codes), CASH or ACCRUALS, standard or calendar quarters, and
     * one UK and one foreign property business at most.
     * Answers 201 with the generated businessId.
     */
    private fun createBusiness(call: Call) = hmrc.answer {
        val nino = call.params.getValue("nino")
        hmrc.testUser(nino) ?: return@answer hmrc.notFound()
        val body = runCatching { call.json() }.getOrElse { return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted") }
        val type = body.text("typeOfBusiness")
        val missing = buildList {
            if (type == null) add("/typeOfBusiness")
            if (body.text("firstAccountingPeriodStartDate") == null) add("/firstAccountingPeriodStartDate")
            if (body.text("firstAccountingPeriodEndDate") == null) add("/firstAccountingPeriodEndDate")
            if (type == "self-employment") listOf("tradingName", "businessAddressLineOne", "businessAddressCountryCode")
                .filter { body.text(it).isNullOrBlank() }.forEach { add("/$it") }
            if (type == "self-employment" && body.text("businessAddressCountryCode") == "GB" && body.text("businessAddressPostcode").isNullOrBlank()) add("/businessAddressPostcode")
        }
        if (missing.isNotEmpty()) return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted: ${missing.joinToString()}")
        if (type !in setOf("self-employment", "uk-property", "foreign-property")) return@answer hmrc.invalid("FORMAT_TYPE_OF_BUSINESS", "The provided type of business is invalid")
        listOf("firstAccountingPeriodStartDate", "firstAccountingPeriodEndDate", "commencementDate", "cessationDate").forEach { key ->
            body.text(key)?.let { if (hmrc.date(it) == null) return@answer hmrc.invalid("FORMAT_DATE", "The field $key must be a date in the format YYYY-MM-DD") }
        }
        body.text("businessAddressCountryCode")?.let { if (!Regex("^[A-Z]{2}$").matches(it)) return@answer hmrc.invalid("FORMAT_COUNTRY_CODE", "The country code must be an ISO 3166 alpha-2 code") }
        body.text("accountingType")?.let { if (it !in setOf("CASH", "ACCRUALS")) return@answer hmrc.invalid("FORMAT_ACCOUNTING_TYPE", "The provided accounting type is invalid") }
        (body["quarterlyTypeChoice"] as? JsonObject)?.text("quarterlyPeriodType")?.let {
            if (it !in setOf("standard", "calendar")) return@answer hmrc.invalid("FORMAT_QUARTERLY_PERIOD_TYPE", "The provided quarterly period type is invalid")
        }
        val held = hmrc.businesses.computeIfAbsent(nino) { java.util.Collections.synchronizedList(mutableListOf()) }
        if (type != "self-employment" && held.any { it.text("typeOfBusiness") == type })
            return@answer hmrc.invalid("RULE_PROPERTY_BUSINESS_ADDED", "A property business of this type has already been added")
        val businessId = "X" + "ABCDEFGHJKLMNPRSTUVWXYZ"[hmrc.digits(2).toInt() % 23] + "IS" + hmrc.digits(11)
        val start = hmrc.date(body.text("firstAccountingPeriodStartDate"))!!
        held += JsonObject(buildMap {
            put("businessId", JsonPrimitive(businessId))
            putAll(body - "quarterlyTypeChoice")
            put("yearOfMigration", JsonPrimitive((hmrc.taxYearStart(start) + 1).toString()))
            put("accountingPeriods", buildJsonArray { addJsonObject { put("start", body.text("firstAccountingPeriodStartDate")); put("end", body.text("firstAccountingPeriodEndDate")) } })
        })
        (body["quarterlyTypeChoice"] as? JsonObject)?.let { choice ->
            val year = choice.text("taxYearOfChoice") ?: taxYear(start)
            choice.text("quarterlyPeriodType")?.let { periodTypes.computeIfAbsent(nino) { ConcurrentHashMap() }["$businessId/$year"] = it }
        }
        json(201, buildJsonObject { put("businessId", businessId) }, correlationId())
    }

    private fun taxYear(date: LocalDate) = hmrc.taxYearStart(date).let { "%d-%02d".format(it, (it + 1) % 100) }

    /** The business detail built from the held business, with its latest quarterly choice; 404 for an unknown id. */
    private fun businessDetail(call: Call): Reply {
        val nino = call.params.getValue("nino")
        val businessId = call.params.getValue("businessId")
        val business = business(nino, businessId) ?: return hmrc.notFound()
        val chosen = periodTypes[nino].orEmpty().filterKeys { it.startsWith("$businessId/") }.maxByOrNull { it.key }
        return json(200, JsonObject(business - "quarterlyTypeChoice" + (chosen?.let {
            mapOf("quarterlyTypeChoice" to buildJsonObject { put("quarterlyPeriodType", it.value); put("taxYearOfChoice", it.key.substringAfter('/')) })
        } ?: emptyMap())))
    }

    /** Sets the quarterly period type of a business for a tax year ("standard" or "calendar") until its first quarterly update; 204. */
    private fun putPeriodType(call: Call): Reply {
        val nino = call.params.getValue("nino")
        val businessId = call.params.getValue("businessId")
        val type = runCatching { call.json().text("quarterlyPeriodType") }.getOrNull()
            ?: return hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
        if (type !in setOf("standard", "calendar")) return hmrc.invalid("FORMAT_QUARTERLY_PERIOD_TYPE", "The provided quarterly period type is invalid")
        business(nino, businessId) ?: return hmrc.notFound()
        if (hmrc.cumulativeSubmissions[nino]?.containsKey("$businessId/${call.params.getValue("taxYear")}") == true)
            return hmrc.invalid("RULE_QUARTERLY_PERIOD_UPDATING", "The quarterly period type cannot be changed once a quarterly update has been made for the tax year")
        periodTypes.computeIfAbsent(nino) { ConcurrentHashMap() }["$businessId/${call.params.getValue("taxYear")}"] = type
        return Reply(204, headers = correlationId())
    }

    /** The held business of the type under the path's id, or null. */
    private fun business(call: Call, type: String) =
        business(call.params.getValue("nino"), call.params.getValue("businessId"))?.takeIf { it.text("typeOfBusiness") == type }

    /** The first tax year each area serves: cumulative updates from 2025-26, foreign property details from 2026-27. */
    private fun supported(taxYear: String, from: Int): Reply? =
        if (taxYear.take(4).toInt() < from) hmrc.invalid("RULE_TAX_YEAR_NOT_SUPPORTED", "The tax year specified does not lie within the supported range") else null


    /**
     * Stores a cumulative period submission (self-employment, UK or foreign property) as HMRC
     * checks it: a business of that type, period dates as YYYY-MM-DD within the path's tax year
     * with the end not before the start, valid amounts, not both consolidated and itemised
     * expenses, and for foreign property only properties held for the business. The submission
     * replaces the year's earlier one and meets every obligation whose period it reaches; 204.
     */
    private fun putCumulative(call: Call, type: String) = hmrc.answer {
        val nino = call.params.getValue("nino")
        val taxYear = call.params.getValue("taxYear")
        supported(taxYear, 2025)?.let { return@answer it }
        val business = business(call, type) ?: return@answer hmrc.notFound()
        val body = runCatching { call.json() }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
        val dates = (body["periodDates"] as? JsonObject) ?: body
        val startText = dates.text("periodStartDate") ?: dates.text("fromDate")
        val endText = dates.text("periodEndDate") ?: dates.text("toDate")
        if (startText == null || endText == null) return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "The period dates are missing")
        val start = hmrc.date(startText) ?: return@answer hmrc.invalid("FORMAT_START_DATE", "The provided start date is invalid")
        val end = hmrc.date(endText) ?: return@answer hmrc.invalid("FORMAT_END_DATE", "The provided end date is invalid")
        if (end < start) return@answer hmrc.invalid("RULE_END_DATE_BEFORE_START_DATE", "The end date must be after the start date")
        val year = taxYear.take(4).toInt()
        if (start < LocalDate.of(year, 4, 1) || end > LocalDate.of(year + 1, 4, 5))
            return@answer hmrc.invalid("RULE_MISALIGNED_PERIOD", "The period dates do not lie within the tax year $taxYear")
        hmrc.badAmount(body)?.let { return@answer hmrc.invalid("FORMAT_VALUE", "The value at $it must be between -99999999999.99 and 99999999999.99 with at most 2 decimals") }
        val expenseGroups = listOfNotNull(body["periodExpenses"] as? JsonObject, (body["ukProperty"] as? JsonObject)?.get("expenses") as? JsonObject) +
            (body["foreignProperty"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.get("expenses") as? JsonObject }
        if (expenseGroups.any { it.containsKey("consolidatedExpenses") && it.filterValues { v -> v !is JsonNull }.keys.any { k -> k != "consolidatedExpenses" && k != "residentialFinancialCost" && k != "residentialFinancialCostsCarriedForward" } } ||
            (body["periodExpenses"] as? JsonObject)?.containsKey("consolidatedExpenses") == true && body.containsKey("periodDisallowableExpenses"))
            return@answer hmrc.invalid("RULE_BOTH_EXPENSES_SUPPLIED", "Both consolidated expenses and itemised expenses are present")
        if (type == "foreign-property") {
            val held = propertyDetails[nino]?.get("${business.text("businessId")}/$taxYear").orEmpty().mapNotNull { it.text("propertyId") }
            val items = (body["foreignProperty"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { it as? JsonObject ?: JsonObject(emptyMap()) }
            if (items.isEmpty()) return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "No foreign property was submitted")
            items.firstOrNull { it.text("propertyId") !in held }?.let {
                return@answer hmrc.invalid("RULE_PROPERTY_ID_NOT_FOUND", "Property ${it.text("propertyId")} is not held for this business in $taxYear")
            }
        }
        val today = LocalDate.now().toString()
        hmrc.cumulativeSubmissions.computeIfAbsent(nino) { ConcurrentHashMap() }["${business.text("businessId")}/$taxYear"] =
            JsonObject(mapOf("submittedOn" to JsonPrimitive(java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString())) + body)
        quarters(nino, business, year).filter { it.end <= end }.forEach {
            metOn.computeIfAbsent(nino) { ConcurrentHashMap() }.putIfAbsent("${business.text("businessId")}/${it.end}", today)
        }
        Reply(204, headers = correlationId())
    }

    /** The cumulative submission held for the business and tax year; 404 when none. */
    private fun getCumulative(call: Call, type: String): Reply {
        val business = business(call, type) ?: return hmrc.notFound()
        return hmrc.cumulativeSubmissions[call.params.getValue("nino")]?.get("${business.text("businessId")}/${call.params.getValue("taxYear")}")
            ?.let { json(200, it) } ?: hmrc.notFound()
    }

    /** The foreign property details held for the business and tax year (one with ?propertyId=); 404 when none. */
    private fun getPropertyDetails(call: Call): Reply {
        val taxYear = call.params.getValue("taxYear")
        supported(taxYear, 2026)?.let { return it }
        val business = business(call, "foreign-property") ?: return hmrc.notFound()
        val held = propertyDetails[call.params.getValue("nino")]?.get("${business.text("businessId")}/$taxYear").orEmpty()
            .filter { property -> call.query["propertyId"]?.let { it == property.text("propertyId") } ?: true }
        if (held.isEmpty()) return hmrc.notFound()
        return json(200, buildJsonObject { put("foreignPropertyDetails", kotlinx.serialization.json.JsonArray(held.toList())) })
    }

    private val endReasons = setOf("no-longer-renting-property-out", "disposal")

    /**
     * The property details as HMRC checks them: a name of 1 to 105 characters, an ISO 3166
     * alpha-3 country code, an end date and reason only together, a known reason, an end date
     * within the tax year; the name unique per country among the business's properties.
     */
    private fun checkedDetails(body: JsonObject, taxYear: String, others: List<JsonObject>): JsonObject {
        fun bad(code: String, message: String): Nothing = throw HmrcStandIn.BadRequest(hmrc.invalid(code, message))
        val name = body.text("propertyName") ?: bad("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "propertyName is missing")
        val country = body.text("countryCode") ?: bad("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "countryCode is missing")
        if (name.isBlank() || name.length > 105) bad("FORMAT_PROPERTY_NAME", "The provided property name is invalid")
        if (!Regex("^[A-Z]{3}$").matches(country) || java.util.Locale.getISOCountries(java.util.Locale.IsoCountryCode.PART1_ALPHA3).none { it == country })
            bad("FORMAT_COUNTRY_CODE", "The format of the country code is invalid")
        val endDate = body.text("endDate")
        val endReason = body.text("endReason")
        if ((endDate == null) != (endReason == null)) bad("RULE_MISSING_END_DETAILS", "An end date and an end reason must be given together")
        endReason?.let { if (it !in endReasons) bad("FORMAT_END_REASON", "The provided end reason is invalid") }
        endDate?.let {
            val date = hmrc.date(it) ?: bad("FORMAT_END_DATE", "The provided end date is invalid")
            val year = taxYear.take(4).toInt()
            if (date < LocalDate.of(year, 4, 6) || date > LocalDate.of(year + 1, 4, 5)) bad("RULE_END_DATE_NOT_IN_TAX_YEAR", "The end date must lie within the tax year $taxYear")
        }
        if (others.any { it.text("propertyName").equals(name, ignoreCase = true) && it.text("countryCode") == country })
            bad("RULE_PROPERTY_NAME_NOT_UNIQUE", "A property with this name is already held in this country")
        return JsonObject(buildMap {
            put("propertyName", JsonPrimitive(name)); put("countryCode", JsonPrimitive(country))
            endDate?.let { put("endDate", JsonPrimitive(it)) }; endReason?.let { put("endReason", JsonPrimitive(it)) }
        })
    }

    /** Adds a foreign property to the business for the tax year with a generated propertyId; 201 {"propertyId"}. */
    private fun createPropertyDetails(call: Call) = hmrc.answer {
        val taxYear = call.params.getValue("taxYear")
        supported(taxYear, 2026)?.let { return@answer it }
        val business = business(call, "foreign-property") ?: return@answer hmrc.notFound()
        val body = runCatching { call.json() }.getOrElse { return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted") }
        val held = propertyDetails.computeIfAbsent(call.params.getValue("nino")) { ConcurrentHashMap() }
            .computeIfAbsent("${business.text("businessId")}/$taxYear") { java.util.Collections.synchronizedList(mutableListOf()) }
        val details = checkedDetails(body, taxYear, held)
        val propertyId = java.util.UUID.randomUUID().toString()
        held += JsonObject(mapOf("submittedOn" to JsonPrimitive(java.time.Instant.now().toString()), "propertyId" to JsonPrimitive(propertyId)) + details)
        json(201, buildJsonObject { put("propertyId", propertyId) }, correlationId())
    }

    /** Amends a held foreign property's details for the tax year; 204, 404 for an unknown property. */
    private fun amendPropertyDetails(call: Call) = hmrc.answer {
        val taxYear = call.params.getValue("taxYear")
        supported(taxYear, 2026)?.let { return@answer it }
        val propertyId = call.params.getValue("propertyId")
        val held = propertyDetails[call.params.getValue("nino")].orEmpty().filterKeys { it.endsWith("/$taxYear") }.values
            .firstOrNull { list -> list.any { it.text("propertyId") == propertyId } } ?: return@answer hmrc.notFound()
        val body = runCatching { call.json() }.getOrElse { return@answer hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted") }
        val details = checkedDetails(body, taxYear, held.filter { it.text("propertyId") != propertyId })
        synchronized(held) {
            val index = held.indexOfFirst { it.text("propertyId") == propertyId }
            held[index] = JsonObject(mapOf("submittedOn" to JsonPrimitive(java.time.Instant.now().toString()), "propertyId" to JsonPrimitive(propertyId)) + details)
        }
        Reply(204, headers = correlationId())
    }
}
