// Stand-in for Firebase's exceptions (Firebase is not served here), for the stand-ins beside it.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)
