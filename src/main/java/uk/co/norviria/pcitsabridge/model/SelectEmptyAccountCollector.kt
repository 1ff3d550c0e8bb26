package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] for a [UserModel] in a [Flow] that emits null objects. Has access to the
 * [AppModel] instance for the app
 *
 * @property model A reference to the main [AppModel] instance for the app
 *
 * @property emit Emit function for [FlowCollector] interface; selects the empty account
 */
class SelectEmptyAccountCollector(val model: AppModel) : FlowCollector <UserModel?> {

    override suspend fun emit(value: UserModel?) {
        // The emitted value is ignored, so every emission, null or not, selects the empty account.
        model.selectAccount("")
    }
}
