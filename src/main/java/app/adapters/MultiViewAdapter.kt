/*
 * Shows an ArrayList of entries as channel cards, giving only JSONObject entries a title, a Glide
 * image and a tap that opens WebviewActivity with ch_url and ch_name. getItemViewType supplies the
 * type per position, and onCreateViewHolder builds the card layout for cardViewType and an ad
 * layout for any other type. Each card bind first resets the recycled holder, then fills it. A tap
 * saves only the position through AppUtils, not the list.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import com.bumptech.glide.Glide
import com.jalretor.india.WebviewActivity
import org.json.JSONException
import org.json.JSONObject
import utils.AppUtils

class MultiViewAdapter(private val context: Context, private var items: ArrayList<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids: onCreateViewHolder compares viewType with cardViewType only, so any value
     * other than 0 gets an AdViewHolder.
     */
    private val adViewType = 1
    private var cardViewType = 0

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound.
        if(getItemViewType(position) == cardViewType) {
            val singleItem = items[position]
            holder as CardViewHolder
            // A recycled holder is cleared first, so an entry that is not a JSONObject or lacks a
            // field keeps nothing of the previous card and opens nothing.
            holder.titleView.text = ""
            // Clearing cancels a Glide request still pending for this ImageView, so a slow load
            // for an earlier entry cannot land on this card after the reset.
            Glide.with(context.applicationContext).clear(holder.imageView)
            holder.imageView.setImageResource(R.drawable.fallback)
            holder.itemView.setOnClickListener(null)
            if (singleItem is JSONObject) {
                try{
                    holder.titleView.text = singleItem.getString("ch_name")
                    Glide.with(context.applicationContext)
                        .load(String.format(AppUtils.getImageUrlFormat(), singleItem.getString("ch_image")))
                        .placeholder(R.drawable.fallback)
                        .error(R.drawable.fallback)
                        .into(holder.imageView)

                    // Set only after both fields parse, so a row whose JSON failed has no click
                    // handler.
                    holder.itemView.setOnClickListener {
                        onCardClick(holder, singleItem)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == cardViewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.main_list_single_card,null)
            return CardViewHolder(view)
        }

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_facebook_ads,null)
        return AdViewHolder(view)
    }

    private fun onCardClick(holder: RecyclerView.ViewHolder, singleItem: JSONObject) {
        val intent = Intent(this.context, WebviewActivity::class.java)
        // bindingAdapterPosition is the position within this adapter, or RecyclerView.NO_POSITION
        // (-1) if the item has gone, and is saved unchanged; a missing ch_url throws JSONException
        // out of the click, since this handler has no try.
        AppUtils.savePosition(holder.bindingAdapterPosition)
        intent.putExtra("url", singleItem.getString("ch_url"))
        intent.putExtra("name", singleItem.getString("ch_name"))
        context.startActivity(intent)
        (this.context as Activity).overridePendingTransition(
            R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
    }

    override fun getItemViewType(position: Int): Int {
        return cardViewType
    }

    inner class AdViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    inner class CardViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.tvTitle)
        var imageView: ImageView = itemView.findViewById(R.id.itemImage)
    }
}
