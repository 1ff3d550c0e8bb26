/*
 * Models VAT customer information as kotlinx serializable data classes, where the customer details
 * block is required and the flat rate scheme block is optional. Computed getters flatten the
 * nested registration date and turn the scheme's category code into a readable label each time
 * they are read. These getters have no backing field, so kotlinx serialization neither reads nor
 * writes them, and the serialized form holds only the constructor properties.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Because flatRateScheme has a default of null, input that omits that key still decodes and leaves
 * the scheme absent.
 */
@Serializable
data class VatCustomerInfo(
    val customerDetails: CustomerDetails,
    val flatRateScheme: FlatRateScheme? = null,
) {
    /**
     * Reads through customerDetails on every access, so it always matches the nested field; no
     * null handling is needed because both the details object and its date are non-null.
     */
    val regDate: String get() = customerDetails.effectiveRegistrationDate

    /**
     * The registration date stays a raw String; nothing here parses it or checks its format.
     */
    @Serializable
    data class CustomerDetails(
        val effectiveRegistrationDate: String,
    )

    /**
     * The code and start date are both kept as plain strings exactly as decoded.
     */
    @Serializable
    data class FlatRateScheme(
        val frsCategory: String,
        val startDate: String,
    ) {
        /**
         * Worked out on each read from frsCategory, never stored, so a copy with a new category
         * gets a matching label.
         */
        val categoryDescription: String get() = frsCategoryToDescription(frsCategory)

        companion object {
            // Matches the exact string, so leading zeros matter: "009" maps to a label while "9"
            // falls to the else branch, giving "Unknown category: 9", so unlisted codes yield a
            // label instead of throwing.
            private fun frsCategoryToDescription(category: String): String = when (category) {
                "001" -> "Accountancy or book-keeping"
                "002" -> "Advertising"
                "003" -> "Agricultural services"
                "004" -> "Any other activity not listed elsewhere"
                "005" -> "Architect, civil and structural engineer or surveyor"
                "006" -> "Boarding or care of animals"
                "007" -> "Business services not listed elsewhere"
                "008" -> "Catering services including restaurants and takeaways"
                "009" -> "Computer and IT consultancy or data processing"
                "010" -> "Computer repair services"
                "011" -> "Entertainment or journalism"
                "012" -> "Estate agency or property management services"
                "013" -> "Farming or agriculture not listed elsewhere"
                "014" -> "Film, radio, television or video production"
                "015" -> "Financial services"
                "016" -> "Forestry or fishing"
                "017" -> "General building or construction services"
                "018" -> "Hairdressing or other beauty treatment services"
                "019" -> "Hiring or renting goods"
                "020" -> "Hotel or accommodation"
                "021" -> "Investigation or security"
                "022" -> "Labour-only building or construction services"
                "023" -> "Laundry or dry-cleaning services"
                "024" -> "Lawyer or legal services"
                "025" -> "Library, archive, museum or other cultural activity"
                "026" -> "Management consultancy"
                "027" -> "Manufacturing fabricated metal products"
                "028" -> "Manufacturing food"
                "029" -> "Manufacturing not listed elsewhere"
                "030" -> "Manufacturing yarn, textiles or clothing"
                "031" -> "Membership organisation"
                "032" -> "Mining or quarrying"
                "033" -> "Packaging"
                "034" -> "Photography"
                "035" -> "Post offices"
                "036" -> "Printing"
                "037" -> "Publishing"
                "038" -> "Pubs"
                "039" -> "Real estate activity not listed elsewhere"
                "040" -> "Repairing personal or household goods"
                "041" -> "Repairing vehicles"
                "042" -> "Retailing food, confectionery, tobacco, newspapers or children's clothing"
                "043" -> "Retailing pharmaceuticals, medical goods, cosmetics or toiletries"
                "044" -> "Retailing not listed elsewhere"
                "045" -> "Retailing vehicles or fuel"
                "046" -> "Secretarial services"
                "047" -> "Social work"
                "048" -> "Sport or recreation"
                "049" -> "Transport or storage, including couriers, freight, removals and taxis"
                "050" -> "Travel agency"
                "051" -> "Veterinary medicine"
                "052" -> "Wholesaling agricultural products"
                "053" -> "Wholesaling food"
                "054" -> "Wholesaling not listed elsewhere"
                "055" -> "Dealing in waste or scrap"
                "999" -> "Data Migrated from VMF"
                else -> "Unknown category: $category"
            }
        }
    }
}
