/*
 * Keeps app-wide state. The application builds one AppContainer, and with it one DDRepository, in
 * onCreate. The companion holds process-wide settings, subscription and ad flags, and the loaded
 * word lists as statics that other code reads and writes directly. getWordSetList loads the words
 * file named after selectedLanguage, so that value has to be set before the call.
 */
package com.ralvavel.devilsdictionary

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import android.widget.Toast
import java.util.Locale

class AppContainer(context: Context) {
	val dDRepository = DDRepository(context)
}

class ApplicationGlobal : Application() {

	lateinit var appContainer: AppContainer

	override fun onCreate() {
		super.onCreate()
		appContainer = AppContainer(this)
	}

	companion object {
		/** The device language when a word list ships for it, else English. */
		val defaultLanguage: String = Locale.getDefault().language
			.takeIf { runCatching { R.raw::class.java.getField("words_$it") }.isSuccess } ?: "en"
		var selectedLanguage = defaultLanguage
		var gIsSubscribed = false
		var subsExpiryDate = 0L
		var gIsTrial = true
		var gIsAdSupported = false
		var gSWord: MutableList<String> = ArrayList()
		var wordSetList: List<String> = emptyList()
		var wordList: List<String> = emptyList()
		val randomWord: String
			get() = wordSetList.random()
		var installDate = 0L
		var purchasedPackage = ""
		var gAdClicksRatio = 5

		/** Reads raw resource words_<selectedLanguage>: the entries and the words they define. */
		fun getWordSetList(context: Context): Pair<List<String>, List<String>> {
			// When no such resource exists, getIdentifier returns 0 and openRawResource then
			// throws Resources.NotFoundException.
			val id = context.resources.getIdentifier("words_$selectedLanguage", "raw", context.packageName)
			val sets = context.resources.openRawResource(id).bufferedReader().readLines().filter { it.isNotBlank() }
			// Blank lines are dropped, and each word is the text before the first %%%$ (the whole
			// line if there is none), so both lists keep the same indexes. For example, a line
			// Apple%%%$definition yields the word Apple.
			return Pair(sets, sets.map { it.substringBefore("%%%$") })
		}

		fun displayAlert(activity: Activity, context: Context, view: View, message: String) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show()
		}
	}
}
