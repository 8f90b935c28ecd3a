package com.quameren.wrapper.firebase.analytics.model

/**
 * The achievement_id values of unlock_achievement. The code names none, so this is a short list
 * the name implies, steps a member completes on the site: profile_completed, photo_uploaded,
 * first_message_sent. Constants are spelled as the page sends them, so the event parameter
 * (toString) carries the same string.
 */
enum class Achievement {
    profile_completed,
    photo_uploaded,
    first_message_sent
}
