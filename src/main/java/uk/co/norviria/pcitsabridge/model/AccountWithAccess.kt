/*
 * Gives AppModel a suspend lambda that pairs an active account with an HMRC access scope, leaving
 * both unchanged.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.pcitsabridge.network.HmrcAccessScope

internal val AppModel.accountWithAccess: suspend (ActiveAccount, HmrcAccessScope) -> Pair<ActiveAccount, HmrcAccessScope> get() =
{ activeAccount, access -> activeAccount to access }
