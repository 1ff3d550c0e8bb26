package uk.co.norviria.pcitsabridge.model

import java.nio.file.Paths
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.FilePair

/**
 * Load the data source for the new file pairs and update the watched paths to reflect them.
 */
private suspend fun AppModel.updateWatchedPaths(
    paths: List<FilePair>,
    oldWatcherPaths: MutableSet<String>,
    newWatcherPaths: MutableSet<String>,
) {
    // Update watcher to monitor all paths together with their parent folders

    val warnings = sourceDataModel.loadDataSource(paths).getOrElse { ex ->
        listOf("Uncaught exception on loadDataSource : ${ex.message}")
    }
    // A failed load also ends up as a single warning, and the watched paths are still updated.
    if (warnings.isNotEmpty()) {
        postWarningMessage(warnings.joinToString("\n"))
    }

    paths.forEach {
        val p = Paths.get(it.fileName).toString()
        // remove both tests membership and drops the entry, so after the loop oldWatcherPaths
        // holds only paths that are no longer listed. Every listed path is watched.
        if (!oldWatcherPaths.remove(p)) {
            Log.i { "Now watching file $p" }
        }
        newWatcherPaths += p
    }

    oldWatcherPaths.forEach {
        Log.i { "No longer watching file $it" }
    }

    watcherPaths.clear()
    watcherPaths.addAll(newWatcherPaths)

    // Files in the same folder give one parent, and a path with no parent folder adds none.
    val newParents = newWatcherPaths.mapNotNull { Paths.get(it).parent?.toString() }.toSet()
    // If no change in parents then no further work required
    if (watcher.watchingDirectories.toSet() == newParents) return

    watcher.removeAll()
    newParents.forEach {
        Log.i { "Watching folder $it" }
        watcher.add(it)
    }
}
