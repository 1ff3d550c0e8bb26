/*
 * Loads the given files into the source data model, logs which paths start or stop being watched,
 * replaces the app model's watched-path list and rebuilds the directory watcher only when the
 * files' parent folders change.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.FilePair

import java.nio.file.Paths

import uk.co.norviria.common.log.Log

internal class AppModelWatcherUpdate(
    private val appModel: AppModel,
    private val oldWatcherPaths: MutableSet<String>,
    private val newWatcherPaths: MutableSet<String>
) {
    suspend operator fun invoke(paths: List<FilePair>)
    {
        appModel.sourceDataModel.loadDataSource(paths)
        paths.forEach {
            val path = Paths.get(it.fileName).toString()
            // remove returns false for a path not watched before, so it is new; whatever stays in
            // oldWatcherPaths afterwards was dropped.
            if (!oldWatcherPaths.remove(path)) {
                Log.i { "Now watching file $path" }
            }
            newWatcherPaths.add(path)
        }
        oldWatcherPaths.forEach {
            Log.i { "No longer watching file $it" }
        }
        appModel.watcherPaths.clear()
        appModel.watcherPaths.addAll(newWatcherPaths)

        // Only update the file system watcher if the _parent folders_ for the files have changed
        val newParentFolders = newWatcherPaths
            .mapNotNull { path -> Paths.get(path).parent?.toString() }
            .toSet()
        // Example: swapping /a/x.csv for /a/y.csv keeps the parent set {/a}, so the watcher stays
        // unchanged.
        if (appModel.watcher.watchingDirectories.toSet() == newParentFolders) {
            return
        }
        appModel.watcher.removeAll()
        newParentFolders
            .forEach { parent ->
                Log.i { "Watching folder $parent" }
                appModel.watcher.add(parent)
            }

    }
}
