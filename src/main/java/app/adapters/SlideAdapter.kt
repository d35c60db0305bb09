package app.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import com.jalretor.india.ProfileActivity
import com.safedk.android.utils.Logger
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException
import utils.AppUtils

class SlideAdapter(private val mContext: Context, private var slides: JSONArray?) :
    RecyclerView.Adapter<SlideAdapter.SlideViewHolder>() {
    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        try {
            // getItemCount returns 0 when slides is null, so binding only runs with an array
            // present.
            val singleItem = slides!!.getJSONObject(position)
            holder.title.text = singleItem.getString("name")
            holder.subtitle.text = singleItem.getString("coins") + " Coins"
            val lastTime = singleItem.getString("last_login")
            // last_login is split at spaces and only the first part is compared with today's and
            // yesterday's yyyy-MM-dd strings, using the device's default time zone. Any other date
            // is shown as it is.
            val parts = lastTime.split(" ")
            val date = parts[0]
            val cal = Calendar.getInstance()
            val formatter = SimpleDateFormat("yyyy-MM-dd")
            val now = formatter.format(cal.time)
            if (now == date) {
                holder.statusText.text = "Online Today"
            } else {
                cal.add(Calendar.DATE, -1)
                holder.statusText.text = if (formatter.format(cal.time) == date) "Online Yesterday" else "Online $date"
            }
            // The image field is filled into AppUtils.getImageUrlFormat(), and the fallback drawable shows both
            // while loading and on failure.
            Glide.with(mContext.applicationContext).load(java.lang.String.format(AppUtils.getImageUrlFormat(),
                singleItem.getString("image")))
                .placeholder(R.drawable.fallback).error(R.drawable.fallback)
                .into(holder.image)
            // The extras come from the item captured at bind time. "online" reuses the label
            // computed above.
            holder.container.setOnClickListener {
                val intent = Intent(mContext, ProfileActivity::class.java)
                intent.putExtra("main_profile", false)
                intent.putExtra("name", singleItem.getString("name"))
                intent.putExtra("image", singleItem.getString("image"))
                intent.putExtra("coins", singleItem.getString("coins"))
                intent.putExtra("app_id", singleItem.getString("app_id"))
                intent.putExtra("online", holder.statusText.text.toString())
                // The cast below needs mContext to be an Activity, or a click throws
                // ClassCastException.
                mContext.startActivitySafely(intent)
                (mContext as Activity).overridePendingTransition(
                    R.anim.slide_in_bottom_fade,
                    R.anim.slide_out_top_fade
                )
            }
        } catch (e: JSONException) {
            // A missing field stops binding partway. Views not yet set keep the values left by the
            // recycled holder; its listener is dropped so a tap opens no other player.
            e.printStackTrace()
            holder.container.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SlideViewHolder {
        // With a null parent, the layout params of the XML root are not applied.
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.leaderboard_items, null)
        return SlideViewHolder(view)
    }

    override fun getItemCount(): Int {
        return slides?.length() ?: 0
    }

    inner class SlideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_song_name)
        val subtitle: TextView = view.findViewById(R.id.tv_song_subtext)
        val statusText: TextView = view.findViewById(R.id.last_login)
        val image: ImageView = view.findViewById(R.id.iv_song_image)
        val container: RelativeLayout = view.findViewById(R.id.rl_all_items_container)
    }

    companion object {
        // Logs the call, then starts the activity unless no intent is given.
        @JvmStatic
        fun Context.startActivitySafely(intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            startActivity(intent)
        }
    }
}
