package uk.co.norviria.pcitsabridge.model

import io.github.irgaly.kfswatch.KfsDirectoryWatcherEvent

import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.common.log.Log

/**
 *  A collector object to act on filtered upstream events.
 *  The events are presumed to apply to a file contained in [AppModel.watcherPaths].
 */
internal class WatchedFileEventCollector (
    private val appModel: AppModel
): FlowCollector<KfsDirectoryWatcherEvent> {

    /**
     * Every event that passes the filter triggers reloadDataSources(), whatever the event kind;
     * the event itself is only logged.
     */
    override suspend fun emit(value: KfsDirectoryWatcherEvent) {
        Log.i { "Watched file ${value.path} has ${value.event}" }
        appModel.sourceDataModel.reloadDataSources()
    }
}
