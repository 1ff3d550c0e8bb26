package uk.co.norviria.pcitsabridge.network

/**
 * The HMRC OAuth scopes a grant asks for, one entry per kind of account access; toString() is
 * the space-separated scope text that goes into the authorization URL.
 */
enum class HmrcScope(val oauthScopes: CharSequence) {
    AGENT("read:sent-invitations write:sent-invitations write:cancel-invitations read:check-relationship"),
    ITSA("read:self-assessment write:self-assessment"),
    VAT("read:vat write:vat");

    override fun toString(): String = oauthScopes.toString()
}
