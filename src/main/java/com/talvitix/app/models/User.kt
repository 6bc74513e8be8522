/*
 * Pairs a person's name and mobile number, as sign-in stores them under users/<uid>.
 */
package com.talvitix.app.models

data class User(val name: String, val mobileNo: String)
