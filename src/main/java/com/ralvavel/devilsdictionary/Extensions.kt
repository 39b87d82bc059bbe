/*
 * Fetches a string resource as it reads in a chosen locale, rather than the device's current
 * locale.
 */
package com.ralvavel.devilsdictionary

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

class Extensions {
    fun Context.getLocaleStringResource(requestedLocale: Locale, resourceId: Int): String {
        val config = Configuration(resources.configuration)
        config.setLocale(requestedLocale)
        return createConfigurationContext(config).getText(resourceId).toString()
    }
}
