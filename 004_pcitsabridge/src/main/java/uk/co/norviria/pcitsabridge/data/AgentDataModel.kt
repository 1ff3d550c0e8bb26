package uk.co.norviria.pcitsabridge.data

import SelbeVan.ClientSettings
import SelbeVan.SignupDetail

/**
 * Null when the map holds no "MTD-IT" entry.
 */
val ClientSettings.itsaSignupDetails: SignupDetail?
    get() = this.signup_detail_map["MTD-IT"]

/**
 * Null when the map holds no "MTD-VAT" entry.
 */
val ClientSettings.vatSignupDetails: SignupDetail?
    get() = this.signup_detail_map["MTD-VAT"]
