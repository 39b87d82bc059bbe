// Stand-in for Google Mobile Ads, which is not served here; only the call MainActivity makes. Showing an ad opens
// a plain full-screen activity that closes on back.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

object InterstitialAd {
	fun show(activity: Activity) = activity.startActivity(Intent(activity, AdActivity::class.java))
}

class AdActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(TextView(this).apply { text = "Ad" })
	}
}
