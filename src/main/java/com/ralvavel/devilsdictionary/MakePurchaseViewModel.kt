/*
 * Backs the purchase screen: for a given sku it turns repository flows for title, description,
 * price, eligibility and ownership into LiveData, and hands purchase and message requests to the
 * repository. A companion map, filled once when the class is first loaded, pairs each known sku
 * with an icon drawable that SkuDetails reads.
 */
package com.ralvavel.devilsdictionary

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * View model for the UI.
 */
class MakePurchaseViewModel(private val dr: DDRepository) : ViewModel() {

	companion object {
		val TAG = "DD:MakePurchaseViewModel"
		/**
		 * Every sku passed to getSkuDetails needs an entry here.
		 */
		private val skuToResourceIdMap: MutableMap<String, Int> = HashMap()
		init {
			if (ApplicationGlobal.defaultLanguage == "en") {
				skuToResourceIdMap.put("devilsdictionary", R.drawable.subs_en_1)
				skuToResourceIdMap.put("devilsdictionary_annual", R.drawable.subs_en_2)
			} else {
				skuToResourceIdMap.put("devilsdictionary", R.drawable.subs_en_1)
				skuToResourceIdMap.put("devilsdictionary_annual", R.drawable.subs_en_2)
			}
		}
	}

	fun getSkuDetails(sku: String) =
		SkuDetails(sku, dr)

	class SkuDetails(val sku: String, dr: DDRepository) {
		val title: LiveData<String> = dr.getSkuTitle(sku).asLiveData()
		val description: LiveData<String> = dr.getSkuDescription(sku).asLiveData()
		val price: LiveData<String> = dr.getSkuPrice(sku).asLiveData()
		// A sku with no entry throws NullPointerException as soon as SkuDetails is constructed.
		val iconDrawableId: Int = skuToResourceIdMap[sku]!!
	}

	fun canBuySku(sku: String): LiveData<Boolean> = dr.canPurchase(sku).asLiveData()

	fun isPurchased(sku: String): LiveData<Boolean> = dr.isPurchased(sku).asLiveData()

	fun buySku(activity: Activity, sku: String) = dr.buySku(activity, sku)

	val billingFlowInProcess: LiveData<Boolean>
		get() = dr.billingFlowInProcess.asLiveData()

	fun sendMessage(message: Int) {
		// Launched in viewModelScope, so the send is cancelled if the view model is cleared before
		// it finishes.
		viewModelScope.launch {
			dr.sendMessage(message)
		}
	}

	/**
	 * Factory for creating the view model
	 *
	 * @param dDRepository the repo
	 */
	@Suppress("UNCHECKED_CAST")
	class MakePurchaseViewModelFactory(private val dDRepository: DDRepository) :
		ViewModelProvider.Factory {
		override fun <T : ViewModel> create(modelClass: Class<T>): T {
			if (modelClass.isAssignableFrom(MakePurchaseViewModel::class.java)) {
				return MakePurchaseViewModel(dDRepository) as T
			}
			// Any class not assignable from MakePurchaseViewModel ends up here.
			throw IllegalArgumentException("Unknown ViewModel class")
		}
	}
}
