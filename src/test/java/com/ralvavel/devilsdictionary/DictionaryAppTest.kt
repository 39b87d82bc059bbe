/*
 * Drives MainActivity under Robolectric and checks the main screen, stepping through words,
 * notification extras, purchases, the trial and ads, and the language, country and iCloud dialogs.
 * Every test calls start, which brings the activity to resumed and drains the main looper. Helpers
 * then act on views and pump the looper again through idle. reset clears the statics that would
 * otherwise carry between tests. The expected texts come from the app's word files, billing
 * catalogue and string resources.
 */
package com.ralvavel.devilsdictionary

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import com.google.android.gms.ads.AdActivity
import com.google.android.material.navigation.NavigationView
import com.ralvavel.devilsdictionary.ui.MainActivity
import com.ralvavel.devilsdictionary.ui.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DictionaryAppTest {
	private lateinit var controller: ActivityController<MainActivity>
	private val activity get() = controller.get()
	private val app get() = RuntimeEnvironment.getApplication() as ApplicationGlobal
	private val prefs get() = app.getSharedPreferences(app.getString(R.string.app_id), Context.MODE_PRIVATE)
	private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragment) as MainFragment
	/**
	 * This is one day in milliseconds, 86,400,000, used to move installDate back.
	 */
	private val day = 24 * 60 * 60 * 1000L

	@Before
	fun reset() {
		// Statics outlive each test's application, as they would not outlive a process.
		ApplicationGlobal.wordSetList = emptyList()
		// Tests lower this to 1 so that an ad can open on the first counted pick, and 5 restores
		// the value ApplicationGlobal starts with.
		ApplicationGlobal.gAdClicksRatio = 5
	}

	private fun start(intent: Intent? = null) {
		// setup runs create, start, post-create and resume, so billing has connected and purchases
		// are loaded by the time it returns.
		controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
		idle()
	}

	private fun idle() = shadowOf(Looper.getMainLooper()).idle()
	private fun <T : View> view(id: Int): T = activity.findViewById(id)
	private fun text(id: Int) = view<TextView>(id).text.toString()
	private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
	private fun image(view: ImageView) = shadowOf(view.drawable).createdFromResId
	private fun logo() = image(view<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById(R.id.imageLogo))
	/**
	 * observeForever makes the LiveData start producing, and idle lets the posted value arrive
	 * before value is read.
	 */
	private fun <T> LiveData<T>.now(): T? = also { observeForever {} }.also { idle() }.value
	/**
	 * performIdentifierAction reaches the NavigationView listener that MainActivity installs, and
	 * idle lets any resulting dialog or message settle.
	 */
	private fun drawer(item: Int) = view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0).also { idle() }
	private fun restartTrial(daysAgo: Int) {
		// Moves installDate back by daysAgo days, then pauses and resumes so that resume-time code
		// reads the new date. For example, 30 stores now minus 2,592,000,000 ms.
		prefs.edit().putLong("installDate", System.currentTimeMillis() - daysAgo * day).apply()
		controller.pause().resume()
	}

	/** Picks word from the search box's dropdown. */
	private fun pick(word: String) {
		val search = view<AutoCompleteTextView>(R.id.inputsearch)
		// The item listener is called directly with a ListView that carries the search adapter, at
		// the word's index in wordList. This assumes the adapter lists the words in wordList
		// order.
		search.onItemClickListener.onItemClick(ListView(activity).apply { adapter = search.adapter },
			null, ApplicationGlobal.wordList.indexOf(word), 0)
	}

	/** A horizontal fling by dx pixels over the empty lower part of the main screen. */
	private fun swipe(dx: Float) {
		val root = fragment.requireView()
		val t = SystemClock.uptimeMillis()
		// y stays 10 px above the root's bottom edge, in the empty area below the entry text.
		val y = root.height - 10f
		// The three events are 20 ms apart, moving by dx/2 and then by dx. In English, a negative
		// dx goes to the next entry and a positive one to the previous entry.
		listOf(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160f, y, 0),
			MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160f + dx / 2, y, 0),
			MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160f + dx, y, 0)).forEach { root.dispatchTouchEvent(it) }
	}

	/** Picks item from the list that the drawer's menu item opens. */
	private fun choose(menuItem: Int, item: String) {
		drawer(menuItem)
		val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
		// The row whose adapter item equals item is clicked, and first throws if the dialog has no
		// such row.
		list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == item }, 0)
		idle()
	}

	@Test
	fun startShowsDrawerLogoAndMainScreen() {
		start()
		assertEquals(R.drawable.logo66_en, logo())
		assertEquals(R.drawable.imggivemeaword_en, image(view(R.id.randomWord)))
		assertEquals(R.drawable.right, image(view(R.id.btnNext)))
		assertTrue(shown(R.id.inputsearch))
		// Before any lookup only the search box shows, while the entry text and both arrows stay
		// hidden.
		assertFalse(shown(R.id.txtMain) || shown(R.id.btnNext) || shown(R.id.btnPrev))
	}

	@Test
	fun lookUpWordOrNothingFound() {
		start()
		pick("Apple")
		assertEquals("Apple", text(R.id.txtMain))
		assertEquals("A round fruit that keeps the doctor busy elsewhere.", text(R.id.txtMainWord))
		// Apple is the first entry, so only the next arrow shows.
		assertFalse(shown(R.id.btnPrev))
		assertTrue(shown(R.id.btnNext))
		// Zebra is not in the list, so it goes through loadWord directly rather than pick, whose
		// index would be -1.
		fragment.displayWord(fragment.loadWord("Zebra"))
		assertEquals("Nothing found for Zebra", text(R.id.txtMain))
		assertTrue(shown(R.id.txtMain))
		assertFalse(shown(R.id.btnNext))
		assertFalse(shown(R.id.btnPrev))
	}

	@Test
	fun arrowsAndSwipesStepThroughEntriesClampedAtEnds() {
		start()
		pick("Book")
		assertEquals("Paper that talks.\nRead it twice.", text(R.id.txtMainWord))
		assertTrue(shown(R.id.btnPrev))
		view<View>(R.id.btnNext).performClick()
		assertEquals("Cat", text(R.id.txtMain))
		swipe(-200f)
		assertEquals("Coffee", text(R.id.txtMain))
		// By these expectations, Coffee is at index 3 and Friend, the last entry, at index 6. The
		// fourth next click is therefore clamped and leaves the next arrow hidden. Door sits at 5,
		// exactly five previous steps from Apple at 0.
		repeat(4) { view<View>(R.id.btnNext).performClick() }
		assertEquals("Friend", text(R.id.txtMain))
		assertFalse(shown(R.id.btnNext))
		swipe(200f)
		assertEquals("Door", text(R.id.txtMain))
		repeat(5) { view<View>(R.id.btnPrev).performClick() }
		assertEquals("Apple", text(R.id.txtMain))
	}

	@Test
	fun randomWordImageShowsAnEntry() {
		start()
		view<View>(R.id.randomWord).performClick()
		// Because the word is chosen at random, the test only requires it to be one of wordList.
		assertTrue(text(R.id.txtMain) in ApplicationGlobal.wordList)
		assertTrue(shown(R.id.txtMainWord))
	}

	@Test
	fun searchIconFocusesSearchAndRaisesKeyboard() {
		start()
		view<View>(R.id.imgSearch).performClick()
		assertTrue(view<View>(R.id.inputsearch).hasFocus())
		// The shadow InputMethodManager records whether soft input was asked to show.
		assertTrue(shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
	}

	@Test
	fun notificationExtraShowsThatEntry() {
		start(Intent(app, MainActivity::class.java)
			.putStringArrayListExtra("sWord", arrayListOf("Cat", "A small animal that owns a house.")))
		assertEquals("Cat", text(R.id.inputsearch))
		assertEquals("Cat", text(R.id.txtMain))
		assertTrue(shown(R.id.btnPrev) && shown(R.id.btnNext))
		// With the ratio at 1 and the trial ended, the resume after arriving from the notification
		// still has to start no ad activity.
		ApplicationGlobal.gAdClicksRatio = 1
		restartTrial(30)
		assertNull(shadowOf(activity).nextStartedActivity)
	}

	@Test
	fun skuDetailsThroughMakePurchaseViewModel() {
		start()
		// A separate view model over the app's repository, whose products were loaded during
		// start.
		val details = MakePurchaseViewModel(app.appContainer.dDRepository).getSkuDetails("devilsdictionary_annual")
		assertEquals("Premium annual", details.title.now())
		assertEquals("No ads, renewed yearly", details.description.now())
		assertEquals("$7.99", details.price.now())
		assertEquals(R.drawable.subs_en_2, details.iconDrawableId)
	}

	@Test
	fun buySkuEndsUnpaidWithAMessage() {
		start()
		val model = MakePurchaseViewModel(app.appContainer.dDRepository)
		model.buySku(activity, "devilsdictionary")
		idle()
		// The billing flow here reports unpaid, so the product stays unowned, billingFlowInProcess
		// is false again and the cancelled message reaches the activity as a toast.
		assertFalse(model.isPurchased("devilsdictionary").now()!!)
		assertFalse(model.billingFlowInProcess.now()!!)
		assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast())
		// Any message id that MainActivity does not turn into a dialog ends as a toast of that
		// string.
		model.sendMessage(R.string.reload)
		idle()
		assertEquals("Restore purchases", ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun recordedPurchaseEndsTrialAndAdsUntilConsumed() {
		start()
		val model = MakePurchaseViewModel(app.appContainer.dDRepository)
		// recordPurchase only adds to the client's own set, and the drawer's reload item is what
		// makes the repository read it.
		app.appContainer.dDRepository.billingClient.recordPurchase("devilsdictionary")
		drawer(R.id.reload)
		// Even 30 days after install, an owned product keeps both the trial and ads off.
		restartTrial(30)
		assertTrue(model.isPurchased("devilsdictionary").now()!!)
		assertFalse(model.canBuySku("devilsdictionary").now()!!)
		assertFalse(ApplicationGlobal.gIsTrial || ApplicationGlobal.gIsAdSupported)
		drawer(R.id.consume)
		// After consume, a resume lets resume-time code see that the subscription is gone. Ads
		// return because the trial already ended.
		controller.pause().resume()
		assertTrue(model.canBuySku("devilsdictionary").now()!!)
		assertTrue(ApplicationGlobal.gIsAdSupported)
	}

	@Test
	fun firstRunStartsTrialAndAdsFollowIt() {
		start()
		assertTrue(prefs.getLong("installDate", 0) > 0)
		assertTrue(ApplicationGlobal.gIsTrial)
		assertFalse(ApplicationGlobal.gIsAdSupported)
		// Moving back exactly trialperiod days is already enough to end the trial.
		restartTrial(app.getString(R.string.trialperiod).toInt())
		assertFalse(ApplicationGlobal.gIsTrial)
		assertTrue(ApplicationGlobal.gIsAdSupported)
	}

	@Test
	fun adOpensAfterTrialAndWordShowsAgainWhenItCloses() {
		start()
		ApplicationGlobal.gAdClicksRatio = 1
		pick("Cat")
		// During the trial no ad opens, even at ratio 1.
		assertNull(shadowOf(activity).nextStartedActivity)
		restartTrial(30)
		pick("Door")
		assertEquals(AdActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
		// Resuming, as happens when the ad activity closes, must show Door again.
		controller.pause().resume()
		assertEquals("Door", text(R.id.txtMain))
		assertTrue(shown(R.id.txtMain))
	}

	@Test
	fun choosingArabicShowsArabicWordsLogoAndSwappedArrows() {
		start()
		// The dialog row is matched by the language's own name, the way MainActivity labels it.
		choose(R.id.language, "العربية")
		assertEquals(R.drawable.logo66_ar, logo())
		assertEquals(R.drawable.imggivemeaword_ar, image(view(R.id.randomWord)))
		// In Arabic the next button shows the left arrow image, and a leftward swipe still moves
		// on to another entry.
		assertEquals(R.drawable.left, image(view(R.id.btnNext)))
		pick("صديق")
		assertEquals("من يعرفك ويبقى.", text(R.id.txtMainWord))
		swipe(-200f)
		assertEquals("باب", text(R.id.txtMain))
	}

	@Test
	fun countryAndICloudChoicesAreStored() {
		start()
		choose(R.id.country, "EG")
		choose(R.id.icloud, "On")
		assertEquals("EG", prefs.getString("selectedCountry", null))
		assertTrue(prefs.getBoolean("iCloud", false))
	}

	@Test
	fun localeStringResourceGivesTheRequestedLocale() {
		// Asking for ar gives the Arabic name, while the application's plain getString still gives
		// English.
		assertEquals("العربية", with(Extensions()) { app.getLocaleStringResource(Locale("ar"), R.string.language_name) })
		assertEquals("English", app.getString(R.string.language_name))
	}
}
