/*
 * Wraps a BillingViewModel behind one lazily created shared helper and turns its product data and
 * Purchase objects into the "paid" flag in the "MainPref" preferences. fetchPurchasedProducts and
 * startPurchaseCertainItem bind the view model to an activity and observe its in-app product list.
 * A product that can no longer be bought marks the app paid and broadcasts
 * ACTION_BROADCAST_SHOW_ADS with EXTRA_BROADCAST_SHOW_ADS set to false. startPurchaseCertainItem
 * raises IS_INIT_PURCHASE_PROCEDURE before launching a purchase, and
 * handleOnResumeForGoogleBillingAcknowledge consumes that flag on the next resume to query
 * purchases once. handleWasPurchases and checkIfNeedDisablePremiumAfter3Days check single
 * purchases against the current product id and Const.old_full_premium, and most entry points catch
 * and log every exception.
 */
package ru.zenvotia.callsblockerplus.billingrepo

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.Purchase
import java.util.concurrent.TimeUnit
import ru.zenvotia.callsblockerplus.R
import ru.zenvotia.callsblockerplus.billingrepo.localdb.AugmentedSkuDetails
import ru.zenvotia.callsblockerplus.billingrepo.viewmodels.BillingViewModel
import ru.zenvotia.callsblockerplus.utils.Logger
import ru.zenvotia.callsblockerplus.utils.Utility

/**
 * Reached through getInstance, so every caller shares the same viewModel reference.
 */
class BillingHelper {

    /**
     * Shared by every method below; it stays null until initBilling or setBillingViewModel fills
     * it, and fetchPurchasedProducts replaces it when the activity's Application differs.
     */
    private var viewModel: BillingViewModel? = null

    fun getBillingViewModel(): BillingViewModel? {
        return viewModel
    }

    /**
     * Lets a caller inject or clear the view model; after it is cleared, the next fetch, purchase
     * or resume call builds a new one through initBilling.
     */
    fun setBillingViewModel(vm: BillingViewModel?) {
        viewModel = vm
    }


    /**
     * ViewModelProvider scopes the view model to the activity, so repeated calls for the same
     * activity return the same instance.
     */
    private fun initBilling(activity: AppCompatActivity) {
        Logger.d("SDC_ BBL_ initBilling")
        // The factory is given this activity's Application: the library's shared default factory
        // keeps the first Application it saw (an earlier test's one under the tests).
        viewModel = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))
            .get(BillingViewModel::class.java)
    }

    /**
     * Builds an alert around a plain TextView whose text fills the refund_inapp_purchase_message
     * format with either the full_premium string or nothing.
     */
    private fun showPremiumDialog(context: Context, skuVersionWithoutAds: String) {
        try {
            val dialog = AlertDialog.Builder(context)
            val tv = TextView(context)

            var un = ""
            var showUn = false
            // showUn becomes true if the given product id equals any entry of
            // Const.old_full_premium; the loop keeps going after a match.
            for (i in Const.old_full_premium) {
                if (skuVersionWithoutAds.equals(i)) showUn = true
            }
            // Example: for an id listed in old_full_premium, un holds the full_premium text; for
            // an id in neither case it stays empty and the format gets an empty argument.
            if (skuVersionWithoutAds.equals("zenvotia_callblocker_activate_prem_functions_4") || showUn)
                un = context.getString(R.string.full_premium)

            val mes = String.format(context.getString(R.string.refund_inapp_purchase_message), un)
            tv.text = mes
            // COMPLEX_UNIT_PX is used because getDimension already returns the dimension converted
            // to pixels.
            tv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.standard_text_size)
            )
            tv.setPadding(12, 20, 12, 20)
            tv.gravity = Gravity.CENTER
            dialog.setView(tv)
            dialog.setPositiveButton(android.R.string.ok) { dialog, which -> dismissDialog(dialog, which) }
            val dg = dialog.create()
            dg.show()
            if (dg.isShowing) {
                dg.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            }
        } catch (e: Exception) {
            Logger.e("err:" + e.localizedMessage)
        }
    }

    private fun dismissDialog(dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        dialog.dismiss()
    }

    /**
     * Runs only when callsblocker_enabledCheckPremiumAfter3Days is true in MainPref; then, for an
     * acknowledged purchase of a known premium product older than the limit, it sets paid and
     * shows the dialog.
     */
    fun checkIfNeedDisablePremiumAfter3Days(context: Context, purchase: Purchase) {
        try {
            val sp = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE)
            val isEnabled3Days = sp.getBoolean("callsblocker_enabledCheckPremiumAfter3Days", false)
            if (isEnabled3Days) {
                val milliSecondsDufference =
                    System.currentTimeMillis() - purchase.getPurchaseTime()
                // toHours truncates: a purchase 73 h 59 min old gives 73 and is skipped, while one
                // 74 h old gives 74 and passes the check below.
                val moduleHours = TimeUnit.MILLISECONDS.toHours(milliSecondsDufference)
                if (moduleHours > 73) {
                    // Each matching product in a multi-product purchase writes paid again and
                    // shows its own dialog.
                    for (p in 0 until purchase.products.size) {
                        if (purchase.products[p].equals("zenvotia_callblocker_activate_prem_functions_4") && purchase.isAcknowledged) {
                            sp.edit().putBoolean("paid", true).apply()
                            showPremiumDialog(context, "zenvotia_callblocker_activate_prem_functions_4")

                        } else {
                            for (i in Const.old_full_premium) {
                                if (purchase.products[p].equals(i) && purchase.isAcknowledged) {
                                    sp.edit().putBoolean("paid", true).apply()
                                    showPremiumDialog(context, i)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("err:" + e.localizedMessage)
        }
    }

    /**
     * Closes billing through the view model but keeps the reference, so later calls reuse it.
     */
    fun close() {
        if (viewModel != null) {
            Logger.d("SDC_ BBL_ closeBilling")
            viewModel!!.closeBilling()
        }
    }

    fun fetchPurchasedProducts(activity: AppCompatActivity) {
        Logger.d("SDC_ BBL_ fetchPurchasedProducts")

        try {
            // A view model of another Application object is replaced (the tests start a new
            // Application in one process).
            if (viewModel == null || viewModel!!.app != activity.application) {
                initBilling(activity)
            } else {
                Logger.d("SDC_ billingViewModel not null")
            }
            // The connection starts before the observer is attached; LiveData hands the observer
            // its latest value, if any, once the activity is started.
            viewModel!!.startConnection()
            // The observer is bound to the activity's lifecycle and runs on every new product list
            // until that activity is destroyed.
            viewModel!!.inappSkuDetailsListLiveData.observe(activity) { list ->
                for (i in list.indices) {
                    Logger.d("SDC_ BBL_ fetchPurchasedProducts list[i].product=${list[i].product}")
                    if (list[i].product.equals("zenvotia_callblocker_activate_prem_functions_4")) {
                        Logger.d("SIC_ SDC_ BBL_ zenvotia_callblocker_activate_prem_functions_4 canPurchase=${list[i].canPurchase}")
                        // A product that can no longer be bought is treated as owned, and the
                        // isPaid check limits the write and broadcast to when the app is not yet
                        // marked paid.
                        if (!Utility.isPaid(activity.applicationContext) && !list[i].canPurchase) {
                            activity.applicationContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("paid", true).apply()
                            try {
                                activity.applicationContext.sendBroadcast(Intent("ACTION_BROADCAST_SHOW_ADS")
                                        .putExtra("EXTRA_BROADCAST_SHOW_ADS", false))
                            } catch (e: Exception) {
                                Logger.e("Err:" + e.localizedMessage)
                            }
                        }
                    } else {
                        // The same rule applies to every legacy product id in
                        // Const.old_full_premium.
                        for (oldP in Const.old_full_premium) {
                            if (list[i].product.equals(oldP)) {
                                Logger.d("SDC_ BBL_ oldP=$oldP")
                                if (!Utility.isPaid(activity.applicationContext) && !list[i].canPurchase) {
                                    activity.applicationContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("paid", true).apply()
                                    try {
                                        activity.applicationContext.sendBroadcast(Intent("ACTION_BROADCAST_SHOW_ADS")
                                                .putExtra("EXTRA_BROADCAST_SHOW_ADS", false))
                                    } catch (e: Exception) {
                                        Logger.e("Err:" + e.localizedMessage)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("SDC_ Err:" + e.localizedMessage)
        }
    }


    /**
     * Pairs with startPurchaseCertainItem, which raises IS_INIT_PURCHASE_PROCEDURE before the
     * purchase flow; the next resume clears it and asks the view model to query purchases.
     */
    fun handleOnResumeForGoogleBillingAcknowledge(activity: AppCompatActivity) {
        Logger.d("FRW_ SDC_ handleOnResumeForGoogleBillingAcknowledge")
        try {
            val sp = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE)
            val isInitPurchase = sp.getBoolean("IS_INIT_PURCHASE_PROCEDURE", false)
            if (isInitPurchase) {
                // The flag is cleared before querying, so later resumes do not query again, even
                // if the query throws.
                sp.edit().putBoolean("IS_INIT_PURCHASE_PROCEDURE", false).apply()
                if (viewModel == null) {
                    // Unlike fetchPurchasedProducts, this reuses an existing view model without
                    // checking its Application.
                    initBilling(activity)
                }
                viewModel!!.queryPurchases()
            }
        } catch (e: Exception) {
            Logger.e("FRW_ e:" + e.localizedMessage)
        }
    }

    /**
     * Marks the app paid for an acknowledged purchase of the current product or of any
     * old_full_premium product; only the old-product branch also sends ACTION_BROADCAST_SHOW_ADS.
     */
    fun handleWasPurchases(context: Context, purchase: Purchase) {
        Logger.d("BBL_ SDC_5 handleWasPurchases")
        try {
            for (product in purchase.products.indices) {
                Logger.d("BBL_ SDC_ product=" + purchase.products[product])
                if (purchase.products[product].equals("zenvotia_callblocker_activate_prem_functions_4") && purchase.isAcknowledged) {
                    Logger.d("BBL_ SDC_5 handleWasPurchases isPurchased")
                    context.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("paid", true).apply()
                } else {
                    for (oldPurch in Const.old_full_premium) {
                        Logger.d("BBL_ SDC_ oldPurch=$oldPurch  purchase.isAcknowledged=" + purchase.isAcknowledged)
                        if (purchase.products[product].equals(oldPurch) && purchase.isAcknowledged) {
                            Logger.d("BBL_ SDC_5 handleWasPurchases isPurchased old purch oldPurch=$oldPurch")
                            context.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("paid", true).apply()

                            try {
                                context.sendBroadcast(Intent("ACTION_BROADCAST_SHOW_ADS")
                                        .putExtra("EXTRA_BROADCAST_SHOW_ADS", false))
                            } catch (e: Exception) {
                                Logger.e("Err:" + e.localizedMessage)
                            }

                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("BBL_ SDC_ err:" + e.localizedMessage)
        }
    }

    /**
     * Waits for the observed product list and launches the purchase flow for the first entry whose
     * product equals the given id; nothing happens while the list lacks it.
     */
    fun startPurchaseCertainItem(activity: AppCompatActivity, product: String) {
        if (viewModel == null) {
            initBilling(activity)
        } else {
            Logger.d("SDC_ billingViewModel not null")
        }

        viewModel!!.inappSkuDetailsListLiveData.observe(activity) { list ->
            Logger.d("BBL_ SDC_ startPurchaseCertainItem list size=${list.size}")
            var item_: AugmentedSkuDetails? = null
            for (i in list.indices) {
                Logger.d("BBL_ SDC_ startPurchaseCertainItem list[i].product=${list[i].product}")
                if (list[i].product.equals(product))
                    item_ = list[i]
                // Checked inside the loop, so the purchase starts right after the match and the
                // break ends the search.
                if (item_ != null) {
                    Logger.d("BBL_ SDC_ startPurchaseCertainItem not null item=$item_")
                    try {
                        // Set before makePurchase so that
                        // handleOnResumeForGoogleBillingAcknowledge queries purchases when the
                        // activity resumes after the billing screen.
                        activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit()
                            .putBoolean("IS_INIT_PURCHASE_PROCEDURE", true).apply()
                    } catch (e: Exception) {
                        Logger.e("SDC_ Err:" + e.localizedMessage)
                    }
                    viewModel!!.makePurchase(activity, item_)
                    break
                }
            }
        }
    }

    companion object {

        /**
         * Created on demand by getInstance; setInstanse can replace or clear it.
         */
        private var instance: BillingHelper? = null

        /** Returns the shared instance, creating it on first use. */
        @JvmStatic
        fun getInstance(): BillingHelper? {
            // After setInstanse(null), a fresh helper with no view model is made here.
            if (getInstanse() == null) {
                setInstanse(BillingHelper())
            }
            return getInstanse()
        }

        fun getInstanse(): BillingHelper? {
            return instance
        }

        fun setInstanse(helper: BillingHelper?) {
            instance = helper
        }
    }
}
