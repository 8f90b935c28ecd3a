package app.firebase.exception

/** Thrown when a parsed analytics payload carries values the event does not accept. */
class PayloadValidationException(message: String) : Exception(message)
