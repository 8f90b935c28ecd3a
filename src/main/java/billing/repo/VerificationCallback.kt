package billing.repo

import com.quameren.wrapper.billing.model.VerificationResponsePayload
import okhttp3.Call
import okhttp3.Response
import java.io.IOException

/** The app server's verdict on a purchase sent for verification. */
interface VerificationCallback {
    /** The server answered 2xx with a readable verdict. */
    fun onVerificationSuccess(verificationResponse: VerificationResponsePayload)

    /** The server answered another status, or a body that could not be read (exception). */
    fun onVerificationError(call: Call, response: Response, exception: Exception?)

    /** The server could not be reached. */
    fun onVerificationFailure(call: Call, exception: IOException)
}
