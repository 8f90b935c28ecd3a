/*
 * Turns analytics calls from a JavaScript bridge into Firebase Analytics events and user
 * properties. logEvent hands the event type and JSON payload to buildBundle, which picks a payload
 * class by type. The payload is parsed with Gson in parsePayload, and payment and registration
 * payloads are checked in validatePayload. The result is flattened into a Bundle by reflection in
 * toBundle. Parse failures, validation failures and empty bundles go to Raygun through
 * reportError, and logEvent then returns false; setUserProperty forwards only keys that match a
 * TrackedUser field name.
 */
package app.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.webkit.JavascriptInterface
import app.firebase.exception.AnalyticsPayloadException
import app.firebase.exception.PayloadValidationException
import app.model.AppModel
import com.quameren.wrapper.firebase.analytics.model.Achievement
import com.quameren.wrapper.firebase.analytics.model.AchievementPayload
import com.quameren.wrapper.firebase.analytics.model.CustomEvents
import com.quameren.wrapper.firebase.analytics.model.FirebasePayload
import com.quameren.wrapper.firebase.analytics.model.MembershipGrade
import com.quameren.wrapper.firebase.analytics.model.MembershipLength
import com.quameren.wrapper.firebase.analytics.model.MembershipLengthDeserializer
import com.quameren.wrapper.firebase.analytics.model.Method
import com.quameren.wrapper.firebase.analytics.model.PaymentPayload
import com.quameren.wrapper.firebase.analytics.model.RegistrationPayload
import com.quameren.wrapper.firebase.analytics.model.SignUpMethod
import com.quameren.wrapper.firebase.analytics.model.TrackedUser
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import com.raygun.raygun4android.RaygunClient
import java.util.Currency
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class FirebaseTracker(val mContext: Context) {

    val mFirebaseAnalytics: FirebaseAnalytics = Firebase.analytics

    /**
     * Returns true only for a three-character string that equals a currency code known to the
     * runtime, compared case-sensitively, so null, "eur" and "EURO" all give false.
     */
    fun isValidCurrency(currencyStr: String?): Boolean {
        val currencySet = Currency.getAvailableCurrencies()
        val availableCurrencies: Boolean

        if (currencyStr != null && currencyStr.length == 3) {
            availableCurrencies = if (currencySet.isNotEmpty()) {
                currencySet.any { currencyStr == it.currencyCode }
            } else {
                false
            }
        } else {
            availableCurrencies = false
        }

        return availableCurrencies
    }

    /**
     * Sends the exception to Raygun with no tags and with the event type and raw payload as custom
     * data. The class lookup is a probe: if the indicator class can be loaded, as when it is on
     * the test classpath, nothing is sent.
     */
    fun reportError(type: String, payload: String, e: Exception) {
        val extraData = mutableMapOf<String?, Any?>(
            Pair("type", type),
            Pair("payload", payload)
        )

        val instrumentationPresent = try {
            Class.forName("com.quameren.wrapper.InstrumentationTestIndicator")
            true
        } catch (e: Exception) {
            false
        }

        if (!instrumentationPresent) {
            RaygunClient.send(e, ArrayList<String>(), extraData)
        }
    }

    /**
     * Parse and validation exceptions pass straight to the caller, where logEvent catches them.
     * Any type not listed yields an empty Bundle, and achievement payloads are not validated.
     */
    fun buildBundle(type: String, payload: String): Bundle {
        val payloadBundle = try {
            when {
                (type == "sign_up" || type == CustomEvents.SIGN_UP_MALE || type == CustomEvents.SIGN_UP_FEMALE) -> validatePayload(
                    parsePayload(
                        payload,
                        RegistrationPayload::class.java
                    )
                ).toBundle()
                (type == "unlock_achievement") -> parsePayload(
                    payload,
                    AchievementPayload::class.java
                ).toBundle()
                (type == "ecommerce_purchase" || type == "purchase") -> validatePayload(
                    parsePayload(
                        payload,
                        PaymentPayload::class.java
                    )
                ).toBundle()
                else -> Bundle()
            }
        } catch (e: AnalyticsPayloadException) {
            throw e
        } catch (e: PayloadValidationException) {
            throw e
        }
        // Sign-up and achievement bundles need at least one entry, but purchase bundles need at
        // least two. For example, a purchase that flattens to only value=9.99 becomes an empty
        // Bundle, which logEvent then reports.
        return when {
            (type == "sign_up" || type == CustomEvents.SIGN_UP_MALE || type == CustomEvents.SIGN_UP_FEMALE) -> if (payloadBundle.size() > 0) {
                payloadBundle
            } else {
                Bundle()
            }
            (type == "unlock_achievement") -> if (payloadBundle.size() > 0) {
                payloadBundle
            } else {
                Bundle()
            }
            (type == "ecommerce_purchase" || type == "purchase") -> if (payloadBundle.size() > 1) {
                payloadBundle
            } else {
                Bundle()
            }
            else -> Bundle()
        }
    }

    /**
     * Uses the custom MembershipLength deserializer. Any failure is replaced by
     * AnalyticsPayloadException without the original cause, including malformed JSON and a result
     * that is not a FirebasePayload.
     */
    fun parsePayload(payload: String, parsingClass: Class<*>): FirebasePayload {
        return try {
            val gson = GsonBuilder().apply {
                registerTypeAdapter(MembershipLength::class.java, MembershipLengthDeserializer())
                serializeNulls()
            }.create()
            gson.fromJson(
                payload,
                parsingClass
            ) as FirebasePayload
        } catch (e: Exception) {
            throw AnalyticsPayloadException("Firebase Analytics - Payload Parsing failed")
        }
    }

    /**
     * Reads every member property by reflection, with isAccessible letting private ones be read,
     * and uses the property name as the Bundle key. Empty strings and null values are left out,
     * and values of types not matched below are ignored. MembershipLength is stored as its Int
     * membershipLength, Double as a double, and the other matched types as their toString text.
     */
    fun FirebasePayload.toBundle(): Bundle = Bundle().apply {
        val payloadClass = this@toBundle.javaClass.kotlin
        payloadClass.memberProperties.forEach { property ->
            property.isAccessible = true
            when (val propertyValue = property.get(this@toBundle)) {
                is String -> {
                    if (propertyValue != "") {
                        putString(property.name, propertyValue)
                    }
                }
                is Achievement, is MembershipGrade -> putString(
                    property.name,
                    propertyValue.toString()
                )
                is SignUpMethod?, is Method? -> if (propertyValue != null) {
                    putString(property.name, propertyValue.toString())
                }
                is MembershipLength -> putInt(property.name, propertyValue.membershipLength)
                is Double -> putDouble(property.name, propertyValue)
            }
        }
    }

    /**
     * A payment needs a valid currency and a value above zero, so currency "USD" with value 0.0
     * throws. A registration checks each field only when it is non-null, so a payload with neither
     * passes unchanged.
     */
    fun validatePayload(parsedPayload: FirebasePayload): FirebasePayload {
        when (parsedPayload) {
            is PaymentPayload -> if (!isValidCurrency(parsedPayload.currency) || !(parsedPayload.value > 0)) {
                throw PayloadValidationException("Firebase Analytics - Payment Payload: currency and value both have to be valid")
            }
            is RegistrationPayload -> if ((parsedPayload.currency != null && !isValidCurrency(
                    parsedPayload.currency
                )) ||
                (parsedPayload.value != null && !(parsedPayload.value > 0))
            ) {
                throw PayloadValidationException("Firebase Analytics - Registration Payload: currency and value both have to be valid")
            }
        }
        return parsedPayload
    }

    @JavascriptInterface
    fun logEvent(type: String, payload: String): Boolean {
        try {
            val payloadBundle = buildBundle(type, payload)
            return if (payloadBundle.size() > 0) {
                mFirebaseAnalytics.logEvent(type, payloadBundle)
                true
            } else {
                reportError(
                    type,
                    payload,
                    Exception("Firebase Analytics logEvent Bundle was constructed wrongly")
                )
                false
            }
        } catch (e: AnalyticsPayloadException) {
            reportError(type, payload, e)
        } catch (e: PayloadValidationException) {
            reportError(type, payload, e)
        }
        return false
    }

    @JavascriptInterface
    fun setUserId(value: String) {
        // An empty string clears the user id by passing null instead.
        mFirebaseAnalytics.setUserId(if (value.isNotEmpty()) value else null)
    }

    @JavascriptInterface
    fun setUserProperty(key: String, value: String): Boolean {
        // The key must equal the fieldName of some TrackedUser entry; otherwise nothing is set and
        // the call is reported.
        val userFieldName = TrackedUser.values().any { key == it.fieldName }
        if (userFieldName) {
            when (key) {
                "gender" -> if (value.isNotEmpty()) {
                    AppModel.getInstance()
                }
                "age" -> if (value.isNotEmpty() && value.toIntOrNull() != null) {
                    AppModel.getInstance()
                    value.toInt()
                }
                "lang" -> if (value.isNotEmpty()) {
                    AppModel.getInstance()
                }
                "potentialPayingCustomer" -> if (value.isNotEmpty() && value.toIntOrNull() != null) {
                    AppModel.getInstance()
                    value.toInt()
                }
                "membergrade" -> if (value.isNotEmpty()) {
                    AppModel.getInstance()
                }
            }
            // Only gender and age are renamed, to user_gender and user_age; other keys are used as
            // given. An empty value is sent as null, which clears the property.
            val mappedName = when (key) {
                "gender" -> "user_gender"
                "age" -> "user_age"
                else -> key
            }
            mFirebaseAnalytics.setUserProperty(mappedName, if (value.isNotEmpty()) value else null)
            return true
        } else {
            // Unknown keys are reported with the field and value as custom data. The same
            // test-indicator check as in reportError suppresses the send.
            val extraData = mutableMapOf<String?, Any?>(
                Pair("field", key),
                Pair("payload", value)
            )

            val instrumentationPresent = try {
                Class.forName("com.quameren.wrapper.InstrumentationTestIndicator")
                true
            } catch (e: Exception) {
                false
            }

            if (!instrumentationPresent) {
                RaygunClient.send(
                    Exception("Firebase Analytics setUserProperty is using a non-existing TrackedUser property"),
                    ArrayList<String>(),
                    extraData
                )
            }
        }
        return false
    }
}
