package uk.co.norviria.pcitsabridge.data

sealed class BusinessType(val value: String) {
    /**
     * Business income based on a self-employed business.
     */
    object SELF_EMPLOYMENT : BusinessType("self-employment")

    /**
     * Business income as an unincorporated business as a landlord or other letting income.
     */
    object UK_PROPERTY : BusinessType("uk-property")

    /**
     * Business income as an unincorporated business as a landlord or other letting income from outside the UK.
     */
    object FOREIGN_PROPERTY : BusinessType("foreign-property")

    companion object {
        /**
         * Each subtype must be listed here, or find never returns it.
         */
        private val all by lazy { listOf(SELF_EMPLOYMENT, UK_PROPERTY, FOREIGN_PROPERTY) }
        /**
         * Matching ignores case; a null or unknown value gives null.
         */
        fun find(value: String?) = all.find { it.value.equals(value, true) }
    }
}
