/*
 * Turns the HTTP answer to a verification request into exactly one callback call. An unreachable
 * server goes to onVerificationFailure, a non-2xx status or unreadable body goes to
 * onVerificationError, and a readable verdict goes to onVerificationSuccess.
 */
package billing.repo

import android.app.Application
import com.google.gson.Gson
import com.quameren.wrapper.MainApplication
import com.quameren.wrapper.billing.model.VerificationResponsePayload
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import java.io.IOException
import java.util.Properties

/** Receives the app server's answer to a purchase verification request and hands the verdict to callback. */
class SecureServerBillingClient(application: Application) : Callback {
    /**
     * Must be set before the request is queued, or the first answer throws on this unset property.
     */
    lateinit var callback: VerificationCallback
    val mediaType = "application/json; charset=utf-8".toMediaType()
    val globalProps: Properties = MainApplication.appProperties

    override fun onFailure(call: Call, e: IOException) {
        callback.onVerificationFailure(call, e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including both early returns.
        response.use {
            if (!response.isSuccessful) {
                callback.onVerificationError(call, response, null)
                return
            }
            // A verdict missing customPayload or nextURL fails when the lateinit property is read,
            // and that failure is caught below like any parse error.
            val payload = try {
                Gson().fromJson(response.body!!.string(), VerificationResponsePayload::class.java)
                    .also { it.customPayload.nextURL } // a verdict without these fields is unreadable
            } catch (e: Exception) {
                callback.onVerificationError(call, response, e)
                return
            }
            callback.onVerificationSuccess(payload)
        }
    }
}
