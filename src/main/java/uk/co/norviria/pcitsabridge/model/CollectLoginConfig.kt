/*
 * Configures the HMRC service with any supplied login config, then forwards distinct active
 * accounts into the collector.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import uk.co.norviria.AppLoginConfig
import uk.co.norviria.common.log.Log

internal suspend fun StartupModel.collectLoginConfig(
  collector: FlowCollector<ActiveAccount?>,
  loginConfig: AppLoginConfig?,
) {
  loginConfig?.let { hmrcService.setLoginConfig(it) }
  Log.i { "HMRC service ready for connect" }
  // Drops consecutive accounts whose HMRC reload key data matches, including successive nulls.
  val flow = activeAccountFlow.distinctUntilChanged(HmrcReloadKeyEquality::invoke)
  collector.emitAll(flow)
}
