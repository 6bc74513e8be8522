// Stand-in for Firebase Storage, which is not served here: the folder firebase-storage in the
// temporary directory stands for the bucket.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class FirebaseStorage private constructor() {
    internal val bucket = File(System.getProperty("java.io.tmpdir"), "firebase-storage")

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        private val instance = FirebaseStorage()

        fun getInstance() = instance
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    fun child(pathString: String) = StorageReference(storage, "$path/$pathString")

    /** Copies the file's bytes under this reference's path; fails when the file can't be read. */
    fun putFile(uri: Uri): Task<File> = try {
        // Completes at once with the copied File, whereas Firebase returns an UploadTask that
        // finishes after the upload.
        Tasks.forResult(File(uri.path!!).copyTo(File(storage.bucket, path), overwrite = true))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
