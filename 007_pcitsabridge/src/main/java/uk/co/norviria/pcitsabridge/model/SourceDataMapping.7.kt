package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import SelbeVan.MapType
import SelbeVan.ValueLimit
import SelbeVan.ValueMap
import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.parseToYamlNode

object SourceDataMapping {

    private fun createForeignPropertyPeriodMap(): MessageMapping {
        val entries = listOf(
            // Top-level fields with aliases where applicable
            MapEntry("submittedOn", DataType.STRING),
            MapEntry("fromDate,periodStartDate", DataType.DATE),
            MapEntry("toDate,periodEndDate", DataType.DATE),

            MapEntry(
                "foreignProperty", DataType.LIST, mandatory = true, children = listOf(
                    MapEntry("propertyId", DataType.STRING),

                    // Income group
                    MapEntry("income", DataType.STRUCT, children = listOf(
                        MapEntry("rentIncome", DataType.STRUCT, children = listOf(
                            MapEntry("rentAmount", DataType.DOUBLE)
                        )),
                        MapEntry("foreignTaxCreditRelief", DataType.BOOLEAN),
                        MapEntry("premiumsOfLeaseGrant", DataType.DOUBLE),
                        MapEntry("otherPropertyIncome", DataType.DOUBLE),
                        MapEntry("foreignTaxPaidOrDeducted", DataType.DOUBLE),
                        MapEntry("specialWithholdingTaxOrUkTaxPaid", DataType.DOUBLE)
                    )),

                    // Expenses group
                    MapEntry("expenses", DataType.STRUCT, children = listOf(
                        MapEntry("premisesRunningCosts", DataType.DOUBLE),
                        MapEntry("repairsAndMaintenance", DataType.DOUBLE),
                        MapEntry("financialCosts", DataType.DOUBLE),
                        MapEntry("professionalFees", DataType.DOUBLE),
                        MapEntry("travelCosts", DataType.DOUBLE),
                        MapEntry("costOfServices", DataType.DOUBLE),
                        MapEntry("other", DataType.DOUBLE),
                        MapEntry("residentialFinancialCost", DataType.DOUBLE),
                        MapEntry("broughtFwdResidentialFinancialCost", DataType.DOUBLE),
                        MapEntry("consolidatedExpenses", DataType.DOUBLE)
                    ))
                )
            )
        )
        return createMessageMapping(entries)
    }
    
    // Helper to create mapping from entries
    private fun createMessageMapping(entries: List<MapEntry>): MessageMapping {
        val msgMap = MessageMapping()
        addEntries(entries, "", msgMap)
        return msgMap
    }

    private fun addEntries(entries: List<MapEntry>, prefix: String, msgMap: MessageMapping) {
        for (e in entries) {
            // Extract alternative names (everything before the first comma is the primary key)
            val altName = e.key.substringBefore(',')
            // The text before the first comma becomes altName and the tag; the trimmed remainder
            // becomes primaryName, e.g. "fromDate,periodStartDate" gives "fromDate" and
            // ["periodStartDate"].
            val primaryName = e.key.split(",").drop(1).map { it.trim() }

            // Keys are dotted paths from the root, e.g.
            // "foreignProperty.income.rentIncome.rentAmount", so a name reused in different groups
            // stays distinct.
            val key = if (prefix.isEmpty()) {
                altName
            } else {
                "$prefix.$altName"
            }
            if (e.dataType == DataType.LIST) {
                // Build tagList by stripping aliases from children
                val tagChildren = e.children.map { it.key.substringBefore(',') }.joinToString(",")
                val vm = ValueMap(
                    _tag = altName,
                    _display_name = e.display_name ?: "",
                    _type = MapType.LABEL,
                    _data_type = e.dataType,
                    _tagList = tagChildren,
                    _mandatory = e.mandatory,
                    _validationPattern = e.pattern,
                    _mapKeyList = primaryName
                )
                // A LIST entry is stored before its children, and continue skips the plain branch,
                // so list entries never get min or max limits.
                msgMap.setField(key, vm)
                addEntries(e.children, key, msgMap)
                continue
            }
            val vm = ValueMap(
                _tag = altName,
                _display_name = e.display_name ?: "",
                _type = MapType.LABEL,
                _data_type = e.dataType,
                _mandatory = e.mandatory,
                _validationPattern = e.pattern,
                _min = e.minLimit?.let { ValueLimit(it.first.toDouble(), it.second) },
                _max = e.maxLimit?.let { ValueLimit(it.first.toDouble(), it.second) },
                _mapKeyList = primaryName
            )
            msgMap.setField(key, vm)
            // STRUCT groups recurse with their own key as the prefix, the same way LIST entries
            // do.
            if (e.children.isNotEmpty()) {
                addEntries(e.children, key, msgMap)
            }
        }
    }

    private fun getMap(resourceFile: String, yamlPath: String): MessageMapping {
        val msgMap = MessageMapping()

        // use closes the stream even when navigation fails; a missing resource throws instead of
        // returning an empty mapping.
        javaClass.classLoader.getResourceAsStream(resourceFile)?.use { inputStream ->
            val pathList = yamlPath.split(".")

            // Navigate to the start node
            var yamlNode: YamlNode = Yaml.default.parseToYamlNode(inputStream)
            for (pathEl in pathList) {
                // Each dotted segment of yamlPath must name a nested map; a missing segment fails
                // with an error naming it.
                yamlNode = (yamlNode as YamlMap).get<YamlMap>(pathEl) ?: error("${pathEl} not found")
            }

            // recursively add maps...
            addMap("", yamlNode as YamlMap, listOf(), msgMap)

        } ?: throw IllegalStateException("Resource file '$resourceFile' not found")

        return msgMap
    }

}
