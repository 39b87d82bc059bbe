/*
 * Holds typed references to the views of an inflated fragment_main, each found once by id when the
 * binding is built. Every one of those ids must therefore exist in the layout, or construction
 * fails on the non-null field. lifecycleOwner and avm are plain holders here. Assigning
 * mainFragment is what connects the arrows, the random-word image and the search icon to that
 * fragment's click handlers.
 */
package com.ralvavel.devilsdictionary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ralvavel.devilsdictionary.MainActivityViewModel
import com.ralvavel.devilsdictionary.R
import com.ralvavel.devilsdictionary.ui.MainFragment

/** What data binding would generate for fragment_main, written by hand. */
class FragmentMainBinding(val root: View) {
	val inputsearch: AutoCompleteTextView = root.findViewById(R.id.inputsearch)
	val randomWord: ImageView = root.findViewById(R.id.randomWord)
	val btnNext: ImageView = root.findViewById(R.id.btnNext)
	val btnPrev: ImageView = root.findViewById(R.id.btnPrev)
	val bkgImage: ImageView = root.findViewById(R.id.bkgImage)
	val scrollView: ScrollView = root.findViewById(R.id.scrollView)
	val txtMain: TextView = root.findViewById(R.id.txtMain)
	val txtMainWord: TextView = root.findViewById(R.id.txtMainWord)
	val txtMeaning: TextView = root.findViewById(R.id.txtMeaning)
	val txtMeaningWord: TextView = root.findViewById(R.id.txtMeaningWord)
	val txtExample: TextView = root.findViewById(R.id.txtExample)
	val txtExampleWord: TextView = root.findViewById(R.id.txtExampleWord)
	var lifecycleOwner: LifecycleOwner? = null
	var avm: MainActivityViewModel? = null

	/** Setting it wires the clicks that the layout's bindings would. */
	var mainFragment: MainFragment? = null
		set(fragment) {
			field = fragment
			// The listeners call the fragment captured at assignment, so assigning null leaves
			// listeners that do nothing instead of removing them.
			btnPrev.setOnClickListener { fragment?.clickPrev() }
			btnNext.setOnClickListener { fragment?.clickNext() }
			randomWord.setOnClickListener { fragment?.clickRandomWord() }
			// imgSearch has no field of its own, so its view is looked up again on every
			// assignment.
			root.findViewById<View>(R.id.imgSearch).setOnClickListener { fragment?.imgSearchClick() }
		}

	companion object {
		fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
			FragmentMainBinding(inflater.inflate(R.layout.fragment_main, parent, attachToParent))
	}
}
