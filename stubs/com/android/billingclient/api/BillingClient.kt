// Stand-in for Google Play Billing, which is not served here; only the calls DDRepository makes. It lists the
// app's two products as the store would, starts with no purchases and ends every billing flow cancelled, unpaid.
// Only a test's own call to recordPurchase adds a purchase.
package com.android.billingclient.api

import android.app.Activity

class ProductDetails(val productId: String, val title: String, val description: String, val price: String)

class BillingClient {
	private val catalogue = listOf(
		ProductDetails("devilsdictionary", "Premium", "No ads, renewed monthly", "$0.99"),
		ProductDetails("devilsdictionary_annual", "Premium annual", "No ads, renewed yearly", "$7.99"))
	private val purchases = mutableSetOf<String>()

	fun startConnection(onReady: () -> Unit) = onReady()

	fun queryProductDetails(ids: List<String>) = catalogue.filter { it.productId in ids }

	fun queryPurchases() = purchases.toList()

	/** Reports whether the user paid: never, here. */
	fun launchBillingFlow(activity: Activity, productId: String, onResult: (Boolean) -> Unit) = onResult(false)

	fun consume(productId: String) = purchases.remove(productId)

	fun recordPurchase(productId: String) = purchases.add(productId)
}
