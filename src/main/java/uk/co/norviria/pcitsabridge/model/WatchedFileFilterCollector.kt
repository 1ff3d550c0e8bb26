package uk.co.norviria.pcitsabridge.model

import io.github.irgaly.kfswatch.KfsDirectoryWatcherEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 *  A filtering [FlowCollector].  Act on events from upstream that identify a watched file.
 *  Events from other files are discarded.
 *  Filtered events are forwarded to a downstream collector object
 *
 * @property downstream a [FlowCollector]-compatible object to handle the events which pass
 * through this filter
 * @property appModel the [AppModel] instance to access the watched file list
 */
class WatchedFileFilterCollector (
    private val downstream: FlowCollector<KfsDirectoryWatcherEvent>,
    private val appModel: AppModel
): FlowCollector<KfsDirectoryWatcherEvent> {

    override suspend fun emit(value: KfsDirectoryWatcherEvent) {
        // A watched path matches when it ends with the event's path, so a relative event path
        // still finds its full path. Events that don't match are dropped.
        if (appModel.watcherPaths.any { it.endsWith(value.path) }) {
            downstream.emit(value)
        }
    }

}
