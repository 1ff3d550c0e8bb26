package uk.co.norviria.pcitsabridge.model

import io.github.irgaly.kfswatch.KfsDirectoryWatcherEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 *  A [Flow] object which will only forward events from an upstream flow
 *  if the event identifies a watched file.
 *  That is a file in [AppModel.watcherPaths].
 *
 *  The filtered events will be applied to a downstream collector, which contains
 *  the data-handling logic.
 *
 * @property upstream a [Flow] of [KfsDirectoryWatcherEvent] references representing events
 * relevant to the files being monitored
 * @property appModel the [AppModel] instance to access the watched file list
 */
class WatchedFileFilter (
    private val upstream: Flow<KfsDirectoryWatcherEvent>,
    private val appModel: AppModel
): Flow<KfsDirectoryWatcherEvent> {
    /**
     * Suspends as long as upstream runs. watcherPaths is read at each event, so changes to the
     * watched set apply without collecting again.
     */
    override suspend fun collect(collector: FlowCollector<KfsDirectoryWatcherEvent>) {
        upstream.collect(WatchedFileFilterCollector(collector, appModel))

    }

}
