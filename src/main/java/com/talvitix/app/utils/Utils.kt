/*
 * Helpers for checking that text is all digits and for turning photo files into Uris.
 */
package com.talvitix.app.utils

import android.content.Context
import android.net.Uri
import android.support.v4.content.FileProvider
import java.io.File

/**
 * Char.isDigit accepts any Unicode digit, not just 0 to 9; an empty string gives false.
 */
fun String.isNumeric(): Boolean = isNotEmpty() && all { it.isDigit() }

/** A content Uri for the file, served by the manifest's FileProvider, that the camera can write to. */
fun fileToUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

/** A file Uri for a captured photo; its last path segment is the file name. */
fun filePathToUri(context: Context, path: String): Uri = Uri.fromFile(File(path))
