package uk.co.norviria.pcitsabridge.ui

/**
 * One result of a test API call as shown by TestApiViews: the item called, the data returned and
 * whether the call succeeded.
 */
data class TestApiResult(
    val item: String,
    val data: String,
    val state: State
) {
    sealed class State {
        data object Success : State()
        data object Failed : State()
    }
}
