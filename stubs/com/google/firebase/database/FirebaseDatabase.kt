// Stand-in for Firebase Realtime Database, which is not served here: a tree of values kept in memory.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseDatabase private constructor() {
    internal val root = HashMap<String, Any?>()

    fun getReference(path: String) = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })

    companion object {
        private val instance = FirebaseDatabase()

        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val segments: List<String>) {
    val key: String?
        get() = segments.lastOrNull()

    /** What is stored here: a value, a map of the children, or null. */
    val value: Any?
        get() = segments.fold(database.root as Any?) { node, segment -> (node as? Map<*, *>)?.get(segment) }

    fun child(pathString: String) = database.getReference((segments + pathString).joinToString("/"))

    fun push() = child(UUID.randomUUID().toString())

    @Suppress("UNCHECKED_CAST")
    fun setValue(value: Any?): Task<Void> {
        var node = database.root
        for (segment in segments.dropLast(1)) {
            node = node[segment] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[segment] = it }
        }
        // Objects are stored as given, so value returns the same Post or User instance, whereas
        // Firebase turns them into maps of their properties.
        node[segments.last()] = value
        return Tasks.forResult(null)
    }
}
