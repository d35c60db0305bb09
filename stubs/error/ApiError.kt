// Replacement for the network library that the app calls (not served by any registry): what a
// failed request hands to ResponseListener.onError. errorCode is the HTTP status, 0 when none came.
package error

class ApiError(message: String, val errorCode: Int = 0, cause: Throwable? = null) : Exception(message, cause)
