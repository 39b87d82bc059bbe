/*
 * Passes the activity's actions straight to a DDRepository, and exposes the repository's message
 * flow and its billing lifecycle observer. A nested factory builds the view model with that
 * repository, because ViewModelProvider cannot supply constructor arguments by itself.
 */
package com.ralvavel.devilsdictionary

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData

/**
 * View model for the UI.
 */
class MainActivityViewModel(private val dr: DDRepository) : ViewModel() {

	companion object {
		val TAG = "DD:${MainActivityViewModel::class.simpleName}"
	}

	/**
	 * Each read converts the repository flow into a new LiveData, so observers should keep one
	 * reference instead of reading this repeatedly.
	 */
	val messages: LiveData<Int>
		get() = dr.messages.asLiveData()

	fun debugConsumePremium() {
		dr.debugConsumePremium()
	}

	fun selectCountry() {
		dr.selectCountry()
	}

	fun selectLanguage() {
		dr.selectLanguage()
	}

	fun iCloudSettings() {
		dr.iCloudSettings()
	}

	fun reloadPurchases() {
		dr.reloadPurchases()
	}

	val billingLifecycleObserver: LifecycleObserver
		get() = dr.billingLifecycleObserver

	/**
	 * Factory for creating the view model
	 *
	 * @param dDRepository the repo
	 */
	@Suppress("UNCHECKED_CAST")
	class MainActivityViewModelFactory(private val dDRepository: DDRepository) :
		ViewModelProvider.Factory {
		/**
		 * Accepts only MainActivityViewModel or a supertype of it; any other class throws.
		 */
		override fun <T : ViewModel> create(modelClass: Class<T>): T {
			if (modelClass.isAssignableFrom(MainActivityViewModel::class.java)) {
				return MainActivityViewModel(dDRepository) as T
			}
			throw IllegalArgumentException("Unknown ViewModel class")
		}
	}
}
