package com.quameren.wrapper.firebase.analytics.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads a membership length from its month count, a JSON number or numeric string (12 or "12").
 * Any other count or value fails the parse.
 */
class MembershipLengthDeserializer : JsonDeserializer<MembershipLength> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): MembershipLength {
        val months = json.asInt
        return MembershipLength.values().firstOrNull { it.membershipLength == months }
            ?: throw JsonParseException("Unknown membership length: $json")
    }
}
