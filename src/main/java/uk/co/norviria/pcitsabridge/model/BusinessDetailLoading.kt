/*
 * Loads one business's detail, looked up by its id.
 */
package uk.co.norviria.pcitsabridge.model

internal suspend fun AppModel.loadBusinessDetail(bid: String){
    getBusinessDetail(bid)
}
