/*
 * These look up a client's signup detail under the "MTD-IT" or "MTD-VAT" key of signup_detail_map,
 * as properties or as functions.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ClientSettings
import SelbeVan.SignupDetail

val ClientSettings.itsaSignupDetails: SignupDetail?
    get() = this.signup_detail_map["MTD-IT"]

val ClientSettings.vatSignupDetails: SignupDetail?
    get() = this.signup_detail_map["MTD-VAT"]

/**
 * Function forms of the two properties, called as client.getItsaSignupDetails() or
 * getItsaSignupDetails(client).
 */
@JvmName("itsaSignupDetailsExt")
fun ClientSettings.getItsaSignupDetails(): SignupDetail? = itsaSignupDetails
/**
 * Without separate JvmName values, the property getter and both functions would all compile to the
 * same static getItsaSignupDetails(ClientSettings) signature.
 */
@JvmName("itsaSignupDetailsOf")
fun getItsaSignupDetails(client: ClientSettings): SignupDetail? = client.itsaSignupDetails

@JvmName("vatSignupDetailsExt")
fun ClientSettings.getVatSignupDetails(): SignupDetail? = vatSignupDetails
@JvmName("vatSignupDetailsOf")
fun getVatSignupDetails(client: ClientSettings): SignupDetail? = client.vatSignupDetails
