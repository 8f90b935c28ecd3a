package com.quameren.wrapper.firebase.analytics.model

/** Payload of unlock_achievement. An id that is not an Achievement parses to null. */
data class AchievementPayload(
        val achievement_id: Achievement?
) : FirebasePayload
