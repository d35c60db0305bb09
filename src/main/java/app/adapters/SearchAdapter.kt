/*
 * Lists search results from a JSONArray, each row showing ch_name, the categoryName given at
 * construction and a Glide image from ch_image, and opens WebviewActivity with ch_url and ch_name
 * on a tap. A null array counts as empty. setSongs swaps in a new array and redraws all rows. On a
 * tap, onSongClick passes the current array and the tapped position to AppUtils before launching.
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

class SearchAdapter(
    private val context: Context, private var songs: JSONArray?, private val categoryName: String) :
    RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {
    override fun getItemCount(): Int {
        return songs?.length() ?: 0
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        // Captured by the click listener; null only when getJSONObject throws, already set if a
        // later lookup fails.
        var singleItem: JSONObject? = null

        try{
            singleItem = songs!!.getJSONObject(position)
            holder.titleView.text = singleItem.getString("ch_name")
            // Every row shows the same subtitle.
            holder.subtitleView.text = categoryName
            Glide.with(context.applicationContext)
                .load(String.format(AppUtils.getImageUrlFormat(), singleItem.getString("ch_image")))
                .placeholder(R.drawable.fallback)
                .error(R.drawable.fallback)
                .into(holder.imageView)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The listener is bound even after a JSON error; a tap on an item that is null or lacks a
        // field then opens nothing.
        holder.itemView.setOnClickListener {
            try {
                if (singleItem != null) onSongClick(holder, singleItem)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.search_list_items,null)
        return SearchViewHolder(view)
    }

    private fun onSongClick(holder: SearchViewHolder, singleItem: JSONObject?) {
        val intent = Intent(this.context, WebviewActivity::class.java)
        // Uses the array held at tap time, so after setSongs the replacement is the one saved.
        AppUtils.saveChannels(this.songs!!)
        // RecyclerView.NO_POSITION (-1) is saved unchanged when the item is no longer in the
        // adapter.
        AppUtils.savePosition(holder.adapterPosition)
        intent.putExtra("url", singleItem!!.getString("ch_url"))
        intent.putExtra("name", singleItem.getString("ch_name"))
        context.startActivity(intent)
        (this.context as Activity).overridePendingTransition(
            R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
    }

    /**
     * notifyDataSetChanged rebinds every visible row with no per-item diff; the parameter is
     * non-null, so after this call the count comes from the new array.
     */
    fun setSongs(songs: JSONArray) {
        this.songs = songs
        notifyDataSetChanged()
    }

    inner class SearchViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.tv_song_name)
        var subtitleView: TextView = itemView.findViewById(R.id.tv_song_subtext)
        var imageView: ImageView = itemView.findViewById(R.id.iv_song_image)
    }
}
