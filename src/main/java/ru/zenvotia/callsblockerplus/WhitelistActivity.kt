/*
 * Shows the whitelist screen of a call blocker. It loads records of list type "w" from the
 * database, wraps them as WhiteNumber rows and shows them in a reversed RecyclerView. The screen
 * also has a "whiteinblack" switch, search filtering, an options dialog per row and multi-select
 * deletion through an action mode. onResume calls refreshData, which saves the scroll state,
 * rebuilds the list in reloadList and restores the state; deletions and the add-dialog callback
 * end in the same refresh. Unpaid installs also get a banner and an interstitial from one of two
 * ad SDKs, chosen by three stored flags.
 */
package ru.zenvotia.callsblockerplus

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import java.util.Arrays
import pub.devrel.easypermissions.EasyPermissions
import ru.zenvotia.callsblockerplus.adapters.WhitelistActivityAdapter
import ru.zenvotia.callsblockerplus.contentprovider.MultiprocessPreferences
import ru.zenvotia.callsblockerplus.databases.ContactsDBManager
import ru.zenvotia.callsblockerplus.databases.DBManager
import ru.zenvotia.callsblockerplus.dialogs.DFragmentAdd
import ru.zenvotia.callsblockerplus.models.DBRecord
import ru.zenvotia.callsblockerplus.models.WhiteNumber
import ru.zenvotia.callsblockerplus.utils.AdsUtility
import ru.zenvotia.callsblockerplus.utils.Logger
import ru.zenvotia.callsblockerplus.utils.Utility

/**
 * Implements the add-dialog listener so callbackRefreshWhitelist can reload the list. It also
 * implements the EasyPermissions callbacks for the phone and call-log permission requests made
 * here.
 */
class WhitelistActivity : BaseActivity(), Interfaces.WhitelistAddDialogListener,
    EasyPermissions.PermissionCallbacks {
    private lateinit var adapter: WhitelistActivityAdapter
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var appContext: Context
    /**
     * Holds every record returned by the last load, including those whose type is not "w";
     * reloadList clears and refills it.
     */
    private var dbRecords = ArrayList<DBRecord>()
    /**
     * Rows handed to the adapter. The same list instance is cleared and refilled on each reload,
     * and a fresh adapter is built around it.
     */
    var whiteNumbers: MutableList<WhiteNumber> = ArrayList()

    private lateinit var emptyView: TextView
    private lateinit var fab: FloatingActionButton
    /**
     * Holds the database id of every whitelisted row in load order, not only the rows the user
     * picked. Index i matches whiteNumbers[i], so the delete action maps adapter positions to ids
     * through it.
     */
    val selectedIds = ArrayList<Long>()
    private var recyclerView: RecyclerView? = null
    private lateinit var preferences: MultiprocessPreferences.MultiprocessSharedPreferences
    /**
     * One callback instance, reused each time an action mode is started.
     */
    private val actionCallback = ActionModeCallback()
    /**
     * Google interstitial; replaced by the loaded ad in onAdLoaded and set to null when loading
     * fails.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Kept so the anonymous ad-load callback can pass this activity to show.
     */
    private lateinit var this_activity: Activity
    /**
     * Only binds views and listeners and starts ads. The list is first filled by refreshData in
     * onResume, which runs after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = applicationContext
        this_activity = this
        setContentView(R.layout.whitelist_activity_layout)
        preferences =
            MultiprocessPreferences.getDefaultSharedPreferences(appContext)
        sharedPrefs = getSharedPreferences("MainPref", Context.MODE_PRIVATE)
        val whitelistSW =
            findViewById<SwitchCompat>(R.id.whitelist_sw)
        // The switch starts from the stored "whiteinblack" value, which defaults to on when it was
        // never written.
        whitelistSW.isChecked = preferences.getBoolean("whiteinblack", true)
        whitelistSW.setOnCheckedChangeListener(WhitelistCheckedChangeListener(this))
        fab = findViewById(R.id.fab_wl)
        // Raises the button above its siblings in the parent layout, so it is drawn over the list.
        fab.bringToFront()
        fab.setOnClickListener(WhitelistAddClickListener(this))
        recyclerView = findViewById(R.id.list_wl)
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int, dy: Int
            ) {
                // Scrolling down hides the button. Scrolling up shows it again only when no action
                // mode is open, so it stays hidden while rows are being selected, matching
                // onCreateActionMode.
                if (dy > 0) {
                    fab.hide()
                } else if (dy < 0 && !getActionMode()) {
                    fab.show()
                }
            }
        })
        emptyView = findViewById(R.id.wl_empty)

        setupAds(appContext)
    }

    /**
     * Does nothing for paid installs. Otherwise it shows the upgrade text, then picks one ad SDK.
     * The Google SDK is used only when isShowYandexOnlyInOFAC, isShowYandexOnlyInRussia and
     * showYandexAdInsteadOfAdmob are all false; the Yandex SDK is used when any of them is true.
     * Banner and interstitial setup sit in separate try blocks, so a failed banner does not stop
     * the interstitial.
     */
    private fun setupAds(context: Context) {
        if (!Utility.isPaid(context)) {
            try{
                findViewById<TextView>(R.id.full_version_wl).apply {
                    visibility = View.VISIBLE
                    setOnClickListener(WhitelistPayClickListener(this@WhitelistActivity))
                }
                val mAdViewLayout: RelativeLayout = findViewById(R.id.ad_layout_wlactivity)
                if (!sharedPrefs.getBoolean(
                        "isShowYandexOnlyInOFAC",
                        false
                    ) && !sharedPrefs.getBoolean(
                        "isShowYandexOnlyInRussia",
                        false
                    ) && !sharedPrefs.getBoolean(
                        "showYandexAdInsteadOfAdmob", false
                    )
                ) {
                    Logger.d("""GGR_1 COU_ google banner""".trimIndent())
                    AdsUtility.instance
                        .adMobBanner(context, mAdViewLayout, "ca-app-pub-0000000000000000/0000000000", AdSize.BANNER)
                } else {
                    Logger.d("""GGR_1 COU_ yandex banner""".trimIndent())
                    AdsUtility.instance
                        .adYandexBanner(context, mAdViewLayout)
                }
            } catch (e: Exception){
                Logger.e("DEB_" + e.message)
            }
            // Same three-flag test as the banner, so the interstitial always comes from the same
            // SDK as the banner.
            if (!sharedPrefs.getBoolean("isShowYandexOnlyInOFAC", false) && !sharedPrefs.getBoolean(
                    "isShowYandexOnlyInRussia",
                    false
                ) && !sharedPrefs.getBoolean("showYandexAdInsteadOfAdmob", false)
            ) {
                try{
                    // Until a load completes, the field holds this object, whose getters return
                    // null and whose show does nothing.
                    interstitialAd = object : InterstitialAd() {
                        override fun getAdUnitId(): String? {
                            return null
                        }

                        override fun getFullScreenContentCallback(): FullScreenContentCallback? {
                            return null
                        }

                        override fun getOnPaidEventListener(): OnPaidEventListener? {
                            return null
                        }

                        override fun getResponseInfo(): ResponseInfo? {
                            return null
                        }

                        override fun setFullScreenContentCallback(fullScreenContentCallback: FullScreenContentCallback?) {}
                        override fun setImmersiveMode(b: Boolean) {}
                        override fun setOnPaidEventListener(onPaidEventListener: OnPaidEventListener?) {}
                        override fun show(activity: Activity) {}
                    }
                    var adRequest = AdRequest.Builder().build()
                    // The loaded ad is shown at once from the callback, so an interstitial appears
                    // each time this screen is created and the load succeeds.
                    InterstitialAd.load(
                        this,
                        "ca-app-pub-0000000000000000/1111111111",
                        adRequest, object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(interstitialAd1: InterstitialAd) {
                                interstitialAd = interstitialAd1
                                Logger.i("TAG, onAdLoaded")
                                this@WhitelistActivity.interstitialAd!!.show(this_activity)
                            }
                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                Logger.d("TAG,$loadAdError")
                                interstitialAd = null
                            }
                        })
                } catch (e: Exception) {
                    Logger.e(e.message)
                }
            } else {
                try {
                    // Initializes the Yandex SDK before building the ad. As on the Google path,
                    // the listener shows the ad as soon as it loads; the other events only log.
                    MobileAds.initialize(context, WhitelistInitializationListener())
                    val yandexInterstitialAd = com.yandex.mobile.ads.interstitial.InterstitialAd(context)
                    yandexInterstitialAd.setAdUnitId("R-M-0000000-0")
                    val adRequest: com.yandex.mobile.ads.common.AdRequest =
                        com.yandex.mobile.ads.common.AdRequest.Builder().build()
                    yandexInterstitialAd.setInterstitialAdEventListener(object :
                        InterstitialAdEventListener {
                        override fun onAdLoaded() {
                            // Show Ad when it's loaded
                            yandexInterstitialAd.show()
                        }

                        override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                            Logger.d("YAG_ SDK onAdFailedToLoad")
                        }

                        override fun onAdShown() {
                            Logger.d("YAG_ SDK onAdShown")
                        }

                        override fun onAdDismissed() {
                            Logger.d("YAG_ SDK onAdDismissed")
                        }

                        override fun onAdClicked() {
                            Logger.d("YAG_ SDK onAdClicked")
                        }

                        override fun onLeftApplication() {
                            Logger.d("YAG_ SDK onLeftApplication")
                        }

                        override fun onReturnedToApplication() {
                            Logger.d("YAG_ SDK onReturnedToApplication")
                        }

                        override fun onImpression(impressionData: ImpressionData?) {
                            Logger.d("YAG_ SDK onImpression")
                        }
                    })
                    yandexInterstitialAd.loadAd(adRequest)
                } catch (e: Exception) {
                    Logger.e(e.localizedMessage)
                }
            }
        }
    }

    /**
     * Runs deletion on the thread pool. The task shows a blocking spinner and refreshes the list
     * when it finishes.
     */
    private fun deleteEntries(mActivity: WhitelistActivity, selectedIds: ArrayList<Long>) {
        DeleteEntriesTask(mActivity, selectedIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Rebuilds the list from scratch. It clears the shared lists, loads all records in the stored
     * sort order and keeps those whose typeList is "w" in any case. It then creates a new adapter
     * and layout manager. Example: records [w id 3, b id 4, W id 7] give selectedIds [3, 7] and
     * two rows; if nothing matches, the empty view is shown. Every reload also calls
     * Utility.addToBlockeditor with "whitelist".
     */
    private fun reloadList() {
        var _numbers = ArrayList<String>()
        var _names = ArrayList<String>()
        var _srts = ArrayList<String>()
        selectedIds.clear()
        dbRecords.clear()
        whiteNumbers.clear()
        val records = loadRecords()
        run {
            var x = 0
            while (x < records.size) {
                if (records[x].typeList.equals("w", ignoreCase = true)) {
                    val number = records[x].number
                    _names.add(records[x].name)
                    _numbers.add(number)
                    _srts.add(records[x].srt)
                    selectedIds.add(records[x].id)
                }
                x++
            }
        }
        // Read on each reload so the new adapter reflects the switch; onToggleWhiteInBlack relies
        // on this.
        val isWhiteNumbersEnabled = preferences.getBoolean("whiteinblack", true)

        if (_numbers.size > 0) {
            emptyView.visibility = View.GONE
            // The four parallel lists were filled together, so index i refers to the same record
            // in each of them.
            for (i in _numbers.indices) {
                val incognito = WhiteNumber(
                    selectedIds[i],
                    _numbers[i], _names[i], _srts[i]
                )
                whiteNumbers.add(incognito)
            }
        } else {
            emptyView.visibility = View.VISIBLE
        }
        dbRecords.addAll(records)
        adapter = WhitelistActivityAdapter(
            appContext, whiteNumbers, this, isWhiteNumbersEnabled
        )
        // Both reverseLayout and stackFromEnd are set on a fresh layout manager, so the on-screen
        // order runs opposite to the list order.
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        layoutManager.stackFromEnd = true
        layoutManager.reverseLayout = true
        if (recyclerView != null) {
            recyclerView?.setHasFixedSize(true)
            recyclerView?.layoutManager = layoutManager
            recyclerView?.adapter = adapter
        } else Logger.d("SSE_ blList null")
        if (adapter != null) adapter!!.notifyDataSetChanged() else recyclerView!!.invalidate()
        Utility.addToBlockeditor(appContext,"whitelist")
    }

    /**
     * WLSortedByName, default false, chooses between name order and the data source's plain
     * whitelist read.
     */
    private fun loadRecords(): List<DBRecord> {
        return if (preferences.getBoolean("WLSortedByName", false)) {
            readWhitelistSortedByName()
        } else readWhitelist()
    }

    /**
     * Posts WhitelistSimInfoRunnable to a Handler on the calling thread's looper, so it runs after
     * the current callback returns. In this class it is called only from onPermissionsGranted.
     */
    private fun scheduleRefresh() {
        try {
            val handler = Handler()
            try {
                handler.post(WhitelistSimInfoRunnable(this))
            } catch (e: Exception) {
                Logger.e(e.message)
            }
        } catch (e: Exception) {
            Logger.e(e.message)
        }
    }

    /**
     * Returns true when at least one permission is still not granted and false when all are
     * granted. On API 26+ it checks READ_PHONE_STATE, ANSWER_PHONE_CALLS, READ_CALL_LOG and
     * CALL_PHONE; on API 23–25 it checks only READ_PHONE_STATE and CALL_PHONE. Below API 23 it is
     * always false. Example: on API 30 with only READ_CALL_LOG denied, it returns true.
     */
    private fun hasCallPermissions(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                this, Manifest.permission.ANSWER_PHONE_CALLS
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_CALL_LOG
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                this, Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED)
        } else {
            (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                this, Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED)
        }
    }

    fun startPaymentInit(view: View?) {
        Utility.callMainActivityForInitPay(this)
    }

    /**
     * Deletes the given ids from the database off the main thread behind a non-cancellable
     * spinner. Afterwards it closes selection and search and reloads the list.
     */
    private inner class DeleteEntriesTask(
        private val mActivity: Activity,
        private val selectedIds: ArrayList<Long>
    ) : AsyncTask<Void?, Void?, Void?>() {
        private val progressDialog: ProgressDialog = ProgressDialog(mActivity, R.style.StyledProgressDialog)

        override fun onPreExecute() {
            Logger.d("DDF_ onPreExecute")
            progressDialog.isIndeterminate = true
            progressDialog.setCancelable(false)
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progressDialog.show()
        }

        override fun doInBackground(vararg params: Void?): Void? {
            Logger.d("DDF_ doInBackground")
            // Deletes from the last id to the first, one delete call per id. An empty list still
            // shows and dismisses the spinner and refreshes.
            for (x in selectedIds.indices.reversed()) {
                DBManager.getDataSource(appContext).delete(DBRecord(selectedIds[x]))
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            Logger.d("DDF_ onPostExecute")
            // Dismisses the spinner before the refresh; the isShowing check skips a dialog that is
            // already gone.
            if (progressDialog.isShowing) progressDialog.dismiss()
            // Finishing the action mode runs onDestroyActionMode, which clears the adapter
            // selection and the companion field before refreshAll replaces the adapter.
            if (getActionMode()) {
                actionMode!!.finish()
            }
            if (fab != null) fab.show()
            collapseSearch()
            refreshAll()
        }
    }

    /**
     * Each request code leads to a refresh only once every needed permission is held. Code 800
     * checks the granted list itself for all four permissions. Codes 80 and 90 refresh when
     * hasCallPermissions reports nothing missing. Codes 886 and 81 do the same, but when something
     * is still missing they switch off the four blocking preferences and ask again: under 800 on
     * API 26+, or under 80 below it.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Logger.d("BBE_ perms=$perms")
        if (requestCode == 800) {
            Logger.d("BBE_ PERM_PHONE_STATE_FULL")
            Logger.d("BBE_ PERM_PHONE_STATE_FULL perms=$perms")
            // A granted list can be partial, so all four names must appear in it; otherwise
            // nothing happens for this code.
            if (perms.contains(Manifest.permission.READ_PHONE_STATE) && perms.contains(
                    Manifest.permission.ANSWER_PHONE_CALLS
                ) && perms.contains(Manifest.permission.READ_CALL_LOG) && perms.contains(Manifest.permission.CALL_PHONE)
            ) {
                scheduleRefresh()
            }
        }
        if (requestCode == 80) {
            val hasCallPermissions = hasCallPermissions()
            if (!hasCallPermissions) {
                scheduleRefresh()
            }
        }
        if (requestCode == 886) {
            val hasCallPermissions = hasCallPermissions()
            if (!hasCallPermissions) {
                scheduleRefresh()
            } else {
                resetBlockingPrefs(this,preferences)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_permissions),
                    800, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE
                ) else EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_read_phone_state),
                    80, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE
                )
            }
        }
        // Same as the 886 branch, except that the pre-API-26 request asks only for
        // READ_PHONE_STATE.
        if (requestCode == 81) {
            val hasCallPermissions = hasCallPermissions()
            if (!hasCallPermissions) {
                scheduleRefresh()
            } else {
                resetBlockingPrefs(this,preferences)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_permissions),
                    800, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS,
                    Manifest.permission.CALL_PHONE
                ) else EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_read_phone_state),
                    80, Manifest.permission.READ_PHONE_STATE
                )
            }
        }
        if (requestCode == 90) {
            val hasCallPermissions = hasCallPermissions()
            if (!hasCallPermissions) {
                scheduleRefresh()
            }
        }
    }

    /**
     * Denials are only logged; no preference or list changes happen here.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Logger.d("ABC $perms")
    }

    /**
     * Results for code 81, the CALL_PHONE request made from the item menu, are not forwarded to
     * EasyPermissions. They therefore never reach onPermissionsGranted or onPermissionsDenied;
     * results for every other code do.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 81) {
            EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults,
                this
            )
        }
    }

    fun logSimInfo() {
        MainActivity.detectDualSim(applicationContext)

    }

    /**
     * Stores the switch state and rebuilds the list at once, because reloadList reads the
     * preference and passes it to a new adapter.
     */
    fun onToggleWhiteInBlack(buttonView: CompoundButton?, isChecked: Boolean) {
        preferences.edit().putBoolean("whiteinblack", isChecked).apply()
        reloadList()
    }

    /**
     * Ends any selection and closes search. It then builds the add dialog in the background with
     * who "wlactivity", an empty profile name, disabled false and the spinner flag false.
     */
    fun onFabClick(v: View?) {
        if (getActionMode()) {
            actionMode!!.finish()
        }
        Logger.d("GKL_ here 1")
        collapseSearch()
        AddDialogTask(this, "wlactivity", "", false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    /**
     * Chooses the action by comparing the clicked index with each label's index in items. A label
     * missing from items gives -1, which no click matches, so the SMS branch runs only when the
     * list contains that label. Delete reuses the background delete task with a single id.
     */
    fun onItemDialogChoice(
        items: ArrayList<String>,
        delete: String?,
        id: Long,
        call: String?,
        number: String,
        sms: String?,
        dialog: DialogInterface,
        i: Int
    ) {
        if (i == items.indexOf(delete)) {
            val _ids = ArrayList<Long>()
            _ids.add(id)
            deleteEntries(this, _ids)
        } else if (i == items.indexOf(call)) {
            try {
                var number = number
                // A raw # would start the fragment of the tel: URI and be lost, so it is
                // percent-encoded first. Example: "*100#" becomes "*100%23".
                if (number.contains("#")) {
                    number = number.replace("#", Uri.encode("#"))
                }
                val ci = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
                    // Without CALL_PHONE on API 23+, it asks for the permission under code 81 and
                    // closes the dialog without calling. The user has to pick Call again after
                    // granting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                            this, Manifest.permission.CALL_PHONE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPermissions(
                            arrayOf(Manifest.permission.CALL_PHONE),
                            81
                        )
                        dialog.dismiss()
                        return
                    }
                    startActivity(ci)
                    dialog.dismiss()

            } catch (e: Exception) {
                Logger.e(e.message)
            }
        } else if (i == items.indexOf(sms)) {
            // Opens a messaging app with the number prefilled through the address extra. Failures,
            // such as no matching activity, are only logged.
            var i: Intent
            try {
                i = Intent(Intent.ACTION_VIEW)
                i.type = "vnd.android-dir/mms-sms"
                i.putExtra("address", number)
                startActivity(i)
            } catch (e2: Exception) {
                Logger.e("Exception: " + e2.message)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_whitelist, menu)
        // Keeps the search item in the companion so collapseSearch can close it from any refresh
        // path.
        searchMenuItem = menu.findItem(R.id.action_search_group)
        val searchView = searchMenuItem!!.actionView as SearchView?
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        if (searchManager != null) {
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        }
        searchView?.apply {
            // The search field opens expanded rather than as an icon.
            setIconifiedByDefault(false)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Filters the adapter on every keystroke. Returning false leaves the default
                // handling to SearchView.
                override fun onQueryTextChange(newText: String): Boolean {
                    adapter.filter(newText)
                    adapter.notifyDataSetChanged()
                    return false
                }
            })
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        Logger.d("FFF whitelist onPause")
        // Turns off the transition animation when this screen is paused.
        overridePendingTransition(0, 0)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Writes showedadv as false in MainPref on every destroy, including a destroy caused by a
     * configuration change.
     */
    override fun onDestroy() {
        super.onDestroy()
        sharedPrefs.edit().putBoolean("showedadv", false).apply()
        // The companion's menu item and action mode hold this screen's views: let them go.
        searchMenuItem = null
        actionMode = null
    }

    /**
     * Routes a tap. In multi-select it opens an action mode if needed and toggles the row.
     * Otherwise, with nothing selected it shows the options dialog, and with a selection pending
     * it toggles the row.
     */
    fun onListItemClickCustom(
        v: View,
        position: Int,
        id: Long,
        number: String,
        name: String,
        onMultiSelect: Boolean
    ) {
        if (onMultiSelect) {
            if (!getActionMode()) {
                actionMode = startSupportActionMode(actionCallback)
            }
            toggleItemSelection(position)
        } else if (adapter.selectedItemCount < 1) {
            showNumberOptions(number, name, id)
        } else {
            toggleItemSelection(position)
        }
    }

    /**
     * A long press always starts selection. The action mode opens first, so the count title
     * appears from the first row.
     */
    fun onLongListItemClickCustom(position: Int) {
        if (!getActionMode()) {
            actionMode = startSupportActionMode(actionCallback)
        }
        toggleItemSelection(position)
    }

    /**
     * The title is the name unless the name is empty or equals the number ignoring case; in those
     * cases the number is shown. Example: name "Bob" with number "123" gives "Bob"; name "123"
     * gives "123".
     */
    private fun showNumberOptions(number: String, name: String, id: Long) {
        val builder: AlertDialog.Builder
        val dialog: AlertDialog
        builder = AlertDialog.Builder(this)
        if (!name.equals("", ignoreCase = true) && !name.equals(
                number, ignoreCase = true)) {
            builder.setTitle(name)
        } else {
            builder.setTitle(number)
        }
        val delete = resources.getString(R.string.delete)
        val call = resources.getString(R.string.call)
        val sms = resources.getString(R.string.send_sms)
        // The SMS entry is passed to the click handler but not offered in the list
        val items: Array<String> = arrayOf(delete, call)
        // This index list mirrors items, so onItemDialogChoice matches clicks by position: 0 is
        // delete and 1 is call.
        val list = ArrayList(
            Arrays.asList(*items)
        )
        builder.setItems(items, WhitelistItemMenuClickListener(this, list, delete, id, call, number, sms))
        builder.setNegativeButton(android.R.string.cancel, WhitelistItemMenuCancelClickListener())
        dialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
            ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(appContext, R.color.colorAlertDialogButtonText))
    }

    /**
     * Hides the soft keyboard, then leaves through the normal back handling.
     */
    private fun handleBack() {
        Utility.hideKeyboard(this)
        onBackPressed()
    }

    private fun readWhitelist(): List<DBRecord> {
        return DBManager.getDataSource(appContext).readWL()
    }

    private fun readWhitelistSortedByName(): List<DBRecord> {
        return DBManager.getDataSource(appContext).readSortedByNameWL()
    }

    /**
     * Single refresh entry point for the delete task and the add-dialog callback.
     */
    private fun refreshAll() {
        refreshData()
    }

    /**
     * Bundle key under which the companion savedState keeps the layout manager state between
     * reloads.
     */
    private val stateKey = "recycler_state3"
    /**
     * Applies the saved state to the new layout manager built by reloadList. It must run after
     * reloadList and before any explicit scroll.
     */
    private fun restoreScrollState() {
        if (savedState != null && recyclerView != null) {
            recyclerView!!.layoutManager?.onRestoreInstanceState(
                savedState!!.getParcelable(stateKey))
        } else Logger.d("SSD_ restore null")
    }

    /**
     * Captures the current layout state before reloadList replaces the layout manager. The shared
     * bundle is created on first use.
     */
    private fun saveScrollState() {
        if (recyclerView != null) {
            if (savedState == null) savedState = Bundle()
            val layoutManager: RecyclerView.LayoutManager? = recyclerView!!.layoutManager
            if (layoutManager != null) savedState!!
                .putParcelable(stateKey, layoutManager.onSaveInstanceState())
        }
    }

    /**
     * Order matters: save state from the old layout manager, rebuild the list, then restore the
     * state into the new one. When from_add_dialog_started is set, the flag is cleared and the
     * list jumps to the last index. Example: 5 rows scroll to position 4; with 1 row the index is
     * 0 and no scroll happens.
     */
    private fun refreshData() {
        saveScrollState()
        reloadList()
        restoreScrollState()
        Logger.d("FFD_ here 0" + sharedPrefs.getBoolean("from_add_dialog_started", false))
        if (sharedPrefs.getBoolean("from_add_dialog_started", false)) {
            Logger.d("FFD_ here")
            sharedPrefs.edit().putBoolean("from_add_dialog_started", false).apply()
            if (adapter != null && recyclerView != null) {
                val position = adapter.itemCount - 1
                if (position > 0) {
                    recyclerView!!.scrollToPosition(position)
                }
            }
        }
    }

    /**
     * Only Up is acted on, but every item is reported as consumed by returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
           handleBack()
        }
        return true
    }

    /**
     * Ends an action mode left over from before the pause and starts the PhoneBook task on the
     * thread pool. It then closes search and reloads the list, so each return to the screen shows
     * freshly read data.
     */
    override fun onResume() {
        super.onResume()
        Logger.d("FFF whitelist onResume")
        if (getActionMode()) {
            actionMode!!.finish()
            actionMode = null
        }
        PhoneBook(this.applicationContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        collapseSearch()
        refreshData()
    }

    private fun collapseSearch() {
        if (searchMenuItem != null) searchMenuItem!!.collapseActionView()
    }

    /**
     * Only the first back key event is acted on; repeats from a held key go to the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.repeatCount == 0
        ) {
            handleBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Listener callback that reloads the list through refreshAll.
     */
    override fun callbackRefreshWhitelist() {
        Logger.d("DCG_ callback3")
        refreshAll()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (outState != null) {
            super.onSaveInstanceState(outState)
        }
    }

    /**
     * Turns off the four blocking switches in the multiprocess preferences, each with its own
     * apply.
     */
    private fun resetBlockingPrefs(
        activity: Activity,
        preferences: MultiprocessPreferences.MultiprocessSharedPreferences
    ) {
        Logger.d("ZVE_ here setUnActiveStateApp")
        Logger.d("DDO_ ZVE_ 14")
        preferences.edit().putBoolean("block_incoming_calls", false).apply()
        preferences.edit().putBoolean("blockall_in", false).apply()
        preferences.edit().putBoolean("block_outgoing_calls", false).apply()
        preferences.edit().putBoolean("blockall_out", false).apply()
    }

    /**
     * Drives multi-select with delete and select-all items from the blacklist action menu. The
     * floating button is hidden while the mode is open.
     */
    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.actionmode_blacklist, menu)
            if (fab != null) fab.hide()
            return true
        }

        /**
         * Returning false tells the framework the menu was not changed here.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId
            when (id) {
                R.id.delete -> {
                    val _ids = ArrayList<Long>()
                    // Maps each selected adapter position to its database id through selectedIds,
                    // walking the positions from last to first.
                    for (x in adapter.selectedItems.indices.reversed()) {
                        _ids.add(selectedIds[adapter.selectedItems[x]])
                    }
                    deleteEntries(this@WhitelistActivity, _ids)
                    // Finishing the mode already clears the selection in onDestroyActionMode;
                    // meanwhile the delete task runs on its own thread.
                    if (getActionMode()) actionMode!!.finish()
                    if (adapter != null) adapter!!.clearSelection()
                    return true
                }

                R.id.selectall -> {
                    // Works as a toggle. With every row selected it ends the mode. Otherwise it
                    // clears the selection and toggles each position once, so all rows end up
                    // selected; toggleItemSelection opens the mode once the count passes one.
                    if (adapter.selectedItemCount == adapter.itemCount) {
                        if (getActionMode()) actionMode!!.finish()
                        adapter.clearSelection()
                    } else {
                        adapter.clearSelection()
                        for (x in 0 until adapter.itemCount) {
                            toggleItemSelection(x)
                        }
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Runs however the mode ends, so the selection, the companion field and the button are all
         * reset here.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            adapter.clearSelection()
            actionMode = null
            if (fab != null) fab.show()
        }
    }

    /**
     * Keeps the action mode in step with the selection count. At zero it finishes the mode;
     * otherwise the title shows the count. Without a mode, one selected row opens none, and the
     * mode starts when a second row is selected. Example: toggling rows 2 and 5 gives the title
     * "2".
     */
    private fun toggleItemSelection(position: Int) {
        adapter.toggleSelection(position)
        val count = adapter.selectedItemCount
        if (getActionMode()) {
            if (count == 0) {
                actionMode!!.finish()
            } else {
                actionMode!!.title = count.toString()
                actionMode!!.invalidate()
            }
        } else if (count > 1) {
            actionMode = startSupportActionMode(actionCallback)
            if (actionMode != null) {
                actionMode!!.title = count.toString()
                actionMode!!.invalidate()
            }
        }
    }

    /**
     * Builds the add dialog off the main thread from contacts, the call log and the app log, then
     * shows it on the main thread. The add_dialog_appeared flag in MainPref gates both steps; once
     * it is true, the task only shows and dismisses its spinner.
     */
    private inner class AddDialogTask(
        private val activity: BaseActivity,
        private val who: String,
        private val profileName: String,
        private val disabled: Boolean,
        private val isSpinnerShouldBeClosed: Boolean
    ) : AsyncTask<Void?, Void?, Void?>() {
        private var dialog: DFragmentAdd? = null
        private var fragmentManager: FragmentManager? = null
        private val numberList = ArrayList<String>()
        private val nameList = ArrayList<String>()
        private val appContext: Context = activity.applicationContext
        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            Logger.d("DDF_ onPreExecute")
            try {
                progressDialog = ProgressDialog(activity, R.style.StyledProgressDialog)
                progressDialog!!.apply {
                    isIndeterminate = true
                    // Unlike the delete spinner, this one can be cancelled with back, but not by
                    // touching outside it.
                    setCancelable(true)
                    setCanceledOnTouchOutside(false)
                    setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    try {
                        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    } catch (e: Exception) {
                        Logger.e(e.message)
                    }
                    show()
                }
            } catch (e: Exception) {
                Logger.e(e.message)
            }
        }

        override fun doInBackground(vararg params: Void?): Void? {
            Logger.d("DDF_ doInBackground")
            if (!sharedPrefs.getBoolean("add_dialog_appeared", false)) {
                fragmentManager = activity.supportFragmentManager
                dialog = DFragmentAdd.newInstance()
                dialog!!.isCancelable = false
                numberList.clear()
                nameList.clear()
                // Numbers and names are read from ContactsDBManager in two separate calls.
                numberList.addAll(ContactsDBManager.getDataSource(appContext)!!.readAllNumbers())
                nameList.addAll(ContactsDBManager.getDataSource(appContext)!!.readAllNames())
                val bundle = Bundle()
                val callLog = Utility.getCallLog(activity)
                val appLog = Utility.getAppLog(appContext)
                // A missing log becomes empty lists, so the dialog always receives all six list
                // keys.
                if (callLog != null) {
                    bundle.putStringArrayList("numberListA", callLog["numberListA"])
                    bundle.putStringArrayList("nameListA", callLog["nameListA"])
                } else {
                    bundle.putStringArrayList("numberListA", ArrayList())
                    bundle.putStringArrayList("nameListA", ArrayList())
                }
                if (appLog != null) {
                    bundle.putStringArrayList("numberListL", appLog["numberListL"])
                    bundle.putStringArrayList("nameListL", appLog["nameListL"])
                } else {
                    bundle.putStringArrayList("numberListL", ArrayList())
                    bundle.putStringArrayList("nameListL", ArrayList())
                }
                // Suffix C holds contacts, A the call log and L the app log. The other keys carry
                // the constructor arguments, with direction always "in".
                bundle.putStringArrayList("numberListC", numberList)
                bundle.putStringArrayList("nameListC", nameList)
                bundle.putString("who", who)
                bundle.putString("direction", "in")
                bundle.putString("profname", profileName)
                bundle.putBoolean("isDisabled", disabled)
                dialog!!.arguments = bundle
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            Logger.d("DDF_ onPostExecute")
            try {
                // The flag is set before show, so a task that starts after this point will not
                // build another dialog.
                if (!sharedPrefs.getBoolean("add_dialog_appeared", false)) {
                    sharedPrefs.edit().putBoolean("add_dialog_appeared", true).apply()
                    dialog!!.show(fragmentManager!!, "DFragmentAdd.TAG")
                }
            } catch (e: Exception) {
                Logger.e(e.message, e.cause)
            }
            try {
                // The spinner is dismissed whether or not the dialog was shown.
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            } catch (e: Exception) {
                Logger.e(e.message)
            }
        }
    }

    companion object {
        /**
         * These are companion fields, so they are shared by every instance of this activity.
         * onDestroy clears the action mode and search item, so a recreated screen does not see
         * the earlier instance's.
         */
        private var actionMode: ActionMode? = null
        private var searchMenuItem: MenuItem? = null
        /**
         * Scroll state bundle, also shared between instances. onDestroy does not clear it, so a
         * new instance restores the last saved position.
         */
        private var savedState: Bundle? = null

        /**
         * Reports whether any instance currently has an action mode open.
         */
        @JvmStatic
        fun getActionMode(): Boolean {
            return actionMode != null
        }

        @JvmStatic
        fun logSdkInit() {
            Logger.d("YAG_ SDK initialized")
        }

        @JvmStatic
        fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
