package settings

import java.util.Locale

/** App settings kept in memory; the knowledge-base language starts as the device's. */
class SettingsStore private constructor() {
    @Volatile
    private var resourceLanguage: String = Locale.getDefault().language

    fun getResourceLanguage(): String = resourceLanguage

    fun setResourceLanguage(language: String) {
        resourceLanguage = language
    }

    companion object {
        private val instance = SettingsStore()

        fun getInstance(): SettingsStore = instance
    }
}
