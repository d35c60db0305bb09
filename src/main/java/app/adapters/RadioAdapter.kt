/*
 * Shows a vertical list of categories in which position 0 can be an auto-scrolling slider and
 * every other position is a titled row with a horizontal ChannelAdapter list. onCreateViewHolder
 * picks the holder from the view type and from whether AppUtils.sliderList() has entries, and
 * onBindViewHolder branches on the holder's class. When the slider list is empty, position 0 is
 * shown as an ordinary category row. The row's more button stores that row's list and title in
 * AppUtils before it starts ShowAllActivity.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import com.jalretor.india.ShowAllActivity
import com.jalretor.india.models.RadioDataModel
import com.jalretor.india.pager.AutoScrollViewPager
import com.safedk.android.utils.Logger
import utils.AppUtils

/**
 * When categories is null the item count is 0, so onBindViewHolder, which relies on categories!!,
 * is never reached.
 */
class RadioAdapter(private val mContext: Context, private val categories: ArrayList<RadioDataModel>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        // Position 0 becomes a slider only while AppUtils.sliderList() is non-empty. Otherwise it
        // gets a category row.
        val viewHolder: RecyclerView.ViewHolder = if (viewType == 0 && AppUtils.sliderList().length() > 0) {
            // slider
            val itemView = inflater.inflate(R.layout.item_slide, viewGroup, false)
            SliderViewHolder(itemView)
        } else {
            // category view
            val itemView = inflater.inflate(R.layout.main_list_item, viewGroup, false)
            CategoryViewHolder(itemView)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Name, list and id come from the category at this position; the slider uses only the
        // list.
        val categoryName = categories!![position].catName
        val itemList = categories[position].catList
        val categoryId = categories[position].catId

        if (holder is SliderViewHolder) {
            // slider
            // The slider shows the first category's list. A new adapter is made on every bind, and
            // the pager restarts at page 0.
            val slideAdapter = SliderAdapter(mContext, itemList)
            holder.pager.setAdapter(slideAdapter)
            holder.pager.setOffscreenPageLimit(1)
            holder.pager.setClipToPadding(false)
            holder.pager.setPageMargin(0)
            // scroller
            holder.pager.startAutoScroll(3000)
            holder.pager.setInterval(3000)
            holder.pager.setAutoScrollDurationFactor(10.0)
            holder.pager.setSwipeScrollDurationFactor(10.0)
            holder.pager.setCurrentItem(0)
        } else if (holder is CategoryViewHolder) {
            // category items
            holder.title.text = categoryName
            // A new adapter and layout manager are set on every bind, which replaces whatever list
            // the recycled row held before.
            val adapter = ChannelAdapter(mContext, itemList)
            holder.itemsList.setHasFixedSize(true)
            val linearLayoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
            holder.itemsList.layoutManager = linearLayoutManager
            holder.itemsList.adapter = adapter
            holder.itemsList.isNestedScrollingEnabled = false
            // Both branches set the visibility, so a recycled row never keeps the state of its
            // previous category. Only id 676 hides the button.
            if (categoryId != null && categoryId == 676)
                holder.moreButton.visibility = View.GONE
            else
                holder.moreButton.visibility = View.VISIBLE
            holder.moreButton.setOnClickListener {
                // The position is read when the click happens, not captured at bind time, so it
                // follows any item moves since binding. The catList!! and catName!! calls throw if
                // the category has null fields. The transition call casts mContext to Activity.
                val pos = holder.adapterPosition
                val intent = Intent(mContext, ShowAllActivity::class.java)
                val itemsList = categories[pos].catList!!
                // The list and title are stored in AppUtils before the activity is started.
                AppUtils.setHistoryItems(itemsList)
                val title = categories[pos].catName!!
                AppUtils.setCurrentTitle(title)
                mContext.startActivitySafely(intent)
                (mContext as Activity).overridePendingTransition(R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
            }

        }
    }

    override fun getItemCount(): Int {
        return categories?.size ?: 0
    }

    /**
     * Only position 0 reports type 0; a slider is still made only when the slider list is
     * non-empty.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.itemTitle)
        val itemsList: RecyclerView = view.findViewById(R.id.recycler_view_list)
        val moreButton: TextView = view.findViewById(R.id.btnMore)
    }

    inner class SliderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val pager: AutoScrollViewPager = view.findViewById(R.id.view_pager_slide)
    }

    companion object {
        // Logs the call, then starts the activity unless no intent is given.
        @JvmStatic
        fun Context.startActivitySafely(intent: Intent?) {
            // The log call runs before the null check, so a null intent is logged too.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            startActivity(intent)
        }
    }

}
