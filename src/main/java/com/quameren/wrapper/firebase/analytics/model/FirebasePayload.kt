package com.quameren.wrapper.firebase.analytics.model

/**
 * The type of every analytics payload the page sends. FirebaseTracker turns each property of a
 * payload into an event parameter named after the property.
 */
interface FirebasePayload
