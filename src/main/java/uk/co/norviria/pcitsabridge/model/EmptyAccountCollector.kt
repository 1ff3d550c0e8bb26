package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.FlowCollector

internal class EmptyAccountCollector (
    private val appModel: AppModel
) : FlowCollector<UserModel?> {
    /**
     * Ignores value and relies on upstream forwarding only nulls, as NullUserFilter does.
     */
    override suspend fun emit(value: UserModel?) {
        // If the emitted [UserModel] reference is null, it means that it has been deleted from the
        // [AccountDataModel] DAO. Update the selected user model to an 'empty' user
        appModel.selectAccount("")
    }

}
