/*
 * Hosts the main screen and turns repository messages into UI. onCreate builds
 * MainActivityViewModel over the app's DDRepository and registers billing's lifecycle observer.
 * Each message id is then routed either to a single-choice dialog for language, country or iCloud,
 * or to a toast of that string. Drawer items call view model methods whose requests come back as
 * these messages, and choose stores each pick in the app_id preferences. The application must be
 * ApplicationGlobal, because onCreate casts to it.
 */
package com.ralvavel.devilsdictionary.ui

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.navigation.NavigationView
import com.ralvavel.devilsdictionary.ApplicationGlobal
import com.ralvavel.devilsdictionary.Extensions
import com.ralvavel.devilsdictionary.MainActivityViewModel
import com.ralvavel.devilsdictionary.R
import java.util.Locale

class MainActivity : AppCompatActivity() {

	private lateinit var viewModel: MainActivityViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		val repository = (application as ApplicationGlobal).appContainer.dDRepository
		viewModel = ViewModelProvider(this, MainActivityViewModel.MainActivityViewModelFactory(repository))
			.get(MainActivityViewModel::class.java)
		// Registering the observer here lets it receive this activity's create and resume events,
		// which connect billing and reload purchases.
		lifecycle.addObserver(viewModel.billingLifecycleObserver)
		// Each read of messages makes a new LiveData, so it is read and observed once.
		viewModel.messages.observe(this) { message ->
			when (message) {
				R.string.language -> {
					// Every field of R.raw becomes a language code by dropping words_. For
					// example, words_ar gives ar, while a raw resource named otherwise would be
					// offered under its full name.
					val languages = R.raw::class.java.fields.map { it.name.removePrefix("words_") }
					// Each language is labelled with language_name as requested for that
					// language's own locale.
					val names = languages.map { with(Extensions()) { getLocaleStringResource(Locale(it), R.string.language_name) } }
					// The stored selectedLanguage preference wins as the preselected row, and the
					// current ApplicationGlobal value is used only when none is stored.
					choose(message, "selectedLanguage", languages, names, ApplicationGlobal.selectedLanguage) {
						// MainFragment loads the word list again when it finds it empty on resume.
						ApplicationGlobal.wordSetList = emptyList()
						val fragment = supportFragmentManager.findFragmentById(R.id.fragment)!!
						// Detaching and then reattaching with commitNow rebuilds the fragment's
						// view immediately, before the lambda returns.
						supportFragmentManager.beginTransaction().detach(fragment).commitNow()
						supportFragmentManager.beginTransaction().attach(fragment).commitNow()
					}
				}
				R.string.country -> resources.getStringArray(R.array.countries).toList()
					.let { choose(message, "selectedCountry", it, it, null) }
				// Booleans go through putBoolean, so the stored iCloud value is a Boolean that
				// indexOf can match against false or true on the next open.
				R.string.icloud -> choose(message, "iCloud", listOf(false, true),
					resources.getStringArray(R.array.icloud_choices).toList(), false)
				else -> ApplicationGlobal.displayAlert(this, this, window.decorView, getString(message))
			}
		}
		findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener {
			when (it.itemId) {
				R.id.language -> viewModel.selectLanguage()
				R.id.country -> viewModel.selectCountry()
				R.id.icloud -> viewModel.iCloudSettings()
				R.id.reload -> viewModel.reloadPurchases()
				R.id.consume -> viewModel.debugConsumePremium()
			}
			// The drawer closes and true is returned for every item, including ids not matched
			// above.
			findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
			true
		}
	}

	/** Lets the user pick one of values, shown as names, and stores it under key in the app_id preferences. */
	private fun choose(title: Int, key: String, values: List<Any>, names: List<String>, current: Any?, then: () -> Unit = {}) {
		val preferences = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE)
		AlertDialog.Builder(this).setTitle(title)
			.setSingleChoiceItems(names.toTypedArray(), values.indexOf(preferences.all[key] ?: current)) { dialog, i ->
				val value = values[i]
				// Any other value is stored as text, so a value of another type would not match on
				// the next open and would leave no row selected.
				preferences.edit().apply { if (value is Boolean) putBoolean(key, value) else putString(key, "$value") }.apply()
				dialog.dismiss()
				then()
			}.show()
	}

	fun showInterstitial() = InterstitialAd.show(this)
}
