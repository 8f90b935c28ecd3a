package app.firebase.exception

/** Thrown when a page's analytics payload cannot be parsed into its payload class. */
class AnalyticsPayloadException(message: String) : Exception(message)
