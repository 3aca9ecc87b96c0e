/*
 * Keeps a static reference to itself from onCreate so that helpers without a Context can reach the
 * single private preferences file through getInstance. Every string read returns "" when the key
 * is missing, so callers test for emptiness, not null. onCreate also copies the saved server URL
 * into the request manager before any screen runs. The app version is compared with the stored one
 * to detect an update.
 */
package com.app.inreswait.admin

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.app.inreswait.admin.common.InRestaurantCommonResultData
import com.app.inreswait.admin.common.InResturantUtility

/**
 * The Application: owns the one preferences file that every setting and session value lives in.
 */
class InRestoWaitApplication : Application() {

    private var uiInForeground = false

    /**
     * Looked up on every access. The platform caches the file, so callers see one shared instance.
     */
    private val preferences: SharedPreferences
        get() = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun onCreate() {
        super.onCreate()
        sInstance = this
        // A resumed session reaches the saved server without passing the login form.
        InResturantUtility.setServerUrl()
    }

    /**
     * A missing key, or one stored as null, reads as "".
     */
    fun getSharedPreferenceItem(key: String): String = preferences.getString(key, "") ?: ""

    fun setSharedPreferenceItem(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    fun setSharedPreferenceServerData(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    val isRestaurantMigrated: Boolean
        get() = preferences.getBoolean(InRestaurantCommonResultData.CUSTOMER_MIGRATION, false)

    fun getResid(): String = getSharedPreferenceItem(InRestaurantCommonResultData.GUEST_PREF_RESID)

    fun setUiInForeground(inForeground: Boolean) {
        uiInForeground = inForeground
    }

    /**
     * Compares the stored value with the installed versionName. On first launch the stored value
     * is "", so a version such as "2.3" makes this true until updateAppVersion saves "2.3".
     */
    fun isAppUpdated(): Boolean = getSharedPreferenceItem(APP_VERSION) != runningVersion()

    fun updateAppVersion() {
        setSharedPreferenceItem(APP_VERSION, runningVersion())
    }

    private fun runningVersion(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    companion object {
        const val PREFERENCES = "inresto_prefs"
        private const val APP_VERSION = "appVersion"
        /**
         * Set in onCreate. Calling getInstance before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var sInstance: InRestoWaitApplication

        @JvmStatic
        fun getInstance(): InRestoWaitApplication = sInstance
    }
}
