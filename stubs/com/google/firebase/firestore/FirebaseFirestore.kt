// Stand-in for Firebase Firestore, which no registry serves here: one in-memory database per
// process, keyed by document path. Results come back as real Tasks, whose listeners run on the
// main thread; snapshot listeners are called there too.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.lang.reflect.Modifier
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<() -> Unit>()

    /** Stand-in only: while true every call fails, as when the backend can't be reached. */
    @Volatile
    var unavailable = false

    /**
     * Accepts any path; Firestore throws IllegalArgumentException for a collection path with an
     * even number of segments.
     */
    fun collection(path: String) = CollectionReference(this, path)

    fun runBatch(body: (WriteBatch) -> Unit): Task<Void> =
        task { commit(WriteBatch().also(body).writes); null }

    /**
     * Runs work at once and returns an already finished task, so result can be read straight away;
     * Firestore's tasks complete asynchronously.
     */
    internal fun <T> task(work: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        try {
            if (unavailable) throw FirebaseFirestoreException("unavailable")
            source.setResult(work())
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    internal fun document(path: String) = synchronized(this) { DocumentSnapshot(path.substringAfterLast('/'), documents[path]) }

    /** The documents right under a collection path, in id order. */
    internal fun children(path: String) = synchronized(this) {
        documents.filterKeys { it.startsWith("$path/") && '/' !in it.substring(path.length + 1) }
            .map { (key, data) -> DocumentSnapshot(key.substringAfterLast('/'), data) }
    }

    /** Applies writes (null data deletes) together, then lets every snapshot listener look again. */
    internal fun commit(writes: Map<String, Map<String, Any?>?>) = synchronized(this) {
        writes.forEach { (path, data) -> if (data == null) documents.remove(path) else documents[path] = data }
        listeners.toList().forEach { it() }
    }

    internal fun listen(onChange: () -> Unit): ListenerRegistration = synchronized(this) {
        listeners += onChange
        onChange()
        ListenerRegistration { synchronized(this) { listeners -= onChange } }
    }

    internal fun onMainThread(onChange: () -> Unit, call: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (synchronized(this) { onChange in listeners }) call() }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance

        /** A map as it is, or a model object as its fields. */
        internal fun fields(data: Any): Map<String, Any?> =
            if (data is Map<*, *>) data.entries.associate { it.key.toString() to it.value }
            else data.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
                .associate { it.isAccessible = true; it.name to it.get(data) }
    }
}

class WriteBatch internal constructor() {
    internal val writes = LinkedHashMap<String, Map<String, Any?>?>()

    fun set(document: DocumentReference, data: Any) = apply { writes[document.path] = FirebaseFirestore.fields(data) }
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
