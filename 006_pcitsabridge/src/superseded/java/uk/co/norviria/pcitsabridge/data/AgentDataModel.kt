/*
 * Extension getters look up ITSA and VAT signup details in signupDetailMap by key.
 */
package uk.co.norviria.pcitsabridge.data

val ClientSettings.itsaSignupDetails: SignupDetail?
    get() = signupDetailMap["MTD-IT"]

val ClientSettings.vatSignupDetails: SignupDetail?
    get() = signupDetailMap["MTD-VAT"]
