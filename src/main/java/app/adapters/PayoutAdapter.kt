/*
 * Lists payout options from a JSONArray in one of two modes chosen by the class of the Context:
 * inside History each row shows a past request's status, colored by value, with app_id and a
 * coins=rupees line; anywhere else it shows name, rupees and coins and lets the user redeem. The
 * info icon opens ch_url in WebviewActivity when it contains "http" and otherwise shows the text
 * in a dialog. Redeeming asks for confirmation, then starts PaymentMethod with the row's fields as
 * extras. No JSON lookup here is wrapped in a try, so a missing key throws.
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
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import com.jalretor.india.History
import com.jalretor.india.PaymentMethod
import com.jalretor.india.WebviewActivity
import org.json.JSONArray

class PayoutAdapter(
    private var items: JSONArray?, private val context: Context) :
    RecyclerView.Adapter<PayoutAdapter.PayoutViewHolder>() {
    override fun getItemCount(): Int {
        return items?.length() ?: 0
    }

    override fun onBindViewHolder(holder: PayoutViewHolder, position: Int) {
        val item = items!!.getJSONObject(position)
        holder.nameView.text = item.getString("ch_name")
        holder.rupeesView.text = item.getString("ch_rs")
        // getInt also accepts a numeric string such as "500" and converts it.
        holder.coinsView.text = item.getInt("ch_coins").toString()

        // The context is fixed for the adapter, so every row takes the same branch; here the icon
        // is GONE and the status view disabled, so neither click handler below can fire.
        if(context is History) {
            holder.infoIcon.visibility = View.GONE
            val status = item.getString("status")
            holder.statusView.text = "Status: $status"
            holder.statusView.isEnabled = false

            // A status other than these three leaves the background from the layout or from an
            // earlier bind of this holder.
            when(status){
                "Approved" -> holder.statusView.setBackgroundColor(
                    context.resources.getColor(R.color.approved))
                "Pending" -> holder.statusView.setBackgroundColor(
                    context.resources.getColor(R.color.pending))
                "Rejected" -> holder.statusView.setBackgroundColor(
                    context.resources.getColor(R.color.rejected))
            }

            holder.rupeesView.text = item.getString("app_id")
            // For example ch_coins 500 and ch_rs "50" show as "500=50".
            holder.coinsView.text = "${item.getInt("ch_coins")}=${item.getString("ch_rs")}"
        }

        holder.infoIcon.setOnClickListener {
            val infoUrl = item.getString("ch_url")
            // A substring test, so any value containing "http" anywhere counts as a link.
            if(infoUrl.contains("http")){

                // For example "page?a=1" becomes "page?a=1&id=nocheckatall" and "page" becomes
                // "page?id=nocheckatall".
                val intent = Intent(context, WebviewActivity::class.java)
                // The id joins a query the URL already has, or starts one.
                intent.putExtra("url", infoUrl + (if (infoUrl.contains("?")) "&" else "?") + "id=nocheckatall")
                intent.putExtra("name", "Info")
                (context as Activity).startActivity(intent)
                (context).overridePendingTransition(
                    R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
            } else {

                AlertDialog.Builder(context)
                    .setMessage(infoUrl)
                    .setTitle("Info")
                    .setPositiveButton(this.context.getString(android.R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .show()
            }
        }

        holder.statusView.setOnClickListener {

            // Inside apply, this is the Builder, so the adapter's context is named explicitly.
            val alertDialog = AlertDialog.Builder(context).apply {
                setMessage("Are you sure to redeem your coins?")
                setTitle("Redeem Coins")
                setPositiveButton(this@PayoutAdapter.context.getString(R.string.yes)) { dialog, _ ->
                    dialog.dismiss()

                    val intent = Intent(this@PayoutAdapter.context, PaymentMethod::class.java)
                    intent.putExtra("ch_name", item.getString("ch_name"))
                    intent.putExtra("ch_rs", item.getString("ch_rs"))
                    // ch_coins goes in as an Int extra and the others as Strings.
                    intent.putExtra("ch_coins", item.getInt("ch_coins"))
                    intent.putExtra("ch_image", item.getString("ch_image"))
                    intent.putExtra("ch_url", item.getString("ch_url"))
                    this@PayoutAdapter.context.startActivity(intent)
                    (this@PayoutAdapter.context as Activity).overridePendingTransition(
                        R.anim.slide_in_bottom_fade, R.anim.slide_out_top_fade)
                }
                setNegativeButton(this@PayoutAdapter.context.getString(android.R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
            }

            alertDialog.create().show()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayoutViewHolder {
        // With no parent the root's layout params from XML are dropped, so full width and wrapped
        // height are set by hand.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_redeem, null,false)
        view.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT)

        return PayoutViewHolder(view)
    }

    inner class PayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rupeesView: TextView = itemView.findViewById(R.id.text_view_item_payout_rs)
        val nameView: TextView = itemView.findViewById(R.id.text_view_item_payout_name)
        val coinsView: TextView = itemView.findViewById(R.id.text_view_item_payout_coins)
        val statusView: TextView = itemView.findViewById(R.id.text_view_item_payout_points)
        val infoIcon: ImageView = itemView.findViewById(R.id.info)
    }
}
