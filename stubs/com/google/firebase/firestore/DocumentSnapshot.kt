// Stand-in for Firebase Firestore (see FirebaseFirestore.kt): what a read gives back.
package com.google.firebase.firestore

data class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null

    /**
     * Reads a top-level key only; Firestore also resolves dotted field paths.
     */
    fun get(field: String) = data?.get(field)

    fun getString(field: String) = get(field) as String?

    /** Makes a model through its no-argument constructor and fills the fields the document holds. */
    fun <T> toObject(type: Class<T>): T? = data?.let { values ->
        type.getDeclaredConstructor().newInstance().also { model ->
            type.declaredFields.filter { it.name in values }.forEach { field ->
                field.isAccessible = true
                val value = values[field.name]
                field.set(model, if (value is Number && field.type == Int::class.java) value.toInt() else value)
            }
        }
    }
}

data class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
