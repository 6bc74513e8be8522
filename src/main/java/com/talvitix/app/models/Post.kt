package com.talvitix.app.models

/** A report: the category value, comments, the poster's uid, the photos' file names and [latitude, longitude]. */
data class Post(val dropdown: String,
                val comments: String,
                val uid: String,
                val imageNames: List<String>,
                val location: List<Double>)
