/*
 * Builds and shows banner ads from either the Google Mobile Ads SDK or the Yandex Mobile Ads SDK,
 * and keeps country-based preference flags. checkAmInDeniedCountryForGoogle decides whether to
 * reuse a cached country or to look one up. A lookup fetches the public IP and a country code on a
 * background executor, caches the result, then posts back through mainHandler to write
 * isShowYandexOnlyInRussia and isShowYandexOnlyInOFAC. advertiseBlockWhenCalling shows or hides
 * the in-call ad block according to premium status. adMobBanner and adYandexBanner build banners
 * for the main window, and the matching close methods destroy them.
 */
package ru.zenvotia.callsblockerplus.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.telephony.TelephonyManager
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import org.json.JSONException
import org.json.JSONObject
import ru.zenvotia.callsblockerplus.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Scanner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reached through the companion's instance; holds the handler and the single background executor
 * used by the country lookup.
 */
class AdsUtility {
    /**
     * Created in requestCountryCheck just before the lookup is queued. lookupCountryByIp posts its
     * result through it, so it must be set first or the lateinit access throws.
     */
    private lateinit var mainHandler:Handler
    /**
     * A single thread, so overlapping lookups run one after another in the order they were
     * requested.
     */
    internal var executor: ExecutorService = Executors.newSingleThreadExecutor()
    companion object {
        // Lives in the companion and is read and written only through testAppodealAd.
        private var appodealTestMode:Boolean = false
        private var singleton: AdsUtility? = null

        // Creates the object on first access and returns that same object on every later access.
        @JvmStatic
        val instance: AdsUtility
            get() {
                if (singleton == null) {
                    singleton = AdsUtility()
                }
                return singleton!!
            }


        // Empty callback passed to MobileAds.initialize in adMobBanner; the initialization status
        // is ignored.
        private fun onInitializationComplete(initializationStatus: InitializationStatus) {

        }
    }

    /**
     * When true, advertiseBlockWhenCalling takes the Yandex branch even if
     * showYandexAdInsteadOfAdmob is false.
     */
    var testAppodealAd: Boolean
        get() = appodealTestMode
        set(value) {
            appodealTestMode = value
        }

    /**
     * Загрузка рекламы для показа в блоке блокировки во время вызова
     */
    private fun showAdMobBanner(layoutAdvertisement:RelativeLayout, context:Context,config:SharedPreferences, adMobAdBlockId:String?, adMobAdSize:AdSize?) {
        // Nothing is added unless isShowAdWhenCallingWithDurationWindowAndroidPhone is true in
        // config. In that case a wrap-content banner, centred horizontally, is appended to
        // layoutAdvertisement and a request is started. Any exception is logged and the layout is
        // left as it is.
        try {
            Logger.d("SIC_2 adMobShow")
            val showAdWhenCalling = config?.getBoolean("isShowAdWhenCallingWithDurationWindowAndroidPhone", false)
            if (showAdWhenCalling == true) {
                val adView = AdView(context)
                adView.adSize = adMobAdSize
                adView.adUnitId = adMobAdBlockId
                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                adView.layoutParams = params
                layoutAdvertisement.addView(adView)
                val adRequest = AdRequest.Builder().build()
                adView.loadAd(adRequest)

                // The listener callbacks only log; they neither change the layout nor retry.
                adView.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        Logger.d("SIC_3 mAdView onAdLoaded")
                    }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        Logger.d("SIC_3 mAdView onAdFailedToLoad error: "+error.responseInfo)
                    }
                    override fun onAdOpened() {
                        Logger.d("SIC_3 mAdView onAdOpened")
                    }
                    override fun onAdClicked() {
                        Logger.d("SIC_3 mAdView onAdClicked")
                    }
                    override fun onAdClosed() {
                        Logger.d("SIC_3 mAdView onAdClosed")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(e.localizedMessage)
        }
    }

    /** Очистка баннера от рекламы */
    private fun clearLayout(llAdvertisement:RelativeLayout) {
        try {
            // Removes every child, including banners added by showAdMobBanner or adYandexBanner;
            // no destroy call is made here.
            llAdvertisement.removeAllViews()
        } catch (e: Exception) {
            Logger.e("ERR:"+e.localizedMessage)
        }
    }

    private fun showYandexBanner(layoutAdvertisement:RelativeLayout, context:Context,config:SharedPreferences) {
        // Uses the same isShowAdWhenCallingWithDurationWindowAndroidPhone gate as showAdMobBanner,
        // then delegates to adYandexBanner; the banner view it returns is not kept.
        try {
            Logger.d("SIC_2 adMobShow")
            val showAdWhenCalling = config?.getBoolean("isShowAdWhenCallingWithDurationWindowAndroidPhone", false)
            if (showAdWhenCalling == true) {
                adYandexBanner(context, layoutAdvertisement)
            }
        } catch (e: Exception) {
            Logger.e("ERR:"+e.localizedMessage)
        }
    }

    @SuppressLint("LogNotTimber")
    private fun isOfacCountry(curCountry:String?):Boolean{
        // Exact, case-sensitive comparison with CU, IR, KP and SY; null or lowercase codes give
        // false.
        return  curCountry == "CU" || curCountry == "IR" || curCountry == "KP" || curCountry == "SY"
    }

    @SuppressLint("LogNotTimber")
    private fun isRussianCountry(defCountry:String?):Boolean{
        // True only for RU or BY, compared case-sensitively; null gives false.
        return  defCountry == "RU" || defCountry == "BY"
    }

    @SuppressLint("LogNotTimber")
    private fun fetchJson(url_page: String): JSONObject? {
        // The result is non-null only when the server answers HTTP 200 with a body that parses as
        // a JSON object. Other status codes, I/O errors and parse errors all yield null.
        var result: JSONObject? = null
        try {
            val urls = URL(url_page)
            val urlConnection = urls.openConnection() as HttpURLConnection
            val responseCode = urlConnection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val input_stream = urlConnection.inputStream
                val server_response = readStream(input_stream)
                Logger.d("COU_ CatalogClient \$server_response")
                result = JSONObject(server_response)
            }
            urlConnection.disconnect()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (je: JSONException) {
            je.printStackTrace()
        }

        return result
    }

    @SuppressLint("LogNotTimber")
    private fun updateCountryFlags(config:SharedPreferences){
        // Recomputes both flags from the cached country without any network call. Each flag is
        // true only when the cached code matches and the matching showYandexAdInsteadOfAdmobOnly
        // preference is true. Example: a cached RU with the Russia preference true gives
        // isShowYandexOnlyInRussia true and isShowYandexOnlyInOFAC false.
        Logger.d("COU_ initCountryCheck")
        //Проверка фактического местоположения
        val defCountry = config?.getString("", "")
        config?.edit()?.putBoolean("isShowYandexOnlyInRussia", (isRussianCountry(defCountry) && config.getBoolean("showYandexAdInsteadOfAdmobOnlyInRussia", false)))?.apply()
        config?.edit()?.putBoolean("isShowYandexOnlyInOFAC", (isOfacCountry(defCountry) && config.getBoolean("showYandexAdInsteadOfAdmobOnlyInOFAC", false)))?.apply()
    }

    @SuppressLint("LogNotTimber")
    private fun requestCountryCheck(context:Context,config:SharedPreferences){
        Logger.d("COU_ initCountryCheckWithResponse")
        // Handler() binds to the calling thread's Looper, so the lookup result is delivered back
        // on the thread that called requestCountryCheck; that thread therefore needs a Looper.
        mainHandler = Handler()
        // The network work runs on the executor and nothing here waits for it, so the flags change
        // some time after this method returns.
        executor.execute { lookupCountryByIp(config, context) }
    }

    @SuppressLint("LogNotTimber")
    private fun applyCountryPreferences(defCountry:String,config:SharedPreferences,context: Context){
        // The literal string "null" is the failure marker set by lookupCountryByIp, not a Kotlin
        // null.
        if (defCountry != "null") {
            //считываем правило из настроек если сервис определил верную страну
            Logger.d("COU_ Country is "+ defCountry)

            config?.edit()?.putBoolean("isShowYandexOnlyInRussia", (isRussianCountry(defCountry) && config.getBoolean("showYandexAdInsteadOfAdmobOnlyInRussia", false)))?.apply()
            config?.edit()?.putBoolean("isShowYandexOnlyInOFAC", (isOfacCountry(defCountry) && config.getBoolean("showYandexAdInsteadOfAdmobOnlyInOFAC", false)))?.apply()


        } else {
            Logger.d("COU_ result null")

            //проверяем страну по сети оператора
            try {
                // Fallback when the IP lookup failed. networkCountryIso is uppercased so it
                // matches the uppercase codes the country checks compare against; for example "ru"
                // becomes "RU" and can set isShowYandexOnlyInRussia. This fallback code is not
                // cached, and an exception leaves both flags unchanged.
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val countryCodeValue = tm.networkCountryIso.uppercase()
                Logger.d("COU_ country tm=" + countryCodeValue)

                config?.edit()?.putBoolean("isShowYandexOnlyInRussia", (isRussianCountry(countryCodeValue) && config.getBoolean("showYandexAdInsteadOfAdmobOnlyInRussia", false)))?.apply()
                config?.edit()?.putBoolean("isShowYandexOnlyInOFAC", (isOfacCountry(countryCodeValue) && config.getBoolean("showYandexAdInsteadOfAdmobOnlyInOFAC", false)))?.apply()

            } catch (e: Exception) {
                Logger.e("err:" + e.localizedMessage)
            }
        }

        Logger.d("COU_ isShowYandexOnlyInRussia="+config?.getBoolean("isShowYandexOnlyInRussia", false))
        Logger.d("COU_ isShowYandexOnlyInOFAC="+config?.getBoolean("isShowYandexOnlyInOFAC", false))

    }

    @SuppressLint("LogNotTimber")
    private fun lookupCountryByIp(config:SharedPreferences,context: Context){
        // Runs on the executor thread. It fetches the public IP from def_link_fetch_ip and appends
        // that IP to def_link_fetch_country_by_ip. It then reads the field named by
        // def_link_fetch_country_by_ip_response_string from the JSON reply, caches the result and
        // posts applyCountryPreferences to mainHandler.
        var ip: String
        try {
            val scanner = Scanner(URL(config.getString("def_link_fetch_ip", "https://api.ipify.org")).openStream(), "UTF-8")
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as one token; use closes the scanner and its stream.
            ip = scanner.use { it.useDelimiter("\\A").next() }
        } catch (e: Exception) {
            // An empty IP still lets the country request go out, with nothing appended to the URL
            // prefix.
            ip = ""
            Logger.e("err:" + e.localizedMessage)
        }

        val urlCheckCountryByIp: String
        var defCountry: String
        try {
            defCountry = ""
            val json: JSONObject
            val def_link_fetch_country_by_ip = config.getString("def_link_fetch_country_by_ip", "https://api.iplocation.net/?ip=")
            urlCheckCountryByIp = "$def_link_fetch_country_by_ip$ip"
            val resp_str = config.getString("def_link_fetch_country_by_ip_response_string", "country_code2")
            Logger.d("COU_ ip=$ip    urs=$urlCheckCountryByIp    resp_str=$resp_str")
            // fetchJson returns null on a non-200 reply or a failure; the !! then throws, and the
            // generic catch below turns that into "null".
            json = fetchJson(urlCheckCountryByIp)!!
            // A missing field raises JSONException, which also maps to "null".
            defCountry = json.getString(resp_str)!!
        } catch (e: JSONException) {
            defCountry = "null"
            Logger.e("err:" + e.localizedMessage)
        } catch (e: Exception) {
            defCountry = "null"
            Logger.e("err:" + e.localizedMessage)
        }

        //save default country in preferences
        config.edit().putString("", defCountry.trim()).apply()

        Logger.d("COU_ My current IP address is $ip")

        // The "null" marker is cached like a real code, so checkAmInDeniedCountryForGoogle treats
        // a failed lookup as a usable cache until the next window expires.
        mainHandler.post { applyCountryPreferences(defCountry, config, context) }
    }

    @SuppressLint("LogNotTimber")
    private fun readStream(`is`: InputStream): String {
        // Concatenates lines with their terminators dropped, so a multi-line body comes back
        // joined. A read error returns whatever was read so far, and the reader, with its stream,
        // is closed in finally.
        val sb = StringBuilder()
        val r = BufferedReader(InputStreamReader(`is`))
        try {
            var line: String?
            while (r.readLine().also { line = it } != null) {
                sb.append(line)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                r.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return sb.toString()
    }

    /**
     * Загрузка рекламы для показа в главном окне
     */
    fun adMobBanner(context: Context, llAdvertisement:RelativeLayout, adMobAdBlockId: String, adMobAdSize: AdSize): AdView? {
        // Builds a full-width banner for the main window, attaches it to llAdvertisement and
        // starts loading. Returns null only if the AdView constructor throws; a later failure
        // returns the partly set-up view. Callers pass the result to closeAdMobBanner to release
        // it.
        var adView: AdView? = null
        try {
            // Initialization is requested on every call, and loading below does not wait for its
            // callback.
            MobileAds.initialize(context) { onInitializationComplete(it) }

            // Create a new ad view.
            adView = AdView(context)
            adView.adSize = adMobAdSize
            adView.adUnitId = adMobAdBlockId
            // Width here is MATCH_PARENT, whereas the in-call banner uses WRAP_CONTENT.
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            adView.layoutParams = params
            llAdvertisement.addView(adView)
            adView.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Logger.d("DEB_ onAdLoaded")
                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Logger.d("DEB_ onAdOpened")
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Logger.d("DEB_ onAdClosed")
                }
            }
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            Logger.e("DEB_" + e.message)
        }

        return adView
    }

    /**
     * Делаем правила исходя из проверенных данных ее версии - Премиум или нет
     * @param isPremiumVersionValue (Является ли приложение Премиум версией)
     * @param layoutAdvertisement
     * @param adMobAdBlockId
     * @param adMobAdSize
     */
    fun advertiseBlockWhenCalling(context: Context,isPremiumVersionValue:Boolean,
                                  layoutAdvertisement:RelativeLayout, adMobAdBlockId: String?, adMobAdSize: AdSize?) {
        //Показ блока с рекламой во время звонка в зависимости от оплаченной версии
        if (!isPremiumVersionValue) {
            // Non-premium path. The block is made visible before the provider is chosen, so it
            // stays visible but empty when the in-call preference is off. AdMob is used only when
            // showYandexAdInsteadOfAdmob and testAppodealAd are both false; if either is true,
            // Yandex is used.
            val config: SharedPreferences = context.getSharedPreferences("MainPref",
                    Context.MODE_PRIVATE)
            Logger.d("DDL_ checkIsShowAds PremiumHelper.isWithoutAds false")
            layoutAdvertisement.visibility = View.VISIBLE
            if(!config.getBoolean("showYandexAdInsteadOfAdmob",false) && !testAppodealAd){
                showAdMobBanner(layoutAdvertisement,context,config,adMobAdBlockId,adMobAdSize)
            }else {
                showYandexBanner(layoutAdvertisement,context,config)
            }
        } else {
            Logger.d("DDL_ checkIsShowAds PremiumHelper.isWithoutAds true")
            // The premium path removes any banner views and collapses the block.
            clearLayout(layoutAdvertisement)
            layoutAdvertisement.visibility = View.GONE
        }
    }

    @SuppressLint("LogNotTimber")
    fun checkAmInDeniedCountryForGoogle(context:Context,config:SharedPreferences){
        // diff is the time since lastLaunchAppTime; if reading it throws, diff stays 0, which
        // forces a lookup.
        val currentTime = System.currentTimeMillis()
        Logger.d("COU_ currentTime="+currentTime)
        var diff = 0L
        try {
            val lastLaunchTime = config?.getLong("lastLaunchAppTime",0)
            diff = lastLaunchTime?.let { currentTime.minus(it) } ?: 0
            Logger.d("COU_ lastLaunchTime="+lastLaunchTime)
        }catch (e:Exception){
            Logger.e("COU_ err:"+e.localizedMessage)
        }
        Logger.d("COU_ diff="+diff)
        // The cache is reused only when the cached country is non-blank and 0 < diff <= 10,800,000
        // ms (three hours). Example: a stamp one hour old gives diff 3,600,000 and reuses the
        // cache. A missing stamp (0) makes diff equal the current time, far above the limit, so a
        // lookup runs. The stamp is refreshed only on the lookup branch, so the window counts from
        // the last lookup.
        if((config?.getString("", "")?.trim() != "") && diff<=10800000 && diff>0){
            //works with string "null" too
            updateCountryFlags(config)
        }else{
            //request new if wrong
            requestCountryCheck(context,config)

            //Обновим время следующей проверки
            config.edit().putLong("lastLaunchAppTime",currentTime ?: 0).apply()
        }
    }

    /** Destroy AdMob banner */
    fun closeAdMobBanner(adView: AdView?) {
        try {
            // A null view is skipped; errors thrown by destroy are logged and swallowed.
            adView?.destroy()
        } catch (e: Exception) {
            Logger.e("ERR_ BBL_ e:"+e.localizedMessage)
        }

    }


    /**
     * Загрузка рекламы Yandex для показа в главном окне
     */
    fun adYandexBanner(context: Context,layoutAdvertisement:RelativeLayout): BannerAdView? {



        // Builds a sticky banner as wide as the screen and R.dimen.adBannerHeight tall, adds it to
        // layoutAdvertisement and starts loading. Any exception sets the result to null, though a
        // view already added to the layout stays there.
        var bannerView: BannerAdView?
        try {
            // Create a new ad view.
            bannerView = BannerAdView(context)
            bannerView.setAdUnitId("YANDEX_AD_UNIT_ID")
            bannerView.setAdSize(
                com.yandex.mobile.ads.banner.AdSize.stickySize(
                    Utility.getScreenWidth(
                        context
                    )
                )
            )
            val mHeight = context.resources.getDimensionPixelSize(R.dimen.adBannerHeight)
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                mHeight
            )
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            bannerView.layoutParams = params
            layoutAdvertisement.addView(bannerView)

            // Создайте запрос объявления.
            val adRequest = com.yandex.mobile.ads.common.AdRequest.Builder()
                .build()

            // The listener callbacks only log; they neither retry nor alter the layout.
            bannerView.setBannerAdEventListener(object: BannerAdEventListener {

                override fun onAdLoaded() {
                    Logger.d("YAG_ SDK onAdLoaded")
                    // Called when an ad is loaded into the banner view.
                }

                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    Logger.d("YAG_ SDK onAdFailedToLoad err="+adRequestError)
                    // Called when an ad request failed.
                }



                override fun onLeftApplication() {
                    // Called when an user is about to leave application (e.g., to go to the browser), as a result of clicking on the ad.
                    Logger.d("YAG_ SDK onLeftApplication")
                }

                override fun onReturnedToApplication() {
                    // Called when the user returned to the application after an ad click.
                    Logger.d("YAG_ SDK onReturnedToApplication")
                }

                override fun onImpression(impressionData: ImpressionData?) {
                    // Called when an impression is recorded for an ad.
                    Logger.d("YAG_ SDK onImpression")
                }

                override fun onAdClicked() {
                    // Called when a click is recorded for an ad.
                    Logger.d("YAG_ SDK onAdClicked")
                }
            })

            // Вызовите метод loadAd() с указанием объекта AdRequest для загрузки рекламы
            bannerView.loadAd(adRequest)
        } catch (e: Exception) {
            bannerView = null
            Logger.e("ERR_ YAG_ e:"+e.localizedMessage)
        }
        return bannerView
    }

    /** Destroy yandex banner */
    fun closeAdYandexBanner(bannerView: BannerAdView?) {
        Logger.d("YAG_ closeAdYandexBanner")
        try {
            // A null banner is skipped; errors thrown by destroy are logged.
            bannerView?.destroy()
        } catch (e: Exception) {
            Logger.e("ERR_ YAG_ e:"+e.localizedMessage)
        }

    }
}
