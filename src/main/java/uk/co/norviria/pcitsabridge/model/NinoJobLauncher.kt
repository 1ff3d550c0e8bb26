package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Returns the launched Job so the caller can cancel or join the NINO work.
 */
class NinoJobLauncher(private val appModel: AppModel, private val nino: String, private val ac: ActiveAccount) : suspend (CoroutineScope) -> Job {
    //START NINO FROM HERE AFTER THE NINO IS KNOWN.....
    override suspend operator fun invoke(scope: CoroutineScope) = scope.launch { appModel.loadTaxCalculations(nino, ac) }
}
