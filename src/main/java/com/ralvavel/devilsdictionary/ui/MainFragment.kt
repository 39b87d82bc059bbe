/*
 * Shows one dictionary entry at a time from ApplicationGlobal.wordSetList, where each entry is a
 * single string of fields joined by "%%%$", with the headword first and the text second. onResume
 * reloads the language, images, user status and the autocomplete list, then shows a word passed in
 * by a notification or restores the word that was showing before an ad. Autocomplete picks, next
 * and previous, swipes and the random word all end in displayWord, which stores the shown entry in
 * ApplicationGlobal.gSWord. clickNextPrev later reads gSWord back to find the entry's position in
 * the list.
 */
package com.ralvavel.devilsdictionary.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.navigation.NavigationView
import com.ralvavel.devilsdictionary.ApplicationGlobal
import com.ralvavel.devilsdictionary.MainActivityViewModel
import com.ralvavel.devilsdictionary.MakePurchaseViewModel
import com.ralvavel.devilsdictionary.R
import com.ralvavel.devilsdictionary.databinding.FragmentMainBinding
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random

class MainFragment : Fragment() {

    private val TAG = "DD:MainFragment"

    private lateinit var mainActivity : MainActivity
    /**
     * Set when displayWord opens an interstitial, so the next onResume redisplays gSWord without
     * rolling for another ad.
     */
    private var pauseForAd = false
    private var makePurchaseViewModel : MakePurchaseViewModel? = null
    private lateinit var appViewModel: MainActivityViewModel

    private lateinit var binding: FragmentMainBinding

    /**
     * Set in onCreateView when the activity intent carries "sWord", and cleared by the first
     * onResume that shows that word.
     */
    var launchFromNotification = false

    /**
     * These start as copies of the ApplicationGlobal values when the fragment is built;
     * getUserStatus overwrites isSubscribed, isTrial and isAdSupported on every resume.
     */
    private var isSubscribed = ApplicationGlobal.gIsSubscribed
    private var subsExpiryDate = ApplicationGlobal.subsExpiryDate
    private var isTrial = ApplicationGlobal.gIsTrial
    private var isAdSupported = ApplicationGlobal.gIsAdSupported

    /**
     * Derived in onResume from the selected language; it decides the arrow images and which swipe
     * direction means next.
     */
    private var isLeftToRight = true


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.v(TAG, "onCreateView")
        //get binding here
        binding = FragmentMainBinding.inflate(inflater, container, false)

        binding.lifecycleOwner = this.viewLifecycleOwner
        binding.mainFragment = this

        // check if launch is through notification
        val extras = requireActivity().intent.extras
        if (extras != null) {
            if (extras.containsKey("sWord")) {
                // The "!!" throws if the key is present but holds no string list.
                ApplicationGlobal.gSWord = extras.getStringArrayList("sWord")!!
                launchFromNotification = true
            }
        }

        // Detect move to left or right
        val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true claims the touch sequence, so the detector keeps receiving events and
            // onFling can fire.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // The start event can be null, and without it no distance can be measured.
                if (e1 == null)
                    return false

                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x

                try {
                    // Counts only a mostly horizontal fling of over 120 px at over 200 px/s, e.g.
                    // diffX -150, diffY 40, velocityX -800 calls swipedLeft; exceptions from the
                    // navigation are swallowed so the gesture still completes.
                    if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 120 && Math.abs(velocityX) > 200) {
                        if (diffX > 0) {
                            swipedRight()
                        } else {
                            swipedLeft()
                        }
                    }
                } catch (exception: Exception) {
                }

                return super.onFling(e1, e2, velocityX, velocityY)
            }

        })

        // The root view forwards every touch to the detector, which makes the whole screen
        // swipeable.
        binding.root.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null) {
                    return detector.onTouchEvent(event)
                } else
                    return false
            }
        })

        return binding.root


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.v(TAG, "onViewCreated")

        val appContainer = ( requireActivity().application as ApplicationGlobal).appContainer

        val avmFactory = MainActivityViewModel.MainActivityViewModelFactory(appContainer.dDRepository)
        // The view model is scoped to this fragment, and its factory injects the repository from
        // the application container.
        appViewModel = ViewModelProvider(this, avmFactory)
            .get(MainActivityViewModel::class.java)

        binding.avm = appViewModel

        mainActivity = activity as MainActivity

        binding.inputsearch.setSelectAllOnFocus(true)

    }

    /**
     * Finds the first entry starting with the word plus the separator, ignoring case, and splits
     * it into its non-empty fields, e.g. "abc" matches "Abc%%%$def%%%$" and returns ["Abc", "def"]
     * in the stored spelling. When nothing matches, the result ["abc", ""] makes displayWord show
     * the nothing-found text.
     */
    fun loadWord(inWord: String): List<String> {
        val wordSetList = ApplicationGlobal.wordSetList
        val filteredWordSetList = wordSetList.filter { it.startsWith(inWord + "%%%$", true) }
        return if (filteredWordSetList.size > 0) {
            filteredWordSetList[0].split("%%%$").filter { it.isNotEmpty() }
        } else {
            listOf(inWord, "")
        }
    }

    /**
     * On dismissal, passes "dismiss" to ApplicationGlobal.displayAlert together with the
     * fragment's activity, context and root view.
     */
    private inner class autoCompleteDismissListener : AutoCompleteTextView.OnDismissListener {
        override fun onDismiss() {
            ApplicationGlobal.displayAlert(
                requireActivity(),
                requireContext(),
                binding.root,
                "dismiss"
            )
        }
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

        val sharedPreferences =
            context?.getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE)

        // The "!!" throws when the fragment has no context, because the preferences are then null.
        ApplicationGlobal.selectedLanguage = sharedPreferences?.getString(
            "selectedLanguage",
            ApplicationGlobal.defaultLanguage
        )!!

        // For right-to-left languages this is false, which swaps the arrow images and the swipe
        // mapping.
        this.isLeftToRight =
            (TextUtils.getLayoutDirectionFromLocale(Locale(ApplicationGlobal.selectedLanguage)) ==
                    View.LAYOUT_DIRECTION_LTR)


        // load logo image in sidebar for the right language
        val navView: NavigationView = requireActivity().findViewById(R.id.nav_view)
        val headerView: View = navView.getHeaderView(0)
        val logoImg: ImageView = headerView.findViewById(R.id.imageLogo)
        // Drawables are looked up by name with the language as suffix, e.g. "logo66_en" for "en";
        // getIdentifier returns 0 when no such drawable exists.
        val imgName = "logo66_${ApplicationGlobal.selectedLanguage}"
        val logoId = this.resources.getIdentifier(
            imgName, "drawable",
            this.context?.packageName
        )
        logoImg.setImageResource(logoId)

        // load images for the app
        val logoInitialsId = this.resources.getIdentifier(
            "imggivemeaword_${ApplicationGlobal.selectedLanguage}", "drawable",
            requireContext().packageName
        )
        binding.randomWord.setImageResource(logoInitialsId)

        binding.btnNext.setImageResource(R.drawable.right)
        binding.btnPrev.setImageResource(R.drawable.left)
        if (!isLeftToRight) {
            binding.btnNext.setImageResource(R.drawable.left)
            binding.btnPrev.setImageResource(R.drawable.right)
        }

        // The entry views stay hidden until displayWord fills them.
        binding.txtMain.visibility = View.INVISIBLE
        binding.txtMainWord.visibility = View.INVISIBLE
        binding.txtMeaning.visibility = View.INVISIBLE
        binding.txtMeaningWord.visibility = View.INVISIBLE
        binding.txtExample.visibility = View.INVISIBLE
        binding.txtExampleWord.visibility = View.INVISIBLE

        getUserStatus()

        // Search and random word are off while the list loads; the load runs synchronously on this
        // thread, and both controls are turned back on right after it.
        binding.inputsearch.setEnabled(false)
        binding.randomWord.setEnabled(false)

        // load word list
        if (ApplicationGlobal.wordSetList.isEmpty()) {
            val res = ApplicationGlobal.getWordSetList(requireContext())
            ApplicationGlobal.wordSetList = res.first
            ApplicationGlobal.wordList = res.second
        }

        // reset search key and populate the autocomplete list
        binding.inputsearch.setEnabled(true)
        binding.randomWord.setEnabled(true)
        binding.inputsearch.setText("")
        val adapter = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_dropdown_item_1line, ApplicationGlobal.wordList
        )
        binding.inputsearch.setAdapter(adapter)
        // Picking a suggestion hides the keyboard and shows the entry found by loadWord.
        binding.inputsearch.setOnItemClickListener { parent, _, position, _ ->
            val selected = parent.getItemAtPosition(position) as String
            val imm =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.inputsearch.windowToken, 0)
            displayWord(loadWord(selected))
        }


        if (this.launchFromNotification) {
            // Shown once; later resumes keep whatever word is showing then.
            this.launchFromNotification = false
            binding.inputsearch.setText(ApplicationGlobal.gSWord[0], false)
            displayWord(ApplicationGlobal.gSWord)
        }

        // The fragment resumes once the ad closes; restoreAfterAd skips the ad roll, so the same
        // entry is shown again without a second ad.
        if (this.pauseForAd) {
            this.pauseForAd = false
            displayWord(ApplicationGlobal.gSWord, true)
        }

    }

    /**
     * Works out trial and ad status from the stored subscription flag and install date, then
     * writes isTrial back to preferences and to ApplicationGlobal. On the first run, today's date
     * is stored as the install date.
     */
    fun getUserStatus() {
        val sharedPreferences =
            getContext()?.getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE)!!

        this.isSubscribed = sharedPreferences.getBoolean("isSubscribed", false)
        this.isTrial = sharedPreferences.getBoolean("isTrial", true)
        ApplicationGlobal.purchasedPackage = sharedPreferences.getString("SubscriptionSku", "")!!
        val todaysDate: Long = Calendar.getInstance().getTimeInMillis()
        var installDate: Long = sharedPreferences.getLong("installDate", 0)
        if(installDate == 0L) {
            sharedPreferences.edit().putLong("installDate", todaysDate).apply()
            installDate = todaysDate
            ApplicationGlobal.installDate = installDate
            this.isTrial = !this.isSubscribed
        } else {
            ApplicationGlobal.installDate = installDate
            // Integer division truncates to whole days, so 47 hours since install count as 1 day.
            val gapDays: Long = (todaysDate - installDate) / (24 * 60 * 60 * 1000)
            // toInt throws NumberFormatException if the trialperiod resource is not a whole
            // number.
            val trialPeriod: Int = this.getString(R.string.trialperiod).toInt()
            this.isTrial = !this.isSubscribed && gapDays < trialPeriod
        }

        // Ads apply only when the user is neither in trial nor subscribed.
        this.isAdSupported = !this.isTrial && !this.isSubscribed
        sharedPreferences.edit().putBoolean("isTrial", this.isTrial).apply()
        ApplicationGlobal.gIsTrial = this.isTrial
        ApplicationGlobal.gIsAdSupported = this.isAdSupported


        Log.d(TAG, "App first install date " + Date(ApplicationGlobal.installDate))

    }

    fun clickPrev() {
        clickNextPrev(-1)
    }

    fun clickNext() {
        clickNextPrev(1)
    }

    /**
     * Rebuilds the stored entry string from the first two fields of gSWord, finds it in the list,
     * moves by incrementValue and clamps to the ends. With 100 entries at index 99, next gives
     * 100, which is clamped back to 99 and shows the same entry. An entry not found gives -1, so
     * next lands on 0 and previous on -2, which is clamped to 0.
     */
    fun clickNextPrev(incrementValue : Int) {
        val curSet : MutableList<String> = ApplicationGlobal.gSWord
        val wordSetList = ApplicationGlobal.wordSetList
        var wIndex = wordSetList.indexOf(curSet[0] + "%%%$" + curSet[1] + "%%%$")
        if (wIndex < wordSetList.size) {
            wIndex += incrementValue
        }
        if (wIndex > wordSetList.size - 1) {
            wIndex = wordSetList.size - 1
        }
        if (wIndex < 0) {
            wIndex = 0
        }
        // The split keeps a trailing empty field after the final separator; displayWord reads only
        // the first two fields.
        val newWordSet = ApplicationGlobal.wordSetList[wIndex].split("%%%$").toMutableList()
        displayWord(newWordSet)
        // A new entry always starts at the top of the scroll view.
        binding.scrollView.scrollTo(0,0)
    }

    /**
     * A right swipe goes to the previous entry in left-to-right languages and to the next one in
     * right-to-left languages.
     */
    fun swipedRight() {
        if (this.isLeftToRight) {
            clickPrev()
        } else {
            clickNext()
        }
    }

    fun swipedLeft() {
        if (this.isLeftToRight) {
            clickNext()
        } else {
            clickPrev()
        }
    }

    fun imgSearchClick() {
        binding.inputsearch.requestFocus()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.inputsearch, InputMethodManager.SHOW_IMPLICIT)
    }

    fun clickRandomWord() {
        // randomWord uses the same separator format as the list entries.
        displayWord(ApplicationGlobal.randomWord.split("%%%$").toMutableList())
    }

    fun displayWord(sWord: List<String>, restoreAfterAd: Boolean = false) {

        // The cast needs a List at runtime, and padding a short list below also needs it to accept
        // add.
        ApplicationGlobal.gSWord = sWord as MutableList<String>
        if (isAdSupported && !restoreAfterAd) {
            // Each display opens an ad with chance 1/gAdClicksRatio, e.g. a ratio of 5 gives about
            // one display in five; the word is still rendered underneath.
            if (Random().nextDouble() <= 1.0 / ApplicationGlobal.gAdClicksRatio) {
                this.pauseForAd = true
                this.mainActivity.showInterstitial()
            }
        }
        // Passing false to setText keeps the autocomplete dropdown from opening.
        if (sWord[0].trim() != "")
            binding.inputsearch.setText(sWord[0], false)
        else
            binding.inputsearch.setText("")

        // Pads a one-field entry so index 1 exists below.
        if (sWord.size < 2) {
            sWord.add("")
        }

        // An empty second field means no entry was found, so the nothing-found message is shown
        // and navigation is hidden.
        if (sWord[1].length > 0) {
            binding.txtMain.text = sWord[0]
            binding.txtMain.visibility = View.VISIBLE

            binding.btnNext.visibility = View.VISIBLE
            binding.btnPrev.visibility = View.VISIBLE
            binding.bkgImage.visibility = View.VISIBLE

            if (sWord[1].length > 1) {
                // Turns literal backslash-n sequences in the word data into real line breaks on
                // screen; the entry keeps them as stored, so its place in the list is still found.
                binding.txtMainWord.text = sWord[1].replace("\\n", System.getProperty("line.separator"))
                binding.txtMainWord.visibility = View.VISIBLE
            } else {
                binding.txtMainWord.visibility = View.INVISIBLE
            }
        } else {
            val nofound = String.format(getString(R.string.nothingfound) + " ${sWord[0]}")
            binding.txtMain.text = nofound
            binding.txtMain.visibility = View.VISIBLE

            binding.txtMainWord.visibility = View.INVISIBLE
            binding.btnNext.visibility = View.INVISIBLE
            binding.btnPrev.visibility = View.INVISIBLE
            binding.bkgImage.visibility = View.VISIBLE
        }

        // Hides previous on the first entry and next on the last; an entry missing from the list
        // gives index -1, which also hides previous.
        if ((sWord[0].length > 0) and (sWord[1].length > 0)) {
            val wordSetList = ApplicationGlobal.wordSetList
            val wIndex = wordSetList.indexOf(sWord[0] + "%%%$" + sWord[1] + "%%%$")
            if(wIndex <= 0) {
                binding.btnPrev.visibility = View.INVISIBLE
            } else if (wIndex >= wordSetList.size - 1) {
                binding.btnNext.visibility = View.INVISIBLE
            }
        } else {
            binding.btnNext.visibility = View.INVISIBLE
            binding.btnPrev.visibility = View.INVISIBLE
        }

    }


}
