// Stand-in for Firebase Firestore (see FirebaseFirestore.kt): queries over one collection.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val orderField: String? = null,
    private val limit: Long = Long.MAX_VALUE
) {
    private fun where(filter: (DocumentSnapshot) -> Boolean) = Query(db, path, filters + filter, orderField, limit)

    fun whereEqualTo(field: String, value: Any?) = where { it.get(field) == value }

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where { (compare(it.get(field), value) ?: -1) >= 0 }

    fun whereLessThanOrEqualTo(field: String, value: Any) = where { (compare(it.get(field), value) ?: 1) <= 0 }

    fun whereArrayContains(field: String, value: Any) = where { (it.get(field) as? List<*>)?.contains(value) == true }

    /** Ascending; as in Firestore, documents without the field are left out. */
    fun orderBy(field: String) = Query(db, path, filters + { it.get(field) != null }, field, limit)

    fun limit(limit: Long) = Query(db, path, filters, orderField, limit)

    private fun run() = QuerySnapshot(
        db.children(path).filter { doc -> filters.all { it(doc) } }
            .sortedWith { a, b -> orderField?.let { compare(a.get(it), b.get(it)) } ?: 0 }
            .take(minOf(limit, Int.MAX_VALUE.toLong()).toInt())
    )

    fun get(): Task<QuerySnapshot> = db.task { run() }

    /** Called with the current result, then again whenever a write changes it, until removed. */
    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        // The error argument is null on every call here, even while unavailable is set; Firestore
        // passes an exception when a listen fails.
        var last: QuerySnapshot? = null
        lateinit var onChange: () -> Unit
        onChange = {
            val now = run()
            if (now != last) {
                last = now
                db.onMainThread(onChange) { listener(now, null) }
            }
        }
        return db.listen(onChange)
    }

    private companion object {
        /** Numbers with numbers and strings with strings; other pairs don't compare. */
        fun compare(a: Any?, b: Any?): Int? = when {
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            else -> null
        }
    }
}
