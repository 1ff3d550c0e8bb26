/*
 * Describes a test user as a serializable record: login credentials and contact details are
 * required, while personal details, registration and identifier fields default to null and may be
 * left out.
 */
package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Test user details
 */
@Serializable
data class TestUser(
    val userId: String,
    val password: String,
    val userFullName: String,
    val emailAddress: String,
    val individualDetails: IndividualDetails? = null,
    val vatRegistrationDate: String? = null,
    val groupIdentifier: String? = null,
    val vrn: String? = null,
    val nino: String? = null,
    val mtdItId: String? = null,
) {
    /**
     * When present, personal details must include an address.
     */
    @Serializable
    data class IndividualDetails(
        val firstName: String,
        val lastName: String,
        val dateOfBirth: String,
        val address: Address,
    )

    /**
     * Only line2 is optional.
     */
    @Serializable
    data class Address(
        val line1: String,
        val line2: String? = null,
        val postcode: String,
    )
}
