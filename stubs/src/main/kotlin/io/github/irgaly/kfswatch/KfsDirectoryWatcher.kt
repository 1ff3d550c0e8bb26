// Stand-in for the kfswatch library (io.github.irgaly.kfswatch), which no registry here serves:
// only the members the app calls, handing on to the JDK's java.nio.file.WatchService.
package io.github.irgaly.kfswatch

import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** What happened to a file in a watched directory. */
enum class KfsEvent { Create, Delete, Modify }

/** One change: the watched directory, the file name within it, and the kind of change. */
data class KfsDirectoryWatcherEvent(val targetDirectory: String, val path: String, val event: KfsEvent)

/** Watches directories (not recursively) and emits a [KfsDirectoryWatcherEvent] per change. */
class KfsDirectoryWatcher(private val scope: CoroutineScope) {
    private val service = FileSystems.getDefault().newWatchService()
    private val keys = mutableMapOf<String, WatchKey>()
    private val events = MutableSharedFlow<KfsDirectoryWatcherEvent>(extraBufferCapacity = 64)

    val onEventFlow: SharedFlow<KfsDirectoryWatcherEvent> = events

    val watchingDirectories: List<String> get() = synchronized(keys) { keys.keys.toList() }

    init {
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                val key = service.poll(200, TimeUnit.MILLISECONDS) ?: continue
                val dir = (key.watchable() as Path).toString()
                key.pollEvents().forEach { e ->
                    val kind = when (e.kind()) {
                        ENTRY_CREATE -> KfsEvent.Create
                        ENTRY_DELETE -> KfsEvent.Delete
                        ENTRY_MODIFY -> KfsEvent.Modify
                        else -> null
                    }
                    if (kind != null) events.emit(KfsDirectoryWatcherEvent(dir, e.context().toString(), kind))
                }
                key.reset()
            }
        }
    }

    suspend fun add(vararg directories: String) {
        synchronized(keys) {
            directories.filter { it !in keys }.forEach { dir ->
                keys[dir] = Paths.get(dir).register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)
            }
        }
    }

    suspend fun removeAll() {
        synchronized(keys) {
            keys.values.forEach { it.cancel() }
            keys.clear()
        }
    }
}
