/*
 * Handles the reply to the leaderboard POST. On success, it builds a SlideAdapter from the reply's
 * "array", stores it on the activity and shows it in a vertical list. On failure, or when
 * "success" is not 1, it shows a generic error toast. Both paths return early once the activity is
 * destroyed.
 */
package com.jalretor.india

import app.adapters.SlideAdapter
import android.app.ProgressDialog
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coders.hub.daily.game.R
import error.ApiError
import listener.ResponseListener
import org.json.JSONObject
import ui.ViewIds

class LeaderboardCallback(
    private val mProgressDialog: ProgressDialog,
    private val leaderboard: Leaderboard
) : ResponseListener {
    override fun onError(anError: ApiError) {
        // A reply that comes after the screen was closed touches none of its views or dialog.
        if (leaderboard.isDestroyed) return
        Toast.makeText(
            leaderboard,
            leaderboard.getString(R.string.something_went_wrong),
            Toast.LENGTH_SHORT
        ).show()
        mProgressDialog.dismiss()
    }

    override fun onSuccess(response: JSONObject) {
        if (leaderboard.isDestroyed) return
        // Dismissed before parsing, so the dialog is already closed if a missing "success" or
        // "array" field makes getInt or getJSONArray throw.
        mProgressDialog.dismiss()
        if (response.getInt("success") == 1) {
            val arrayLeaderboardModels = response.getJSONArray("array")
            leaderboard.findViewById<RecyclerView>(ViewIds.leaderboardList).setHasFixedSize(true)
            // Assigned to the activity field first; the same instance is then attached to the list
            // below.
            leaderboard.adapter =
                SlideAdapter(leaderboard, arrayLeaderboardModels)
            leaderboard.findViewById<RecyclerView>(ViewIds.leaderboardList).setLayoutManager(
                LinearLayoutManager(leaderboard, LinearLayoutManager.VERTICAL, false)
            )
            leaderboard.findViewById<RecyclerView>(ViewIds.leaderboardList)
                .setAdapter(leaderboard.adapter)
        } else {
            Toast.makeText(
                leaderboard,
                leaderboard.getString(R.string.something_went_wrong),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
