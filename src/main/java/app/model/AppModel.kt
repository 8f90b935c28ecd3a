package app.model

/** The app-wide model: one instance per process, created on first use. */
class AppModel private constructor() {

    companion object {
        @Volatile
        private var instance: AppModel? = null

        @JvmStatic
        fun getInstance(): AppModel =
            instance ?: synchronized(this) {
                instance ?: AppModel().also { instance = it }
            }
    }
}
