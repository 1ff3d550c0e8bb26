// Stand-in for HMRC's MTD APIs (sandbox): OAuth 2.0 (authorisation redirects at once with a
// code; tokens for authorization_code, refresh_token and client_credentials), protected
// endpoints that answer 401 without a valid bearer token and 400 for a malformed NINO, tax year
// or VRN, test users and agents with generated ids, and what an account's load reads: businesses,
// obligations, calculations, adjustments and VAT (returns filed, payments recorded through the
// stand-in's own route, and the liabilities and penalties that follow from the returns), per NINO
// or VRN. Everything is held in memory.
package standin

import java.security.SecureRandom
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class HmrcStandIn {
    private class Grant(val scopes: Set<String>, val expiresAt: Long, val appOnly: Boolean)
    private class PendingCode(val scopes: Set<String>, val redirectUri: String)

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, PendingCode>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Set<String>>()

    /** The client secret the app must present; the user API hands it out (encrypted) in `config`. */
    val clientSecret: String = newId(16)

    /** Lifetime of an access token in seconds (HMRC: 4 hours). */
    var accessTokenSeconds = 14400L

    /** Test individuals by NINO (by user id when they have none, NINO ""), and test agents by ARN, as created. */
    val testUsers = ConcurrentHashMap<String, TestIndividual>()
    val testAgents = ConcurrentHashMap<String, String>()

    data class TestIndividual(val userId: String, val nino: String, val vrn: String?, val services: List<String>, val created: String, val postcode: String = "")

    /** ITSA status details stored per NINO and tax year (amended through test support). */
    val itsaStatuses = ConcurrentHashMap<String, MutableMap<String, List<JsonObject>>>()

    /** Businesses held per NINO, as business details (typeOfBusiness, businessId, tradingName, …). */
    val businesses = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** Tax calculations per NINO and tax year, as the list shows them (calculationId, calculationType, …). */
    val calculations = ConcurrentHashMap<String, MutableMap<String, MutableList<JsonObject>>>()

    /** Tax liability adjustments per NINO and tax year. */
    val taxLiabilityAdjustments = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** VAT returns per VRN and period key (with the date they were received under "received"). */
    val vatReturns = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** VAT payments per VRN (amount, received date), made outside the app and recorded through the stand-in's own route. */
    val vatPayments = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** Cumulative period submissions (SE, UK and foreign property) per NINO, keyed "businessId/taxYear". */
    val cumulativeSubmissions = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** The areas beyond an account's load, each in its own file. */
    val business = BusinessStandIn(this)
    val endOfYear = EndOfYearStandIn(this)
    val individual = IndividualStandIn(this)
    val agents = AgentStandIn(this)
    val testSupport = TestSupportStandIn(this)

    val router = Router().apply {
        route("GET", "/oauth/authorize") { authorize(it) }
        route("POST", "/oauth/token") { token(it) }
        route("POST", "/create-test-user/individuals") { call -> protected(call) { createIndividual(call) } }
        route("POST", "/create-test-user/agents") { call -> protected(call) { createAgent(call) } }
        route("GET", "/individuals/person/itsa-status/{nino}/{taxYear}") { call -> checked(call, "read:self-assessment") { itsaStatus(call) } }
        route("GET", "/individuals/business/details/{nino}/list") { call -> checked(call, "read:self-assessment") { businessList(call) } }
        route("GET", "/obligations/details/{nino}/income-and-expenditure") { call -> checked(call, "read:self-assessment") { ieObligations(call) } }
        route("GET", "/obligations/details/{nino}/crystallisation") { call -> checked(call, "read:self-assessment") { finalObligations(call) } }
        route("GET", "/individuals/calculations/{nino}/self-assessment/{taxYear}") { call -> checked(call, "read:self-assessment") { calculationList(call) } }
        route("GET", "/individuals/tax-liability/adjustments/{nino}/{taxYear}") { call -> checked(call, "read:self-assessment") { adjustments(call) } }
        route("GET", "/organisations/vat/{vrn}/information") { call -> checked(call, "read:vat") { vatInformation(call) } }
        route("GET", "/organisations/vat/{vrn}/obligations") { call -> checked(call, "read:vat") { vatObligations(call) } }
        route("POST", "/organisations/vat/{vrn}/returns") { call -> checked(call, "write:vat") { postVatReturn(call) } }
        route("GET", "/organisations/vat/{vrn}/returns/{periodKey}") { call -> checked(call, "read:vat") { vatReturn(call) } }
        route("GET", "/organisations/vat/{vrn}/payments") { call -> checked(call, "read:vat") { paymentsReceived(call) } }
        route("POST", "/stand-in/vat/{vrn}/payments") { recordVatPayment(it) }
        route("GET", "/organisations/vat/{vrn}/liabilities") { call -> checked(call, "read:vat") { vatLiabilities(call) } }
        route("GET", "/organisations/vat/{vrn}/penalties") { call -> checked(call, "read:vat") { vatPenalties(call) } }
        route("GET", "/organisations/vat/{vrn}/financial-details/{penaltyChargeReference}") { call -> checked(call, "read:vat") { vatFinancialDetails(call) } }
        business.register(this); endOfYear.register(this); individual.register(this); agents.register(this); testSupport.register(this)
    }

    internal fun newId(bytes: Int = 20) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    internal fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }

    private fun authorize(call: Call): Reply {
        val redirectUri = call.query["redirect_uri"] ?: return error(400, "invalid_request", "redirect_uri missing")
        if (call.query["response_type"] != "code") return error(400, "unsupported_response_type", "response_type must be code")
        if (call.query["client_id"].isNullOrBlank()) return error(400, "invalid_request", "client_id missing")
        val code = newId()
        codes[code] = PendingCode(call.query["scope"].orEmpty().split(" ").filter { it.isNotBlank() }.toSet(), redirectUri)
        return codeRedirect(call, redirectUri, code)
    }

    private fun token(call: Call): Reply {
        val form = call.form()
        if (form["client_secret"] != clientSecret) return error(401, "invalid_client", "Unknown client or secret")
        return when (form["grant_type"]) {
            "authorization_code" -> {
                val pending = codes.remove(form["code"].orEmpty()) ?: return error(400, "invalid_grant", "Unknown or used code")
                if (pending.redirectUri != form["redirect_uri"]) return error(400, "invalid_grant", "redirect_uri differs")
                tokens(pending.scopes, withRefresh = true)
            }
            "refresh_token" -> {
                val scopes = refreshTokens.remove(form["refresh_token"].orEmpty()) ?: return error(400, "invalid_grant", "Unknown refresh token")
                tokens(scopes, withRefresh = true)
            }
            "client_credentials" -> tokens(emptySet(), withRefresh = false)
            else -> error(400, "unsupported_grant_type", "grant_type ${form["grant_type"]}")
        }
    }

    private fun tokens(scopes: Set<String>, withRefresh: Boolean): Reply {
        val access = newId()
        accessTokens[access] = Grant(scopes, System.currentTimeMillis() / 1000 + accessTokenSeconds, appOnly = !withRefresh)
        val refresh = if (withRefresh) newId().also { refreshTokens[it] = scopes } else null
        return json(200, buildJsonObject {
            put("access_token", access)
            refresh?.let { put("refresh_token", it) }
            put("expires_in", accessTokenSeconds)
            put("scope", scopes.joinToString(" "))
            put("token_type", "bearer")
        })
    }

    /** Answers 401 without a valid, unexpired bearer token and 403 without [scope] (user tokens only). */
    fun protected(call: Call, scope: String? = null, handler: () -> Reply): Reply {
        val header = call.header("Authorization") ?: return error(401, "MISSING_CREDENTIALS", "Authentication information is not provided")
        val grant = accessTokens[header.removePrefix("Bearer ").trim()]
            ?: return error(401, "INVALID_CREDENTIALS", "Invalid Authentication information provided")
        if (grant.expiresAt < System.currentTimeMillis() / 1000) return error(401, "INVALID_CREDENTIALS", "Access token expired")
        if (scope != null && (grant.appOnly || scope !in grant.scopes)) return error(403, "INVALID_SCOPE", "Token lacks scope $scope")
        return handler()
    }

    /** [protected], then HMRC's checks of the NINO, tax year and VRN in the path (400 with HMRC's code). */
    internal fun checked(call: Call, scope: String, handler: () -> Reply): Reply = protected(call, scope) {
        val nino = call.params["nino"]
        val taxYear = call.params["taxYear"]?.let { Regex("""^(\d{4})-(\d{2})$""").matchEntire(it) }
        when {
            nino != null && !ninoFormat.matches(nino) -> error(400, "FORMAT_NINO", "The provided NINO is invalid")
            call.params.containsKey("taxYear") && taxYear == null -> error(400, "FORMAT_TAX_YEAR", "The provided tax year is invalid")
            taxYear != null && (taxYear.groupValues[1].toInt() + 1) % 100 != taxYear.groupValues[2].toInt() ->
                error(400, "RULE_TAX_YEAR_RANGE_INVALID", "Tax year range invalid. A tax year range of one year is required")
            call.params["vrn"]?.matches(Regex("^\\d{9}$")) == false -> error(400, "VRN_INVALID", "The provided VRN is invalid")
            else -> handler()
        }
    }

    internal val ninoFormat = Regex("^((?!(BG|GB|KN|NK|NT|TN|ZZ)|(D|F|I|Q|U|V)[A-Z]|[A-Z](D|F|I|O|Q|U|V))[A-Z]{2})[0-9]{6}[A-D]?$")

    private fun newNino(): String {
        val first = "ABCEGHJKLMNPRSTWXYZ"
        val second = "ABCEGHJKLMNPRSTWXYZ"
        while (true) {
            val prefix = "${first[random.nextInt(first.length)]}${second[random.nextInt(second.length)]}"
            if (prefix in setOf("BG", "GB", "NK", "KN", "TN", "NT", "ZZ")) continue
            val nino = prefix + digits(6) + "ABCD"[random.nextInt(4)]
            if (!testUsers.containsKey(nino)) return nino
        }
    }

    /** A VRN whose last two digits are the mod-97 check value of the first seven. */
    private fun newVrn(): String {
        val first = digits(7)
        var remainder = first.mapIndexed { i, c -> c.digitToInt() * (8 - i) }.sum()
        while (remainder > 0) remainder -= 97
        return first + "%02d".format(-remainder)
    }

    private fun createIndividual(call: Call): Reply {
        val services = call.json()["serviceNames"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        val known = setOf("national-insurance", "self-assessment", "mtd-income-tax", "customs-services", "goods-vehicle-movements", "mtd-vat", "common-transit-convention-traders", "common-transit-convention-traders-legacy")
        services.firstOrNull { it !in known }?.let { return error(400, "SERVICE_NAMES_INVALID", "Unknown service name $it") }
        val userId = digits(12)
        val nino = if (services.isEmpty() || "mtd-income-tax" in services || "national-insurance" in services) newNino() else null
        val vrn = if ("mtd-vat" in services) newVrn() else null
        val postcode = "TF${1 + random.nextInt(9)} ${1 + random.nextInt(9)}ER"
        testUsers[nino ?: userId] = TestIndividual(userId, nino ?: "", vrn, services, java.time.Instant.now().toString(), postcode)
        val first = listOf("Ida", "Tom", "Mia", "Sam")[random.nextInt(4)]
        val last = listOf("Walker", "Hughes", "Patel", "Reid")[random.nextInt(4)]
        return json(201, buildJsonObject {
            put("userId", userId)
            put("password", newId(6))
            put("userFullName", "$first $last")
            put("emailAddress", "${first.lowercase()}.${last.lowercase()}@example.com")
            putJsonObject("individualDetails") {
                put("firstName", first); put("lastName", last); put("dateOfBirth", "1980-0${1 + random.nextInt(9)}-1${random.nextInt(10)}")
                putJsonObject("address") { put("line1", "${1 + random.nextInt(99)} High Street"); put("line2", "Telford"); put("postcode", postcode) }
            }
            nino?.let { put("nino", it); put("mtdItId", "XAIT" + digits(11)) }
            vrn?.let { put("vrn", it); put("vatRegistrationDate", "2020-01-01") }
            put("groupIdentifier", digits(12))
        })
    }

    private fun createAgent(call: Call): Reply {
        val services = call.json()["serviceNames"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        if (services.any { it != "agent-services" }) return error(400, "SERVICE_NAMES_INVALID", "Agents take only agent-services")
        val userId = digits(12)
        val arn = "${"ABCDEFGHIJKLMNOPQRSTUVWXYZ"[random.nextInt(26)]}ARN${digits(7)}"
        testAgents[arn] = userId
        return json(201, buildJsonObject {
            put("userId", userId)
            put("password", newId(6))
            put("userFullName", "Agent ${digits(3)}")
            put("emailAddress", "agent.$userId@example.com")
            put("agentServicesAccountNumber", arn)
            put("groupIdentifier", digits(12))
        })
    }

    internal fun testUser(nino: String): TestIndividual? = testUsers[nino.uppercase()]

    /**
     * A test user's ITSA status for the tax year (and later years with futureYears=true): the
     * stored status, else "MTD Voluntary" for a user signed up to mtd-income-tax, else "No Status".
     */
    private fun itsaStatus(call: Call): Reply {
        val user = testUser(call.params.getValue("nino")) ?: return error(404, "MATCHING_RESOURCE_NOT_FOUND", "No ITSA status for this NINO")
        val first = call.params.getValue("taxYear")
        val startYear = first.take(4).toIntOrNull() ?: return error(400, "FORMAT_TAX_YEAR", "The provided tax year is invalid")
        val lastYear = if (call.query["futureYears"] == "true") maxOf(startYear, java.time.LocalDate.now().year) else startYear
        val stored = itsaStatuses[user.nino].orEmpty()
        return json(200, buildJsonObject {
            put("itsaStatuses", buildJsonArray {
                for (year in startYear..lastYear) {
                    val taxYear = "%d-%02d".format(year, (year + 1) % 100)
                    addJsonObject {
                        put("taxYear", taxYear)
                        put("itsaStatusDetails", stored[taxYear]?.let { JsonArray(it) } ?: buildJsonArray {
                            addJsonObject {
                                put("submittedOn", user.created)
                                put("status", if ("mtd-income-tax" in user.services) "MTD Voluntary" else "No Status")
                                put("statusReason", "Sign up - return available")
                            }
                        })
                    }
                }
            })
        })
    }

    /** The VAT customer information of a test user's VRN. */
    private fun vatInformation(call: Call): Reply {
        val vrn = call.params.getValue("vrn")
        testUsers.values.firstOrNull { it.vrn == vrn } ?: return error(404, "NOT_FOUND", "The remote endpoint has indicated that no data can be found")
        return json(200, buildJsonObject {
            putJsonObject("customerDetails") { put("effectiveRegistrationDate", "2020-01-01") }
        })
    }

    internal fun notFound() = error(404, "MATCHING_RESOURCE_NOT_FOUND", "Matching resource not found")
    internal fun date(text: String?): LocalDate? = text?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    internal fun taxYearStart(date: LocalDate) = if (date < LocalDate.of(date.year, 4, 6)) date.year - 1 else date.year

    /** A from/to date range as HMRC checks it (both dates, from not after to, at most 366 days), or the 400 reply. */
    internal fun dateRange(from: String?, to: String?, fromCode: String, toCode: String, rangeCode: String): Pair<LocalDate, LocalDate> {
        val start = date(from) ?: throw BadRequest(error(400, fromCode, "The provided from date is invalid"))
        val end = date(to) ?: throw BadRequest(error(400, toCode, "The provided to date is invalid"))
        if (end < start || ChronoUnit.DAYS.between(start, end) > 366) throw BadRequest(error(400, rangeCode, "The date range is invalid"))
        return start to end
    }
    internal class BadRequest(val reply: Reply) : Exception()
    internal fun answer(block: () -> Reply): Reply = try { block() } catch (e: BadRequest) { e.reply }

    /** The businesses HMRC holds for the NINO (none for a new test user). */
    private fun businessList(call: Call): Reply {
        val nino = call.params.getValue("nino")
        testUser(nino) ?: return notFound()
        return json(200, buildJsonObject {
            put("listOfBusinesses", buildJsonArray {
                businesses[nino].orEmpty().forEach { business ->
                    addJsonObject {
                        listOf("typeOfBusiness", "businessId", "tradingName").forEach { key -> business[key]?.let { put(key, it) } }
                        put("links", buildJsonArray {
                            addJsonObject { put("href", "/individuals/business/details/$nino/${business["businessId"]?.jsonPrimitive?.content}"); put("method", "GET"); put("rel", "retrieve-business-details") }
                        })
                    }
                }
            })
        })
    }

    /**
     * The quarterly income and expenditure obligations of the NINO's businesses in the date range
     * (the current tax year without one), cumulative from the start of each tax year in the
     * business's quarterly period type, fulfilled once a cumulative submission reached their end
     * (status=open or fulfilled asks for those alone).
     */
    private fun ieObligations(call: Call) = answer {
        val nino = call.params.getValue("nino")
        val (from, to) = if (call.query["fromDate"] == null && call.query["toDate"] == null) {
            val start = LocalDate.of(taxYearStart(LocalDate.now()), 4, 6)
            start to start.plusYears(1).minusDays(1)
        } else dateRange(call.query["fromDate"], call.query["toDate"], "FORMAT_FROM_DATE", "FORMAT_TO_DATE", "RULE_DATE_RANGE_INVALID")
        val held = businesses[nino].orEmpty().filter { business ->
            listOf("typeOfBusiness", "businessId").all { key -> call.query[key]?.let { it == business[key]?.jsonPrimitive?.content } ?: true }
        }
        json(200, buildJsonObject {
            put("obligations", buildJsonArray {
                held.forEach { business ->
                    addJsonObject {
                        put("typeOfBusiness", business["typeOfBusiness"]?.jsonPrimitive?.content.orEmpty())
                        put("businessId", business["businessId"]?.jsonPrimitive?.content.orEmpty())
                        put("obligationDetails", buildJsonArray {
                            for (year in taxYearStart(from)..taxYearStart(to)) for (q in this@HmrcStandIn.business.quarters(nino, business, year)) {
                                if (q.end < from || q.start > to || call.query["status"]?.let { it != (if (q.received == null) "open" else "fulfilled") } == true) continue
                                addJsonObject {
                                    put("periodStartDate", q.start.toString()); put("periodEndDate", q.end.toString())
                                    put("dueDate", q.due.toString()); put("status", if (q.received == null) "open" else "fulfilled")
                                    q.received?.let { put("receivedDate", it) }
                                }
                            }
                        })
                    }
                }
            })
        })
    }

    /**
     * The final declaration obligation of the tax year asked (the last and the current one without)
     * once the NINO has a business: fulfilled once the final declaration has been received.
     */
    private fun finalObligations(call: Call): Reply {
        val nino = call.params.getValue("nino")
        val year = call.query["taxYear"]?.let { Regex("""^(\d{4})-\d{2}$""").matchEntire(it)?.groupValues?.get(1)?.toInt() ?: return error(400, "FORMAT_TAX_YEAR", "The provided tax year is invalid") }
        val years = year?.let { it..it } ?: taxYearStart(LocalDate.now()).let { it - 1..it }
        if (businesses[nino].isNullOrEmpty()) return notFound()
        return json(200, buildJsonObject {
            put("obligations", buildJsonArray {
                for (start in years) addJsonObject {
                    put("periodStartDate", "$start-04-06"); put("periodEndDate", "${start + 1}-04-05")
                    put("dueDate", "${start + 2}-01-31")
                    val received = individual.declaredOn(nino, "%d-%02d".format(start, (start + 1) % 100))
                    put("status", if (received != null) "fulfilled" else "open"); received?.let { put("receivedDate", it) }
                }
            })
        })
    }

    /** The tax calculations held for the NINO and tax year. */
    private fun calculationList(call: Call) = json(200, buildJsonObject {
        put("calculations", JsonArray(calculations[call.params.getValue("nino")]?.get(call.params.getValue("taxYear")).orEmpty()))
    })

    /** The tax liability adjustments held for the NINO and tax year; 404 when there are none. */
    private fun adjustments(call: Call): Reply =
        taxLiabilityAdjustments[call.params.getValue("nino")]?.get(call.params.getValue("taxYear"))?.let { json(200, it) } ?: notFound()

    private fun vatNotFound() = error(404, "NOT_FOUND", "The remote endpoint has indicated that no data can be found")

    /**
     * A test user's VAT obligations: the calendar quarters ending in the date range, each fulfilled
     * once a return is held for its period key, else open; status=O asks for the open ones only.
     */
    private fun vatObligations(call: Call) = answer {
        val vrn = call.params.getValue("vrn")
        val status = call.query["status"]
        if (status != null && status != "O" && status != "F") return@answer error(400, "INVALID_STATUS", "Invalid status")
        val (from, to) = if (status == "O" && call.query["from"] == null && call.query["to"] == null) LocalDate.now().minusYears(1) to LocalDate.now()
            else dateRange(call.query["from"], call.query["to"], "INVALID_DATE_FROM", "INVALID_DATE_TO", "INVALID_DATE_RANGE")
        testUsers.values.firstOrNull { it.vrn == vrn } ?: return@answer vatNotFound()
        val returns = vatReturns[vrn].orEmpty()
        val obligations = generateSequence(LocalDate.of(from.year, 1, 1)) { it.plusMonths(3) }
            .map { it to it.plusMonths(3).minusDays(1) }
            .dropWhile { it.second < from }.takeWhile { it.second <= to }
            .map { (start, end) -> Triple(start, end, "%02dA%d".format(end.year % 100, (end.monthValue + 2) / 3)) }
            .filter { (_, _, key) -> status == null || (status == "F") == returns.containsKey(key) }
            .toList()
        if (obligations.isEmpty()) return@answer vatNotFound()
        json(200, buildJsonObject {
            put("obligations", buildJsonArray {
                obligations.forEach { (start, end, key) ->
                    addJsonObject {
                        put("start", start.toString()); put("end", end.toString())
                        put("due", end.plusMonths(2).withDayOfMonth(7).toString())
                        val filed = returns[key]
                        put("status", if (filed != null) "F" else "O"); filed?.get("received")?.let { received -> put("received", received) }
                        put("periodKey", key)
                    }
                }
            })
        })
    }

    /** The VAT return held for the period key; 404 when none was submitted. */
    private fun vatReturn(call: Call): Reply =
        vatReturns[call.params.getValue("vrn")]?.get(call.params.getValue("periodKey"))?.let { json(200, JsonObject(it - "received")) } ?: vatNotFound()

    /** The payments recorded for the VRN that were received in the range asked; 404 when none. */
    private fun paymentsReceived(call: Call) = answer {
        val (from, to) = dateRange(call.query["from"], call.query["to"], "INVALID_DATE_FROM", "INVALID_DATE_TO", "INVALID_DATE_RANGE")
        val paid = vatPayments[call.params.getValue("vrn")].orEmpty().filter { date(it.text("received"))!! in from..to }
        if (paid.isEmpty()) return@answer vatNotFound()
        json(200, buildJsonObject { put("payments", JsonArray(paid)) })
    }

    /** The stand-in's own route (HMRC has none): records a payment made outside the app, {"amount": 120.50, "received": "2026-11-02"}. */
    private fun recordVatPayment(call: Call): Reply {
        val body = runCatching { call.json() }.getOrElse { return invalid("INVALID_REQUEST", "Invalid request") }
        val amount = body.text("amount")?.toBigDecimalOrNull() ?: return invalid("INVALID_MONETARY_AMOUNT", "amount is missing or not a number")
        val received = date(body.text("received")) ?: return invalid("INVALID_DATE", "received is missing or not a date")
        vatPayments.computeIfAbsent(call.params.getValue("vrn")) { java.util.concurrent.CopyOnWriteArrayList() }
            .add(buildJsonObject { put("amount", amount.toDouble()); put("received", received.toString()) })
        return Reply(204)
    }

    /** The quarter of a period key as the obligations name it ("26A1" = January to March 2026): start, end and due date. */
    private fun vatPeriod(periodKey: String): Triple<LocalDate, LocalDate, LocalDate>? {
        val match = Regex("""^(\d{2})A([1-4])$""").matchEntire(periodKey) ?: return null
        val start = LocalDate.of(2000 + match.groupValues[1].toInt(), 3 * match.groupValues[2].toInt() - 2, 1)
        val end = start.plusMonths(3).minusDays(1)
        return Triple(start, end, end.plusMonths(2).withDayOfMonth(7))
    }

    internal fun invalid(code: String, message: String) = error(400, code, message)

    /** The first amount anywhere in the body that is not a number with at most 2 decimals between -99999999999.99 and 99999999999.99 (null reads as absent). */
    internal fun badAmount(element: JsonElement, path: String = ""): String? = when (element) {
        is JsonObject -> element.entries.firstNotNullOfOrNull { (k, v) -> badAmount(v, "$path/$k") }
        is JsonArray -> element.withIndex().firstNotNullOfOrNull { (i, v) -> badAmount(v, "$path/$i") }
        is JsonPrimitive -> if (element.isString || element is JsonNull || element.content == "true" || element.content == "false") null
            else if (element.content.toBigDecimalOrNull()?.let { it.stripTrailingZeros().scale() <= 2 && it.abs() <= java.math.BigDecimal("99999999999.99") } == true) null else path
    }

    /**
     * Files a VAT return as HMRC checks it: the period key of an ended quarter (an obligation of
     * the VRN), boxes 3 and 5 that follow from the others, amounts with at most 2 decimals, a
     * finalised declaration, and no earlier return for the period (403 DUPLICATE_SUBMISSION).
     * Answers 201 with the receipt in the body and the Receipt-ID, Receipt-Timestamp and
     * X-CorrelationId headers.
     */
    private fun postVatReturn(call: Call): Reply {
        val vrn = call.params.getValue("vrn")
        testUsers.values.firstOrNull { it.vrn == vrn } ?: return vatNotFound()
        val body = runCatching { call.json() }.getOrElse { return invalid("INVALID_REQUEST", "Invalid request") }
        val periodKey = body["periodKey"]?.jsonPrimitive?.content.orEmpty()
        val period = vatPeriod(periodKey)?.takeIf { it.second < LocalDate.now() } ?: return invalid("PERIOD_KEY_INVALID", "Invalid period key")
        val boxes = listOf("vatDueSales", "vatDueAcquisitions", "totalVatDue", "vatReclaimedCurrPeriod", "netVatDue",
            "totalValueSalesExVAT", "totalValuePurchasesExVAT", "totalValueGoodsSuppliedExVAT", "totalAcquisitionsExVAT")
        val amounts = boxes.associateWith { key ->
            body[key]?.jsonPrimitive?.content?.toBigDecimalOrNull()?.takeIf { it.stripTrailingZeros().scale() <= 2 }
                ?: return invalid("INVALID_MONETARY_AMOUNT", "$key is missing or not an amount with at most 2 decimals")
        }
        if (amounts.getValue("totalVatDue").compareTo(amounts.getValue("vatDueSales") + amounts.getValue("vatDueAcquisitions")) != 0)
            return invalid("VAT_TOTAL_VALUE", "totalVatDue should be equal to vatDueSales + vatDueAcquisitions")
        if (amounts.getValue("netVatDue").compareTo((amounts.getValue("totalVatDue") - amounts.getValue("vatReclaimedCurrPeriod")).abs()) != 0)
            return invalid("VAT_NET_VALUE", "netVatDue should be the difference between the largest and the smallest values among totalVatDue and vatReclaimedCurrPeriod")
        if (body["finalised"]?.jsonPrimitive?.content != "true") return error(403, "NOT_FINALISED", "User has not declared VAT return as final")
        val held = vatReturns.computeIfAbsent(vrn) { ConcurrentHashMap() }
        val now = java.time.Instant.now().truncatedTo(ChronoUnit.MILLIS)
        val stored = JsonObject(body + ("received" to kotlinx.serialization.json.JsonPrimitive(LocalDate.now().toString())))
        if (held.putIfAbsent(periodKey, stored) != null) return error(403, "DUPLICATE_SUBMISSION", "User has already submitted a VAT return for the given period")
        val receiptId = java.util.UUID.randomUUID().toString()
        return json(201, buildJsonObject {
            put("processingDate", now.toString())
            put("paymentIndicator", "BANK")
            put("formBundleNumber", digits(12))
            if (amounts.getValue("netVatDue").signum() > 0 && amounts.getValue("totalVatDue") > amounts.getValue("vatReclaimedCurrPeriod")) put("chargeRefNumber", "XD" + digits(12))
        }, headers = mapOf("Receipt-ID" to receiptId, "Receipt-Timestamp" to now.toString(), "X-CorrelationId" to java.util.UUID.randomUUID().toString()))
    }

    /** The returns held for the VRN with their quarter, oldest first. */
    private fun filedReturns(vrn: String) = vatReturns[vrn].orEmpty().mapNotNull { (key, body) -> vatPeriod(key)?.let { Triple(key, body, it) } }
        .sortedBy { it.third.first }

    private fun JsonObject.amount(key: String) = this[key]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0

    /** A liability per filed return that owes VAT (netVatDue, unpaid), in the range asked by its period; 404 when none. */
    private fun vatLiabilities(call: Call) = answer {
        val (from, to) = dateRange(call.query["from"], call.query["to"], "INVALID_DATE_FROM", "INVALID_DATE_TO", "INVALID_DATE_RANGE")
        val owed = filedReturns(call.params.getValue("vrn")).filter { (_, body, period) ->
            body.amount("totalVatDue") > body.amount("vatReclaimedCurrPeriod") && period.second >= from && period.first <= to
        }
        if (owed.isEmpty()) return@answer vatNotFound()
        json(200, buildJsonObject {
            put("liabilities", buildJsonArray {
                owed.forEach { (_, body, period) ->
                    addJsonObject {
                        putJsonObject("taxPeriod") { put("from", period.first.toString()); put("to", period.second.toString()) }
                        put("type", "VAT Return Debit Charge")
                        put("originalAmount", body.amount("netVatDue")); put("outstandingAmount", body.amount("netVatDue"))
                        put("due", period.third.toString())
                    }
                }
            })
        })
    }

    /** A penalty that follows from a filed return: its charge reference, amount and the return's quarter. */
    private class Penalty(val chargeReference: String, val amount: Double, val start: LocalDate, val end: LocalDate, val due: LocalDate, val description: String)

    /**
     * The penalties of the VRN's filed returns: a late submission penalty (£200) for each return
     * received after its due date, and a late payment penalty (2% of the VAT) for each return whose
     * VAT is unpaid 15 days after its due date. Charge references are fixed per VRN and period.
     */
    private fun penalties(vrn: String): Pair<List<Penalty>, List<Penalty>> {
        val filed = filedReturns(vrn)
        val late = filed.filter { (_, body, period) -> date(body["received"]?.jsonPrimitive?.content)?.let { it > period.third } == true }
            .map { (key, _, p) -> Penalty("XL${vrn.takeLast(6)}$key", 200.0, p.first, p.second, p.third, "VAT Late Submission Penalty") }
        val unpaid = filed.filter { (_, body, period) -> body.amount("totalVatDue") > body.amount("vatReclaimedCurrPeriod") && LocalDate.now() > period.third.plusDays(15) }
            .map { (key, body, p) -> Penalty("XP${vrn.takeLast(6)}$key", Math.round(body.amount("netVatDue") * 2.0) / 100.0, p.first, p.second, p.third, "VAT Late Payment Penalty") }
        return late to unpaid
    }

    /** A test user's VAT penalties: those that follow from the returns filed (all totals nought without). */
    private fun vatPenalties(call: Call): Reply {
        val vrn = call.params.getValue("vrn")
        testUsers.values.firstOrNull { it.vrn == vrn } ?: return vatNotFound()
        val (late, unpaid) = penalties(vrn)
        return json(200, buildJsonObject {
            putJsonObject("totalisations") {
                put("lateSubmissionPenaltyTotalValue", late.sumOf { it.amount }); put("penalisedPrincipalTotal", 0)
                put("latePaymentPenaltyPostedTotal", 0); put("latePaymentPenaltyEstimateTotal", unpaid.sumOf { it.amount })
            }
            if (late.isNotEmpty()) putJsonObject("lateSubmissionPenalty") {
                putJsonObject("summary") {
                    put("activePenaltyPoints", late.size); put("inactivePenaltyPoints", 0); put("regimeThreshold", 4)
                    put("penaltyChargeAmount", late.sumOf { it.amount })
                }
                put("details", buildJsonArray {
                    late.forEachIndexed { i, p ->
                        addJsonObject {
                            put("penaltyNumber", digits(12)); put("penaltyOrder", "%02d".format(i + 1)); put("penaltyCategory", "P")
                            put("penaltyStatus", "ACTIVE"); put("penaltyCreationDate", p.due.plusDays(1).toString())
                            put("penaltyExpiryDate", p.due.plusYears(2).toString()); put("communicationsDate", p.due.plusDays(1).toString())
                            put("vatPeriodFrom", p.start.toString()); put("vatPeriodTo", p.end.toString())
                            put("chargeReference", p.chargeReference); put("chargeAmount", p.amount)
                            put("chargeDueDate", p.due.plusDays(31).toString()); put("chargeOutstandingAmount", p.amount)
                        }
                    }
                })
            }
            if (unpaid.isNotEmpty()) putJsonObject("latePaymentPenalty") {
                put("details", buildJsonArray {
                    unpaid.forEach { p ->
                        addJsonObject {
                            put("principalChargeReference", "XD${vrn.takeLast(6)}${p.chargeReference.takeLast(4)}"); put("penaltyCategory", "LPP1")
                            put("penaltyStatus", "A"); put("penaltyAmountAccruing", p.amount); put("penaltyAmountPosted", 0)
                            put("penaltyChargeReference", p.chargeReference); put("penaltyChargeCreationDate", p.due.plusDays(16).toString())
                            put("principalChargeDocNumber", digits(12)); put("principalChargeBillingFrom", p.start.toString())
                            put("principalChargeBillingTo", p.end.toString()); put("principalChargeDueDate", p.due.toString())
                        }
                    }
                })
            }
        })
    }

    /** The financial details of a penalty charge of the VRN: the charge outstanding, with its one line item; 404 for another reference. */
    private fun vatFinancialDetails(call: Call): Reply {
        val vrn = call.params.getValue("vrn")
        val (late, unpaid) = penalties(vrn)
        val penalty = (late + unpaid).firstOrNull { it.chargeReference == call.params.getValue("penaltyChargeReference") } ?: return vatNotFound()
        val dueDate = if (penalty in late) penalty.due.plusDays(31) else LocalDate.now().plusDays(30)
        val overdue = dueDate < LocalDate.now()
        return json(200, buildJsonObject {
            putJsonObject("totalisations") {
                put("totalOverdue", if (overdue) penalty.amount else 0.0); put("totalNotYetDue", if (overdue) 0.0 else penalty.amount)
                put("totalBalance", penalty.amount); put("totalCredit", 0.0); put("totalCleared", 0.0)
            }
            putJsonObject("additionalReceivableTotalisations") { put("interestPostedAmount", 0.0); put("interestAccruingAmount", 0.0) }
            put("documentDetails", buildJsonArray {
                addJsonObject {
                    put("postingDate", penalty.due.plusDays(1).toString()); put("issueDate", penalty.due.plusDays(1).toString())
                    putJsonObject("documentInterestTotals") { put("interestPostedAmount", 0.0); put("interestAccruingAmount", 0.0) }
                    put("documentTotalAmount", penalty.amount); put("documentClearedAmount", 0.0); put("documentOutstandingAmount", penalty.amount)
                    put("lineItemDetails", buildJsonArray {
                        addJsonObject {
                            put("chargeDescription", penalty.description); put("periodFromDate", penalty.start.toString())
                            put("periodToDate", penalty.end.toString()); put("netDueDate", dueDate.toString()); put("amount", penalty.amount)
                        }
                    })
                }
            })
        })
    }
}
