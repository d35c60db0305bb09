/*
 * Receives the reply to the history POST started by History and fills that activity's list with
 * payout records, closing the progress dialog it was handed on both error and success.
 */
package com.jalretor.india

import app.adapters.PayoutAdapter
import android.app.ProgressDialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import error.ApiError
import listener.ResponseListener
import org.json.JSONObject
import ui.ViewIds

class HistoryCallback(
    private val mProgressDialog: ProgressDialog,
    private val history: History
) : ResponseListener {
    /**
     * A network or server failure shows a short toast and closes the dialog; the list is left as
     * it was.
     */
    override fun onError(anError: ApiError) {
        Toast.makeText(history, history.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
            .show()
        mProgressDialog.dismiss()
    }

    override fun onSuccess(response: JSONObject) {
        // Dismissed before parsing, so the dialog closes even if reading "success" or "array"
        // throws.
        mProgressDialog.dismiss()
        // Only a "success" value of 1 fills the list from the "array" field; any other value keeps
        // the empty-text view and shows a toast instead.
        if (response.getInt("success") == 1) {
            history.findViewById<TextView>(ViewIds.emptyText).visibility =
                View.GONE
            val payouts = response.getJSONArray("array")
            history.findViewById<RecyclerView>(ViewIds.historyList).setHasFixedSize(true)
            val layoutManager: RecyclerView.LayoutManager =
                LinearLayoutManager(history)
            history.findViewById<RecyclerView>(ViewIds.historyList).setLayoutManager(
                layoutManager
            )
            history.findViewById<RecyclerView>(ViewIds.historyList).adapter =
                PayoutAdapter(payouts, history)
        } else {
            Toast.makeText(
                history,
                history.getString(R.string.no_history_found),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

}
