// Stand-in for Firebase Firestore (see FirebaseFirestore.kt): a document by path.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    /**
     * Finishes before returning, unlike Firestore, where get() completes asynchronously.
     */
    fun get(): Task<DocumentSnapshot> = db.task { db.document(path) }

    fun set(data: Any): Task<Void> = db.task { db.commit(mapOf(path to FirebaseFirestore.fields(data))); null }

    fun delete(): Task<Void> = db.task { db.commit(mapOf(path to null)); null }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    /** A new document with a fresh unique id; nothing is written. */
    fun document() = document(java.util.UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(id: String) = DocumentReference(db, "$path/$id")

    fun add(data: Any): Task<DocumentReference> = document().let { ref ->
        db.task { db.commit(mapOf(ref.path to FirebaseFirestore.fields(data))); ref }
    }
}
