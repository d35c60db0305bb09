/*
 * Binds a JSONArray of channel objects to RecyclerView cards, each showing ch_name and an image
 * Glide loads from ch_image, and opens WebviewActivity with the channel's ch_url and ch_name on a
 * tap. A null array counts as empty, so binding and taps only run on a real array. Before
 * launching, openChannel passes the whole array and the tapped position to AppUtils. Because
 * holders are recycled, each bind sets both the image size and the title visibility in either
 * branch.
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import utils.AppUtils

class ChannelAdapter(private val context: Context, private val channels: JSONArray?)
    : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {
    override fun getItemCount(): Int {
        return channels?.length() ?: 0
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // Declared outside the try so the click listener can capture it; it stays null only when
        // getJSONObject fails, and is already set if a later field lookup throws.
        var singleItem: JSONObject? = null

        try{
            singleItem = channels!!.getJSONObject(position)
            holder.title.text = singleItem!!.getString("ch_name")
            // Channel 4356 is shown as a larger image-only card
            if(singleItem.getInt("ch_id") == 4356) {
                holder.itemImage.layoutParams.width =
                    context.resources.getDimensionPixelSize(R.dimen.recommended_image_width)
                holder.itemImage.layoutParams.height =
                    context.resources.getDimensionPixelSize(R.dimen.recommended_image_height)
                holder.title.visibility = View.GONE
            } else {
                // A recycled card that showed that channel gets the plain size and its title back.
                holder.itemImage.layoutParams.width =
                    context.resources.getDimensionPixelSize(R.dimen.channel_image_size)
                holder.itemImage.layoutParams.height =
                    context.resources.getDimensionPixelSize(R.dimen.channel_image_size)
                holder.title.visibility = View.VISIBLE
            }
            // Loading through the application context ties the request to the app rather than to
            // this Activity; the ch_image value fills the format string from
            // AppUtils.getImageUrlFormat(), and the fallback drawable shows while loading and on
            // failure.
            Glide.with(context.applicationContext)
                .load(
                    String.format(
                        AppUtils.getImageUrlFormat(),
                        singleItem.getString("ch_image")
                    )
                )
                .placeholder(R.drawable.fallback)
                .error(R.drawable.fallback)
                .into(holder.itemImage)
        } catch (e: JSONException) {
            // After a JSON error the card keeps whatever earlier steps set and skips the rest, so
            // a recycled card can still show the previous channel's image.
            e.printStackTrace()
        }

        // The listener is set even when parsing failed; a tap on an item that is null or lacks a
        // field then opens nothing.
        holder.itemView.setOnClickListener {
            try {
                if (singleItem != null) openChannel(holder, singleItem)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.main_list_single_card,null)
        return ChannelViewHolder(view)
    }

    /**
     * holder.adapterPosition is RecyclerView.NO_POSITION (-1) when the item is no longer in the
     * adapter, and that value is saved as is; the transition override has to follow startActivity,
     * and the cast needs an Activity context.
     */
    private fun openChannel(holder: ChannelViewHolder, singleItem: JSONObject?) {
        val intent = Intent(this.context, WebviewActivity::class.java)
        AppUtils.saveChannels(this.channels!!)
        AppUtils.savePosition(holder.adapterPosition)
        intent.putExtra("url", singleItem!!.getString("ch_url"))
        intent.putExtra("name", singleItem.getString("ch_name"))
        context.startActivity(intent)
        (context as Activity).overridePendingTransition(
            R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
    }

    inner class ChannelViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.tvTitle)
        var itemImage: ImageView = itemView.findViewById(R.id.itemImage)
    }
}
