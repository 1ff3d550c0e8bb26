package uk.co.norviria.pcitsabridge.model

// Accounts count as unchanged while their HMRC reload key data stays the same.
internal object HmrcReloadKeyEquality : (ActiveAccount?, ActiveAccount?) -> Boolean {
  override fun invoke(old: ActiveAccount?, account: ActiveAccount?): Boolean {
    // Two null accounts compare equal, so repeated nulls are dropped.
    return old?.hmrcReloadKeyData() == account?.hmrcReloadKeyData()
  }
}
