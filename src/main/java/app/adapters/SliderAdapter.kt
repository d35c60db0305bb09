/*
 * Builds one center-cropped ImageView per slide and loads its ch_image through Glide, with the
 * fallback drawable shown both while loading and on failure. A tap stores the whole slide array
 * and the tapped index in AppUtils, then starts WebviewActivity, which reads them back to tell
 * whether the page is a channel. The ImageView itself is returned as the page key, which
 * isViewFromObject compares by identity and destroyItem removes.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import coders.hub.daily.game.R
import com.bumptech.glide.Glide
import com.jalretor.india.WebviewActivity
import org.json.JSONArray
import utils.AppUtils

/**
 * The home slider's pages: one image per slide banner entry; a tap opens that channel's page.
 */
class SliderAdapter(private val context: Context, private val slides: JSONArray?) : PagerAdapter() {

    /**
     * A null array counts as zero pages, so the !! in instantiateItem is reached only when slides
     * is set.
     */
    override fun getCount(): Int = slides?.length() ?: 0

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val slide = slides!!.getJSONObject(position)
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(context.applicationContext)
            .load(String.format(AppUtils.getImageUrlFormat(), slide.optString("ch_image")))
            .placeholder(R.drawable.fallback)
            .error(R.drawable.fallback)
            .into(image)
        image.setOnClickListener {
            // These are saved before startActivity so that WebviewActivity.openedChannel finds
            // this list and position when it is created.
            AppUtils.saveChannels(slides)
            AppUtils.savePosition(position)
            val intent = Intent(context, WebviewActivity::class.java)
            intent.putExtra("url", slide.getString("ch_url"))
            intent.putExtra("name", slide.getString("ch_name"))
            // The transition call after this casts context to Activity, so the adapter must be
            // built with an Activity context.
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
        }
        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
