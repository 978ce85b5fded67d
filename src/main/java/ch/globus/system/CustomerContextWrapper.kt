/*
 * Builds a context wrapper whose resources use the locale for a chosen Language, and also sets
 * that locale as the process default.
 */
package ch.globus.system

import android.content.Context
import android.content.ContextWrapper
import java.util.Locale

class CustomerContextWrapper(context: Context) : ContextWrapper(context) {
    companion object {
        fun create(context: Context, language: Language): CustomerContextWrapper {
            // Exhaustive over Language: a new enum value won't compile without a branch here.
            val locale = when (language) {
                Language.German -> Locale("")
                Language.French -> Locale("")
            }
            Locale.setDefault(locale)
            val configuration = context.resources.configuration
            configuration.setLocale(locale)
            val localeContext = context.createConfigurationContext(configuration)
            return CustomerContextWrapper(localeContext)
        }
    }
}
