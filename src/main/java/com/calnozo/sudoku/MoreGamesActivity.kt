/*
 * Shows a themed list of other games, each row with a title, a summary, a description text loaded
 * from assets and a preview image. Tapping a row opens the game's store page in WebViewActivity,
 * while tapping the preview image opens ImageViewActivity with that image. onCreate reads the
 * colours from the current theme palette. It pushes them into the adapter's colour fields before
 * attaching the adapter, because getView reads those fields on every bind. A separate link below
 * the list opens the developer's full app list the same way a row does.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.asset.AssetLoader
import com.calnozo.sudoku.ui.topBar.TopBarWithText
import app.ui.UiHelper

class MoreGamesActivity : Activity()
{
	companion object LinkOpener
	{
		class ItemInfo(var titleId: Int, var summaryId: Int,
			var descriptionName: String, var imageName: String, var packageId: String, var isLocal: Boolean = false)
		{
			/**
			 * Local items load their images from the fixed root "data", and all others use the
			 * imgPath string resource; only the last entry in the adapter's list is marked local.
			 */
			fun resolveImagePath(context: Context): String
				= if (isLocal) "data" else context.getString(R.string.imgPath)
		}

		// Shows a toast naming the page and then starts WebViewActivity with the title and URL in
		// extras. Both the row click and the full-list link go through here.
		private fun openLink(context: Context, title: String, url: String)
		{
			UiHelper.showToastMessage(context, context.resources.getString(R.string.launchWebPage, title),
				Toast.LENGTH_SHORT)
			with(Intent(context, WebViewActivity::class.java)) {
				putExtra("com.calnozo.sudoku.WebTitle", title)
				putExtra("com.calnozo.sudoku.Value1", url)
				context.startActivity(this)
			}
		}
	}

	private class MoreGamesListAdapter constructor(val context: Context) : BaseAdapter()
	{
		/**
		 * Array order sets the row order, and getItemId simply returns the position, so ids shift
		 * if entries are reordered.
		 */
		val items = arrayOf(
			LinkOpener.ItemInfo(R.string.ttl_lotus, R.string.mto_lotus, "dscr_lotus", "pv_lotus", "com.calnozo.lotus"),
			LinkOpener.ItemInfo(R.string.ttl_dodo, R.string.mto_dodo, "dscr_dodo", "pv_dodo", "com.calnozo.dodo"),
			LinkOpener.ItemInfo(R.string.ttl_ks, R.string.mto_ks, "dscr_ks", "pv_ks", "com.calnozo.kingsolo"),
			LinkOpener.ItemInfo(R.string.ttl_fhp, R.string.mto_fhp, "dscr_fhp", "pv_fhp", "com.calnozo.fhp"),
			LinkOpener.ItemInfo(R.string.ttl_luv, R.string.mto_luv, "dscr_luv", "pv_luv", "com.calnozo.lineup", true))

		val inflater: LayoutInflater = LayoutInflater.from(context)
		val resources = context.resources
		val imagePathPrefix = resources.getString(R.string.textPath)
		/**
		 * These colours stay 0, which is fully transparent, until onCreate assigns them before the
		 * adapter is set on the ListView.
		 */
		var descriptionColor = 0
		var backgroundColor = 0
		var titleColor = 0

		override fun getCount() : Int = items.size
		override fun getItem(position: Int): Any = items[position]
		override fun getItemId(position: Int): Long = position.toLong()
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
		{
			// Recycled views are reused as they are, so every bind below resets all texts,
			// colours, the tag and the listener to avoid showing a previous item's content.
			val itemView = convertView ?: inflater.inflate(R.layout.preview_item, parent, false)
			itemView.setBackgroundColor(backgroundColor)
			with(items[position]) {
				itemView.findViewById<TextView>(R.id.title).apply {
					setTextColor(titleColor)
					text = this@MoreGamesListAdapter.resources.getText(titleId)
				}
				itemView.findViewById<TextView>(R.id.mask).apply {
					setTextColor(titleColor)
					text = this@MoreGamesListAdapter.resources.getText(summaryId)
				}
				itemView.findViewById<TextView>(R.id.description).apply {
					setTextColor(descriptionColor)
					// The description is read from assets on each bind, using the textPath prefix
					// joined to descriptionName with a slash.
					text = AssetLoader.sharedInstance.loadText(this@MoreGamesListAdapter.context, "$imagePathPrefix/$descriptionName")
				}
				itemView.findViewById<ImageView>(R.id.ptgm_img).apply {
					// The click listener reads the row position from the tag when the click
					// happens, not from the position captured at bind time.
					tag = position
					setOnClickListener {
						val pos = it.tag as Int
						with(items[pos]) {
							val title = this@MoreGamesListAdapter.resources.getString(titleId)
							// The image name is sent as Value1 and the image root as Value2, so
							// ImageViewActivity gets the same name and root used to load the
							// preview below.
							val website = imageName
							val root = this.resolveImagePath(this@MoreGamesListAdapter.context)
							UiHelper.showToastMessage(this@MoreGamesListAdapter.context,
								this@MoreGamesListAdapter.context.resources.getString(R.string.launchImagePage, title),
								Toast.LENGTH_SHORT)
							with(Intent(this@MoreGamesListAdapter.context, ImageViewActivity::class.java)) {
								putExtra("com.calnozo.sudoku.WebTitle", title)
								putExtra("com.calnozo.sudoku.Value1", website)
								putExtra("com.calnozo.sudoku.Value2", root)
								this@MoreGamesListAdapter.context.startActivity(this)
							}
						}
					}
					// The preview bitmap uses the same root as the click handler, so local and
					// remote items differ only by resolveImagePath.
					setImageBitmap(AssetLoader.sharedInstance.loadBitmap(this@MoreGamesListAdapter.context, imageName,
						resolveImagePath(this@MoreGamesListAdapter.context)))
				}
			}
			return itemView
		}
	}

	private val itemClickListener = object : AdapterView.OnItemClickListener
	{
		override fun onItemClick(av: AdapterView<*>, v: View?, pos: Int, id: Long)
		{
			// The cast holds only while the adapter set in onCreate is a MoreGamesListAdapter.
			val adapter = av.adapter as MoreGamesListAdapter
			with(adapter.items[pos]) {
				// The store page URL is the fixed details prefix followed by the item's packageId.
				openLink(this@MoreGamesActivity, resources.getString(titleId),
					"https://play.google.com/store/apps/details?id=" + this.packageId)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_more_games)
		val listData = findViewById(R.id.list) as ListView

		val palette = (application as VersatileSudoku).settings.getTheme()
		val col1 = palette.getAccentDark(resources)
		val col2 = palette.getAccentLight(resources)
		// col3 is the dark accent made 1.25 times brighter, and it is used only for the link text.
		val col3 = UiHelper.applyAlphaAndBrightness(col1, coeffB = 1.25f)

		(findViewById(R.id.topBar) as TopBarWithText).apply {
			setText(R.string.moreGames)
			setColours(col1, col2)
		}

		MoreGamesListAdapter(this).let {
			it.descriptionColor = col1
			it.backgroundColor = col2
			it.titleColor = UiHelper.getColorCompat(resources, palette.infoTitle)
			listData.adapter = it
		}
		listData.onItemClickListener = itemClickListener

		with(listData) {
			// setDivider resets the divider height to the drawable's intrinsic height, which a
			// ColorDrawable lacks, so the old height is read first and restored to keep the
			// dividers visible.
			val dividerHeight = getDividerHeight()
			setDivider(ColorDrawable(col1))
			setDividerHeight(dividerHeight)
		}

		with(BitmapDrawable(resources, AssetLoader.sharedInstance.loadBitmap(this, "info_bkgr"))) {
			setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
			// With a transparent add colour, the LightingColorFilter only multiplies each channel
			// by col2, so the tiled texture is tinted toward the light accent.
			colorFilter = LightingColorFilter(col2, Color.TRANSPARENT)
			(listData.parent as View).setBackground(this)
		}

		(findViewById(R.id.separator) as View).setBackgroundColor(col1)

		with(findViewById(R.id.link) as TextView) {
			setTextColor(col3)
			setText(R.string.pvFullAppList)
			(parent as View).setOnClickListener {
				openLink(this@MoreGamesActivity, getString(R.string.allAppsTitle),
					"https://play.google.com/store/apps/developer?id=calnozo")
			}
		}
	}

	override fun onAttachedToWindow()
	{
		super.onAttachedToWindow()
		(application as VersatileSudoku).cancelToast()
		// Immersive mode is applied again each time the window attaches.
		UiHelper.setImmersiveMode(this.window)
	}
}
