// Replacement for the network library that the app calls (not served by any registry): the
// callback of HttpRequest.getAsJSONObject, always called on the main thread.
package listener

import error.ApiError
import org.json.JSONObject

interface ResponseListener {
    fun onSuccess(response: JSONObject)

    fun onError(anError: ApiError)
}
