/*
 * Wraps the billing client for the UI. Product details keyed by id and the set of owned ids live
 * in two state flows, and the per-product title, description, price, purchasability and ownership
 * flows are derived from them. The lifecycle observer fills products once billing connects.
 * reloadPurchases then copies ownership into the flow, into ApplicationGlobal's subscription
 * statics and into the app_id preferences. UI requests and outcomes travel as string resource ids
 * on messages, which the activity turns into dialogs or toasts.
 */
package com.ralvavel.devilsdictionary

import android.app.Activity
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

/**
 * The app's data layer: purchases through billing, and requests and messages for the UI as string resource ids.
 */
class DDRepository(private val context: Context) {

	val billingClient = BillingClient()
	private val skus = listOf("devilsdictionary", "devilsdictionary_annual")
	private val products = MutableStateFlow(mapOf<String, ProductDetails>())
	private val purchased = MutableStateFlow(setOf<String>())

	/**
	 * tryEmit succeeds without waiting while up to 8 ids are pending for a slow collector. With no
	 * collector at all, emitted ids are simply dropped, since there is no replay.
	 */
	val messages = MutableSharedFlow<Int>(extraBufferCapacity = 8)
	val billingFlowInProcess = MutableStateFlow(false)

	suspend fun sendMessage(message: Int) = messages.emit(message)

	/**
	 * These flows emit nothing until the product is present in products, because mapNotNull skips
	 * the null lookup.
	 */
	fun getSkuTitle(sku: String) = products.mapNotNull { it[sku]?.title }
	fun getSkuDescription(sku: String) = products.mapNotNull { it[sku]?.description }
	fun getSkuPrice(sku: String) = products.mapNotNull { it[sku]?.price }
	/**
	 * This is false both when billing does not list the product and when it is already owned.
	 */
	fun canPurchase(sku: String) = combine(products, purchased) { p, owned -> sku in p && sku !in owned }
	fun isPurchased(sku: String) = purchased.map { sku in it }

	fun buySku(activity: Activity, sku: String) {
		// It is set before the launch so that observers see the flow as running, and the callback
		// clears it whether the user paid or not.
		billingFlowInProcess.value = true
		billingClient.launchBillingFlow(activity, sku) { paid ->
			billingFlowInProcess.value = false
			if (paid) reloadPurchases() else messages.tryEmit(R.string.cancelled)
		}
	}

	/** Connects billing when the activity is created and reloads purchases each time it resumes. */
	val billingLifecycleObserver = object : DefaultLifecycleObserver {
		override fun onCreate(owner: LifecycleOwner) = billingClient.startConnection {
			// Keying by productId makes the sku lookups above plain map reads, and purchases are
			// reloaded only once billing has connected.
			products.value = billingClient.queryProductDetails(skus).associateBy { it.productId }
			reloadPurchases()
		}

		override fun onResume(owner: LifecycleOwner) = reloadPurchases()
	}

	/** Keeps the subscription that getUserStatus reads in step with the purchases billing reports. */
	fun reloadPurchases() {
		val owned = billingClient.queryPurchases()
		purchased.value = owned.toSet()
		// Any owned product counts as subscribed and the first one becomes purchasedPackage. With
		// none, purchasedPackage is the empty string.
		ApplicationGlobal.gIsSubscribed = owned.isNotEmpty()
		ApplicationGlobal.purchasedPackage = owned.firstOrNull() ?: ""
		// Each reload overwrites isSubscribed and SubscriptionSku, and apply writes them in the
		// background.
		context.getSharedPreferences(context.getString(R.string.app_id), Context.MODE_PRIVATE).edit()
			.putBoolean("isSubscribed", ApplicationGlobal.gIsSubscribed)
			.putString("SubscriptionSku", ApplicationGlobal.purchasedPackage).apply()
	}

	fun debugConsumePremium() {
		// Each id in the current snapshot is consumed, and the reload that follows makes the flows
		// and statics show them as gone.
		purchased.value.forEach { billingClient.consume(it) }
		reloadPurchases()
	}

	fun selectLanguage() { messages.tryEmit(R.string.language) }

	fun selectCountry() { messages.tryEmit(R.string.country) }

	fun iCloudSettings() { messages.tryEmit(R.string.icloud) }
}
