/*
 * Gathers UI helpers shared by the activities: messages shown through a separate toast activity,
 * control buttons and state drawables built from loaded bitmaps, color and time formatting,
 * immersive mode and a yes/no dialog. The dialog listeners call back through immerseAndRun, so the
 * navigation bar is hidden again before each callback runs. runOnMainThreadAndWait pairs a lock
 * wait on the caller's thread with a notify sent once the main-thread work has finished.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.util.StateSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.asset.AssetLoader
import app.util.MiscUtils
import com.calnozo.sudoku.R
import com.calnozo.sudoku.ToastActivity
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

object UiHelper {
	/**
	 * StateListDrawable picks the first entry that matches, so the wildcard must stay last as the
	 * released fallback; the disabled image matches through the negated enabled attribute.
	 */
	private val stateButtonData: Array<Pair<IntArray, String>> = arrayOf(
		intArrayOf(-android.R.attr.state_enabled) to "ctrl_btn_dsbl",
		intArrayOf(android.R.attr.state_selected) to "ctrl_btn_prsd",
		intArrayOf(android.R.attr.state_pressed) to "ctrl_btn_prsd",
		StateSet.WILD_CARD to "ctrl_btn_rlsd"
	)
	/**
	 * Indexed in step with the negative, positive button order in DialogShowListener.
	 */
	private val dialogTextColors: IntArray = intArrayOf(R.color.dialogTextCancel, R.color.dialogTextOK)

	fun showMessageById(context: Context, messageId: Int, duration: Int = Toast.LENGTH_SHORT, isApp: Boolean = true) {
		showToastMessage(context.applicationContext, context.getText(messageId), duration, isApp)
	}

	/**
	 * The message goes to ToastActivity as intent extras rather than to a Toast. With isApp,
	 * NEW_TASK lets a non-activity context start it, and MULTIPLE_TASK makes a fresh task each
	 * time.
	 */
	fun showToastMessage(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT, isApp: Boolean = true) {
		val intent = Intent(context, ToastActivity::class.java)
		if (isApp) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
		}
		intent.putExtra("com.calnozo.sudoku.Value1", message)
		intent.putExtra("com.calnozo.sudoku.Value2", duration)
		context.startActivity(intent)
	}

	/**
	 * Looks each button up by id in layout, or in the activity when layout is null, and gives it a
	 * left icon scaled to the control text height; buttons whose view or bitmap is missing are
	 * skipped, so the result can be shorter than buttonData.
	 */
	fun createCtrlButtons(context: Context, buttonData: Array<Pair<Int, String>>, layout: View?): Array<Button> {
		val res = context.resources
		val h = res.getDimensionPixelSize(R.dimen.ctrlButtonTextSize)
		val list = mutableListOf<Button>()

		for (entry in buttonData) {
			val button = if (layout == null) {
				(context as Activity).findViewById<Button>(entry.first)
			} else {
				layout.findViewById<Button>(entry.first)
			} ?: continue
			val bitmap = AssetLoader.sharedInstance.loadBitmap(context, entry.second) ?: continue
			// Example: a 64x32 bitmap with h = 48 gives w = 64 * 48 / 32 = 96.
			val w = bitmap.width * h / bitmap.height // calculate keeping aspect ratio
			val drawable = BitmapDrawable(res, Bitmap.createScaledBitmap(bitmap, w, h, true))
			val x = button.paddingLeft // distance between the left edge of view and the drawable
			button.compoundDrawablePadding += x // set total padding to give the text some room
			drawable.setBounds(x, 0, x + w, h) // don't forget calling setBounds(), otherwise the drawable will not be displayed
			button.setCompoundDrawables(drawable, null, null, null)
			list.add(button)
		}
		return list.toTypedArray()
	}

	/**
	 * Tints each mask bitmap from stateButtonData by multiplying it with colorA; the selected
	 * entry uses colorB, and when colorB is null the continue leaves it out, so a selected button
	 * falls through to the later entries.
	 */
	fun createStateDrawable(context: Context, colorA: Int, colorB: Int?): Drawable {
		val filterA: ColorFilter = LightingColorFilter(colorA, 0)
		val filterB: ColorFilter? = if (colorB != null) LightingColorFilter(colorB, 0) else null
		val resources = context.resources
		val paint = Paint()
		val listDrawable = StateListDrawable()

		for ((states, resName) in stateButtonData) {
			paint.colorFilter = when (states.firstOrNull()) {
				android.R.attr.state_selected -> filterB ?: continue
				else -> filterA
			}
			// ARGB_8888 keeps the alpha channel that serves as the mask; the asset must exist, or
			// the !! throws.
			val srcBitmap = AssetLoader.sharedInstance.loadBitmap(context, resName,
				inPreferredConfig = Bitmap.Config.ARGB_8888)!!
			val bitmap = Bitmap.createBitmap(srcBitmap.width, srcBitmap.height, Bitmap.Config.ARGB_8888)
			Canvas(bitmap).drawBitmap(srcBitmap, 0f, 0f, paint) // using alpha mask and color filter
			listDrawable.addState(states, BitmapDrawable(resources, bitmap))
		}
		return listDrawable
	}

	/**
	 * coeffA scales the HSV value (brightness) and caps it at 1, so a value of 0.6 with coeffA 2
	 * becomes 1. With coeffA at 1 the RGB channels are kept exactly and the HSV round trip is
	 * skipped.
	 */
	fun applyAlphaAndBrightness(color: Int, coeffA: Float = 1f, coeffB: Float = 1f): Int {
		val alpha = Color.alpha(color)
		// coeffB scales alpha with rounding, clamped at 255. For example, alpha 200 with coeffB 0.5 gives 100.
		val a = if (coeffB == 1f) alpha else minOf((alpha * coeffB + 0.5).toInt(), 255)

		if (coeffA == 1f) {
			val r = Color.red(color) // Get the red value of the color
			val g = Color.green(color) // Get the green value of the color
			val b = Color.blue(color) // Get the blue value of the color
			return Color.argb(a, r, g, b)
		}
		val hsv = floatArrayOf(0f,0f,0f)
		Color.colorToHSV(color, hsv)
		hsv[2] *= coeffA
		if (1f < hsv[2]) {
			hsv[2] = 1f
		}
		return Color.HSVToColor(a, hsv)
	}

	/**
	 * Closes inStream itself, so the caller must not use it afterwards.
	 */
	fun readStreamBytes(inStream: InputStream): ByteArray {
		val outStream = ByteArrayOutputStream()
		MiscUtils.copyStream(inStream, outStream, 8192)
		inStream.close()
		outStream.close()
		return outStream.toByteArray()
	}

	/**
	 * The time pattern is appended after a space only when showTime is set; timestamp is in
	 * milliseconds, as Timestamp takes it.
	 */
	fun formatDate(resources: Resources, timestamp: Long, showTime: Boolean): CharSequence {
		var datePattern: String = resources.getString(R.string.date_format)
		if (showTime) {
			datePattern += ' ' + resources.getString(R.string.time_format)
		}
		val sdf = SimpleDateFormat(datePattern, Locale.getDefault())
		return sdf.format(Timestamp(timestamp))
	}

	/**
	 * Gives m:ss, or h:mm:ss from one hour up. Example: 3725 gives x = 62, so 1 is written, x
	 * becomes 2 and prints as 02, then 05, giving 1:02:05; 125 gives 2:05.
	 */
	fun formatDuration(seconds: Long): CharSequence {
		val sb = StringBuilder()
		var x = seconds / 60L
		var fmt = "%d"
		if (60L <= x) {
			sb.append(x / 60L)
			sb.append(':')
			x %= 60L
			fmt = "%02d"
		}
		sb.append(String.format(fmt, x.toInt()))
		sb.append(':')
		return sb.append(String.format("%02d", (seconds % 60L).toInt()))
	}

	/**
	 * The two-argument getColor with a theme exists from API 23; older releases use the
	 * one-argument form.
	 */
	fun getColorCompat(res: Resources, colorId: Int): Int {
		return if (Build.VERSION.SDK_INT < 23) {
			res.getColor(colorId)
		} else {
			res.getColor(colorId, null)
		}
	}

	/**
	 * In an activity, hides the navigation bar, then posts runnable to the main looper so it runs
	 * after the current callback returns; with any other context it runs at once on the calling
	 * thread.
	 */
	@JvmStatic
	fun immerseAndRun(context: Context, runnable: (() -> Unit)?) {
		if (context is Activity) {
			setImmersiveMode(context.window)
			if (runnable != null) {
				Handler(Looper.getMainLooper()).post(ActionRunnable(runnable))
			}
		} else {
			runnable?.invoke()
		}
	}

	/**
	 * Below API 30 the deprecated setSystemUiVisibility is called by reflection; from 30 the
	 * insets controller hides the navigation bar and lets a swipe show it for a short time.
	 */
	fun setImmersiveMode(window: Window) {
		if (Build.VERSION.SDK_INT < 30) {
			val m = View::class.java.getMethod("setSystemUiVisibility", Int::class.javaPrimitiveType)
			m.invoke(window.decorView, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
		} else {
			val controller: WindowInsetsController? = window.insetsController
			if (controller != null) {
				controller.hide(WindowInsets.Type.navigationBars())
				controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
			}
		}
	}

	/**
	 * Walks the children depth first: every TextView gets textColor, and each Button gets its own
	 * drawable from the constant state, so no two buttons share one; a background that is null, or
	 * has no constant state, clears the button backgrounds.
	 */
	fun ViewGroup.applyStyleRecursively(textColor: Int, background: Drawable? = null, excludeLayouts: Set<ViewGroup>? = null) {
		val bgConstState: Drawable.ConstantState? = background?.constantState

		for (i in 0 until childCount) {
			val child = getChildAt(i)

			if (child is TextView) {
				child.setTextColor(textColor)
				(child as? Button)?.background = bgConstState?.newDrawable()
			} else if (child is ViewGroup && (excludeLayouts == null || !excludeLayouts.contains(child))) {
				child.applyStyleRecursively(textColor, background, excludeLayouts)
			}
		}
	}

	/**
	 * Blocks the caller until fn has run on the main thread or timeout milliseconds pass, and a
	 * timeout of 0 waits with no limit. Called on the main thread, it waits out the whole timeout,
	 * because the posted fn cannot run until this returns.
	 */
	fun runOnMainThreadAndWait(timeout: Long, fn: () -> Unit) {
		val lock = java.lang.Object()
		// Posted under the lock, so the notify cannot come before the wait.
		synchronized(lock) {
			Handler(Looper.getMainLooper()).post(AcceptRunnable(fn, lock))
			lock.wait(timeout)
		}
	}

	/** Called when a game ends: the screen no longer has to stay on. */
	fun clearScreenFlags(window: Window) {
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}

	fun setStatusBarColor(window: Window, color: Int) {
		if (Build.VERSION.SDK_INT >= 21) {
			window.statusBarColor = color
		}
	}

	/**
	 * Yes runs onAccept, while No and cancel both run exitCallback; each goes through
	 * immerseAndRun, so immersive mode comes back before the callback.
	 */
	fun showConfirmDialog(context: Context, message: CharSequence, onAccept: () -> Unit, exitCallback: (() -> Unit)?) {
		val builder = AlertDialog.Builder(context)
		builder.setMessage(message)
		builder.setCancelable(true)
		builder.setPositiveButton(R.string.yes, PositiveClickListener(onAccept, context))
		builder.setOnCancelListener(CancelClickListener(exitCallback, context))
		builder.setNegativeButton(R.string.no, NegativeClickListener(exitCallback, context))

		val dialog = builder.create()
		// Styling waits for the show listener because the message view and the buttons exist only
		// once the dialog is shown.
		dialog.setOnShowListener(DialogShowListener(dialog, context))
		dialog.show()
	}

	/**
	 * The span sets an absolute pixel size over the whole message. setGravity is skipped from API
	 * 30, where it has no effect on text toasts.
	 */
	fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT, gravity: Int = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL): Toast {
		val spannable = SpannableString(message)
		val textSize = context.resources.getDimensionPixelSize(R.dimen.messageTextSize)
		spannable.setSpan(AbsoluteSizeSpan(textSize), 0, message.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
		val toast = Toast.makeText(context, spannable, duration)
		if (Build.VERSION.SDK_INT < 30) {
			toast.setGravity(gravity, 0, 0)
		}
		toast.show()
		return toast
	}

	private class ActionRunnable(private val action: () -> Unit) : Runnable {
		override fun run() {
			action.invoke()
		}
	}

	private class AcceptRunnable(private val action: () -> Unit, private val lock: java.lang.Object) : Runnable {
		override fun run() {
			action.invoke()
			Thread(NotifyLockRunnable(lock)).start() // notifies the waiting caller from a separate thread
		}

		private class NotifyLockRunnable(private val lock: java.lang.Object) : Runnable {
			override fun run() {
				synchronized(lock) {
					lock.notify()
				}
			}
		}
	}

	private class PositiveClickListener(private val onAccept: () -> Unit, private val context: Context) : DialogInterface.OnClickListener {
		override fun onClick(di: DialogInterface?, which: Int) {
			immerseAndRun(context, onAccept)
		}
	}

	private class CancelClickListener(private val onDecline: (() -> Unit)?, private val context: Context) : DialogInterface.OnCancelListener {
		override fun onCancel(di: DialogInterface?) {
			immerseAndRun(context, onDecline)
		}
	}

	private class NegativeClickListener(private val onDecline: (() -> Unit)?, private val context: Context) : DialogInterface.OnClickListener {
		override fun onClick(di: DialogInterface?, which: Int) {
			immerseAndRun(context, onDecline)
		}
	}

	/**
	 * Sets the message and both buttons to one pixel size, and colors No with dialogTextCancel and
	 * Yes with dialogTextOK by matching index.
	 */
	private class DialogShowListener(private val dialog: AlertDialog, private val context: Context) : DialogInterface.OnShowListener {
		override fun onShow(di: DialogInterface?) {
			dialog.window?.run {
				setImmersiveMode(this)
			}
			val res = context.resources
			val textSize = res.getDimension(R.dimen.messageTextSize)
			dialog.findViewById<TextView>(android.R.id.message).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

			for ((index, value) in intArrayOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE).withIndex()) {
				val button = dialog.getButton(value)
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
				button.setTextColor(getColorCompat(res, dialogTextColors.elementAt(index)))
			}
		}
	}
}
