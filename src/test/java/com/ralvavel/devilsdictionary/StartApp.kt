/*
 * Launches MainActivity once under Robolectric, the way Android would, and reports what the user
 * would see. The visible search text, entry and definition and each arrow's visibility are printed
 * to standard output, and the whole window is drawn into target/screen.png. The optional sWord
 * system property becomes the same string-list extra that a notification supplies.
 */
package com.ralvavel.devilsdictionary

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ralvavel.devilsdictionary.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as Android would (with -DsWord=word,definition as a notification would), prints its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
	@Test
	fun start() {
		val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
		// The property is split on every comma, so a definition that itself contains a comma
		// arrives as more than two items.
		System.getProperty("sWord")?.let { intent.putStringArrayListExtra("sWord", ArrayList(it.split(","))) }
		val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
		shadowOf(Looper.getMainLooper()).idle()
		// Views that are not shown print as empty text, so the output lists only what is on
		// screen.
		fun text(id: Int) = activity.findViewById<TextView>(id).let { if (it.isShown) it.text else "" }
		fun shown(id: Int) = activity.findViewById<View>(id).isShown
		println("search: ${text(R.id.inputsearch)}\nentry: ${text(R.id.txtMain)}\n${text(R.id.txtMainWord)}")
		println("prev arrow: ${shown(R.id.btnPrev)}, next arrow: ${shown(R.id.btnNext)}")
		val root = activity.window.decorView.rootView
		// NATIVE graphics mode makes draw render real pixels, and the decor view already has its
		// size because setup ran.
		val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
		root.draw(Canvas(bitmap))
		// The target directory has to exist under the working directory, or opening the stream
		// throws. Quality 100 is ignored because PNG is lossless.
		File("target", "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
	}
}
