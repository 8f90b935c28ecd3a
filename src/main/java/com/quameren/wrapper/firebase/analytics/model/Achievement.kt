package com.quameren.wrapper.firebase.analytics.model

/**
 * The achievement_id values of unlock_achievement, steps a member completes on the site:
 * profile_completed, photo_uploaded, first_message_sent, spelled as the page sends them.
 */
enum class Achievement {
    profile_completed,
    photo_uploaded,
    first_message_sent
}
