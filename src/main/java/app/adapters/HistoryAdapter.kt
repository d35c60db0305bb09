/*
 * Binds a JSONArray of coin entries to RecyclerView rows. The row count is the array's length,
 * each row inflates item_history, and binding reads the entry at the same index. Entries are
 * looked up by position on every bind, so the array must keep its objects in place while the
 * adapter shows it.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import org.json.JSONArray

/**
 * Rows of coin entries (msg, date and money): the local earnings in History and a user's server
 * history in Profile.
 */
class HistoryAdapter(private val entries: JSONArray, private val context: Context) :
    RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    override fun getItemCount(): Int = entries.length()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder =
        HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false))

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // getJSONObject throws if the element at this position is not a JSON object.
        val entry = entries.getJSONObject(position)
        holder.messageView.text = entry.optString("msg")
        holder.dateView.text = entry.optString("date")
        // A missing "money" key gives an empty optString, so the row then shows a bare "+".
        holder.moneyView.text = "+${entry.optString("money")}"
    }

    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageView: TextView = itemView.findViewById(R.id.history_msg)
        val dateView: TextView = itemView.findViewById(R.id.history_date)
        val moneyView: TextView = itemView.findViewById(R.id.history_money)
    }
}
