/*
 * Keys for the saved name and number, and the database and storage paths for users and posts.
 */
package com.talvitix.app.utils

object Constants {
    const val USER_NAME = "user_name"
    const val MOBILE_NO = "mobile_no"

    // Firebase Database paths
    const val FBD_REF_USER = "users"
    const val FBD_REF_POST = "posts"

    // Firebase Storage folder for post photos
    const val FBS_REF_POST = "posts"
}
