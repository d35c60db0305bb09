/*
 * Gives every view lookup one shared name for its R.id. Each property is a plain alias of an id
 * from the generated R class, read at each use. For example, WebviewActivity finds its toolbar and
 * title text through this object, and AppUtils finds the total-coins text here. Renaming an id in
 * a layout therefore means changing it both here and in R.
 */
package ui

import coders.hub.daily.game.R

/** The ids of the views that the screens look up, each the R.id of that view in its layout. */
object ViewIds {
    /**
     * WebviewActivity passes this view to setSupportActionBar.
     */
    val toolbar = R.id.toolbar
    /**
     * toolbarTitle, title and titleText are three distinct ids. WebviewActivity writes the "name"
     * extra into titleText.
     */
    val toolbarTitle = R.id.toolbar_title
    val title = R.id.title
    val titleText = R.id.title_text
    val drawerLayout = R.id.drawer_layout
    val navView = R.id.nav_view
    val navHome = R.id.nav_home
    val navFavourites = R.id.nav_favourites
    val navRecentlyPlayed = R.id.nav_recently_played
    val navShare = R.id.nav_share
    val navRateApp = R.id.nav_rate_app
    val navFeedback = R.id.nav_feedback
    val navRemoveAds = R.id.nav_remove_ads
    val navFaq = R.id.nav_faq
    val navDisclaimer = R.id.nav_disclaimer
    val navMoreApps = R.id.nav_more_apps
    val headerText = R.id.header_text
    val profileImage = R.id.profile_image
    val coins = R.id.coins
    val tasks = R.id.tasks
    val redeem = R.id.redeem
    val history = R.id.history
    val referAndEarn = R.id.refer_and_earn
    val leaderboard = R.id.leaderboard
    val search = R.id.search
    val radioList = R.id.radio_list
    val adContainer = R.id.ad_container
    val bannerContainer = R.id.banner_container
    /**
     * recycler and recyclerView are separate ids, so a screen must use the one its layout
     * declares.
     */
    val recycler = R.id.recycler
    val recyclerView = R.id.recycler_view
    val empty = R.id.empty
    val emptyText = R.id.empty_text
    val clear = R.id.clear
    val profileIdText = R.id.profile_id_text
    /**
     * AppUtils.onCoinsAdded writes "Total Coins: n" here with a null-safe lookup, so screens
     * without this view are skipped.
     */
    val totalCoinsText = R.id.total_coins_text
    val profileButton = R.id.profile_button
    val scratchContainer = R.id.scratch_container
    val scratchCard = R.id.scratch_card
    val rewardText = R.id.reward_text
    val scratchedImage = R.id.scratched_image
    val watchAdButton = R.id.watch_ad_button
    val referralCodeText = R.id.referral_code_text
    val shareReferral = R.id.share_referral
    val ratingLayout = R.id.rating_layout
    val rateApp = R.id.rate_app
    val wakeUp = R.id.wake_up
    val glassOfWater = R.id.glass_of_water
    val sleepWell = R.id.sleep_well
    val earningLayout = R.id.earning_layout
    val coinsText = R.id.coins_text
    val amountText = R.id.amount_text
    val dateText = R.id.date_text
    val historyList = R.id.history_list
    val leaderboardList = R.id.leaderboard_list
    val priceText = R.id.price_text
    val instructionText = R.id.instruction_text
    /**
     * This id is written in camel case in its layout, unlike the rest.
     */
    val itemImage = R.id.itemImage
    val historyButton = R.id.history_button
    val withdrawButton = R.id.withdraw_button
    val emailInput = R.id.email_input
    val paymentInput = R.id.payment_input
    val progressBar = R.id.progress_bar
    val nameText = R.id.name_text
    val balanceText = R.id.balance_text
    val onlineText = R.id.online_text
}
