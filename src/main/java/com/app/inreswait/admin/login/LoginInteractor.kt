/*
 * Drives the login screen: at start it sends an existing session to the right screen, using the
 * stored restaurant preferences, and otherwise shows the login view. A login runs as a chain of
 * Volley requests, each callback starting the next step: the credentials POST, then the outlet
 * migration status, then either employee loading or the restaurant list, and finally restaurant
 * configuration. Steps store what they learn in RestaurantPrefrence or SessionManager before
 * moving on. Rejected responses and request errors clear the session id. All callbacks reach the
 * UI through mActivity and mView, so both must be set before a login starts.
 */
package com.app.inreswait.admin.login

import android.content.Intent
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.baseriblet.Interactor
import com.app.inreswait.admin.common.InRestaurantCommonResultData
import com.app.inreswait.admin.common.InRestoJsonArrayRequest
import com.app.inreswait.admin.common.InRestoJsonObjectRequest
import com.app.inreswait.admin.common.InResturantUtility
import com.app.inreswait.admin.common.LoginRole
import com.app.inreswait.admin.common.RestaurantPrefrence
import com.app.inreswait.admin.common.ToastHelper
import com.app.inreswait.admin.common.manager.InRestoNetworkRequestManager
import com.app.inreswait.admin.common.manager.SessionManager
import com.app.inreswait.admin.login.data.RestaurantMigration
import com.app.inreswait.roomdatabase.repository.RestaurantListRepository
import com.app.inrestowait.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.inresto.feedback.database.roomentity.Restaurant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Navigation goes through the router passed in. Follow-up steps such as getEmployees and
 * fetchRestaurantConfig, and the hooks onNoEmployees and onFetchPreferenceResponse, come from the
 * Interactor base class.
 */
class LoginInteractor(private val router: LoginRouter) : Interactor<LoginRouter>(router) {

    private lateinit var mView: LoginView
    /**
     * JSON keys of the login POST body.
     */
    private val INPUT_USERNAME = "username"
    private val INPUT_PASSWORD = "password"
    private val API_LOGIN = "/admin/"
    private val API_OUTLET_MIGRATION_STATUS = "/admin/fetchOutletMigrationStatus?appType=2"
    /**
     * Ends in "randomId=", so a value must be appended when building the URL.
     */
    private val API_RESTAURANTS = "/admin/getrestonames?randomId="
    /**
     * Assigned only in onCreate. Every request callback uses it for strings, coroutines and
     * navigation, so onCreate must run before executeLogin.
     */
    public lateinit var mActivity:LoginActivity

    /**
     * Reads mView in the not-logged-in path, so setView must be called first or the lateinit
     * access throws.
     */
    fun onCreate(loginActivity: LoginActivity){
        mActivity = loginActivity
        if (SessionManager.isLoggedIn){

            // For migrated restaurants, which screen opens depends on three things: whether
            // masterRestId is set, whether restId is set, and the employee flag.
            if (InRestoWaitApplication.getInstance().isRestaurantMigrated) {
                // These checks on masterRestId and restId are mutually exclusive, so exactly one
                // of them navigates. A set restId opens the main screen whatever masterRestId is.
                if (RestaurantPrefrence(
                        InRestoWaitApplication.getInstance()
                    ).masterRestId.isEmpty() && RestaurantPrefrence(
                        InRestoWaitApplication.getInstance()
                    ).restId.isEmpty()
                ) {
                    router.showLogin(mActivity)
                }
                 // Master restaurant known but no outlet chosen, with no employee session: a
                 // multi-restaurant account goes to the dashboard, and a single one goes to
                 // employee login.
                 if (RestaurantPrefrence(InRestoWaitApplication.getInstance()).masterRestId.isNotEmpty() && RestaurantPrefrence(
                        InRestoWaitApplication.getInstance()
                    ).restId.isEmpty() && !SessionManager.isEmployeeLoggedIn
                ) {
                    if (RestaurantPrefrence(InRestoWaitApplication.getInstance()).isMultiRestaurant) {
                        router.showDashboard(mActivity)
                    } else {
                        router.showEmployeeLogin(mActivity)
                    }
                }
                // An employee session on a single restaurant picks its employee again.
                if (RestaurantPrefrence(InRestoWaitApplication.getInstance()).masterRestId.isNotEmpty() && RestaurantPrefrence(
                        InRestoWaitApplication.getInstance()
                    ).restId.isEmpty() && SessionManager.isEmployeeLoggedIn
                ) {
                    if (RestaurantPrefrence(InRestoWaitApplication.getInstance()).isMultiRestaurant) {
                        router.showDashboard(mActivity)
                    } else {
                        router.showEmployeeLogin(mActivity)
                    }
                }
                if (RestaurantPrefrence(InRestoWaitApplication.getInstance()).restId.isNotEmpty()) {
                    router.showMasterActivity(mActivity)
                }
            } else if (RestaurantPrefrence(InRestoWaitApplication.getInstance()).restId.isNotEmpty()) {
                router.showMasterActivity(mActivity)
            } else if (RestaurantPrefrence(InRestoWaitApplication.getInstance()).restId.isEmpty()) {
                 if (RestaurantPrefrence(InRestoWaitApplication.getInstance()).isMultiRestaurant) {
                    router.showDashboard(mActivity)
                } else {
                    router.showLogin(mActivity)
                }
            } else {
                mView.showView(mActivity)
            }
            // Every logged-in path opens another screen and finishes this activity.
            mActivity.finish()
        }else{
            mView.showView(mActivity)
        }
    }




    override fun getRouter(): LoginRouter {
        return router
    }

    fun setView(view: LoginView) {
        mView = view
    }

    /**
     * A master session is created with these credentials before the server answers. Every failure
     * path below clears the session id again.
     */
    fun executeLogin(email: String, password: String) {
        SessionManager.createMasterSession(password, email)
        val jsonObject = JSONObject()
        try {
            jsonObject.put(INPUT_USERNAME, email)
            jsonObject.put(INPUT_PASSWORD, password)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val url = InRestoNetworkRequestManager.serverURL + API_LOGIN
        val request: InRestoJsonObjectRequest =
            InRestoJsonObjectRequest(Request.Method.POST,
                url, jsonObject, Response.Listener { response: JSONObject ->
                    val statusCode = response.optInt(mActivity.getString(R.string.result_code))
                    if (statusCode == 0) {
                        SessionManager.setSessionId(null)
                        mView.showFailureMessage(
                            response.optString(mActivity.getString(R.string.client_msg)),
                            mActivity.getString(R.string.login_error)
                        )
                    } else {
                        // Runs in the activity's coroutine scope. Only checkMigrationStatus
                        // continues the login chain, and the username is stored after it has been
                        // started.
                        mActivity.launch {
                            FirebaseCrashlytics.getInstance().setUserId(email)
                            InRestoWaitApplication.getInstance().updateAppVersion()
                            checkMigrationStatus()
                            InRestoWaitApplication.getInstance().setSharedPreferenceItem(InRestaurantCommonResultData.USERNAME,email)
                        }
                    }
                },
                Response.ErrorListener {
                    SessionManager.setSessionId(null)
                    mView.showFailureMessage(
                        mActivity.getString(R.string.incorrect_pass),
                        mActivity.getString(R.string.auth_failure_title)
                    )
                })
        InRestoNetworkRequestManager.getInstance(InRestoWaitApplication.getInstance()).sendRequest(request)
    }


    /**
     * Called after the credentials are accepted. A status of 200 stores the migration data and
     * picks the next step. Any other status, including a missing one, which defaults to 100, ends
     * the login with the server's "msg" or a default text.
     */
    fun checkMigrationStatus() {
         if (InResturantUtility.isNetworkAvailable()) {
             val url: String = InRestoNetworkRequestManager.serverURL + API_OUTLET_MIGRATION_STATUS
            val request: InRestoJsonObjectRequest =
                InRestoJsonObjectRequest(Request.Method.GET,
                    url, JSONObject(), Response.Listener { responses: JSONObject ->
                        when (responses.optInt("status", 100)) {
                             200 -> {
                                // Gson maps the "restaurant" object onto RestaurantMigration. Its
                                // fields feed the preferences written below.
                                val restaurant:RestaurantMigration=Gson().fromJson(responses.optJSONObject("restaurant").toString(),RestaurantMigration::class.java)
                                InRestoWaitApplication.getInstance()
                                    .setSharedPreferenceServerData(InRestaurantCommonResultData.CUSTOMER_MIGRATION,restaurant.customer_migration)
                                 // A null companyGroupId is stored as an empty string, so the
                                 // preference never holds null.
                                 RestaurantPrefrence(
                                     InRestoWaitApplication.getInstance()
                                 ).companyGroupId = restaurant.companyGroupId ?: ""
                                 RestaurantPrefrence(
                                     InRestoWaitApplication.getInstance()
                                 ).setMasterRestId(restaurant._id)
                                 // The flag is read after the preferences above have been written.
                                 // Migrated restaurants load employees, and others fetch the
                                 // restaurant list.
                                 if (InRestoWaitApplication.getInstance().isRestaurantMigrated) {
                                     getEmployees(mActivity)
                                } else {
                                     fetchMultipleRestaurant()
                                }
                            }
                            else -> {
                                SessionManager.setSessionId(null)
                                mView.showProgress(false)
                                mView.showFailureMessage(
                                    responses.optString(
                                        "msg",
                                         mActivity.getString(R.string.not_enabled)
                                    ), mActivity.getString(
                                        R.string.error
                                    )
                                )
                            }
                        }
                    }, Response.ErrorListener { error: VolleyError ->
                        SessionManager.setSessionId(null)
                        mView.showProgress(false)
                        handleVolleyErrorResponse(error,mActivity)
                    })
            InRestoNetworkRequestManager.getInstance(InRestoWaitApplication.getInstance()).sendRequest(request)
        } else {
            SessionManager.setSessionId(null)
            mView.showProgress(false)
            ToastHelper.showFailToast(mActivity,mActivity.resources.getString(R.string.internet_error))
        }
    }

    /**
     * When no employees are found, the login falls back to the restaurant-list fetch, the same
     * path a non-migrated restaurant takes.
     */
    override fun onNoEmployees() {
        super.onNoEmployees()
        fetchMultipleRestaurant()
    }


    /**
     * Loads the restaurants this login can reach and decides whether the app works in
     * multi-restaurant mode.
     */
    private fun fetchMultipleRestaurant(){
        if (InResturantUtility.isNetworkAvailable()) {
            // A fresh UUID makes every request URL different, so Volley cannot answer it from a
            // cached response to an earlier URL.
            val url = InRestoNetworkRequestManager.serverURL + API_RESTAURANTS + UUID.randomUUID()
            val request: InRestoJsonArrayRequest = InRestoJsonArrayRequest(Request.Method.GET,
                url, JSONArray(), Response.Listener { response: JSONArray? ->
                    mActivity.launch {
                        // Parse and store the restaurant list off the main thread
                        var restaurantlist = async(Dispatchers.IO){
                           // Saves the parsed array through the repository. The value
                           // saveRestaurantList returns becomes restaurantlist, which is what gets
                           // counted below.
                           val restaurant = Gson().fromJson((response as JSONArray).toString(),Array<Restaurant>::class.java)
                            RestaurantListRepository(InRestoWaitApplication.getInstance()).saveRestaurantList(restaurant.toList())
                        }.await()
                        // More than one entry goes to the dashboard. Exactly one becomes the
                        // current restaurant. With zero entries the login fails and says why.
                        if (restaurantlist.size > 1){
                            RestaurantPrefrence(InRestoWaitApplication.getInstance()).isMultiRestaurant = true
                            router.showDashboard(mActivity)
                            mActivity.finish()
                        }else if (restaurantlist.size == 1 ) {
                            RestaurantPrefrence(InRestoWaitApplication.getInstance()).isMultiRestaurant = false
                            RestaurantPrefrence(InRestoWaitApplication.getInstance()).restId =restaurantlist[0]._id
                            // The role is reset to null, and the callback does nothing.
                            LoginRole.setLoginRole(null) {

                            }
                            // The login does not finish here. The outcome arrives later through
                            // onFetchPreferenceResponse.
                            fetchRestaurantConfig(mActivity)
                        } else {
                            SessionManager.setSessionId(null)
                            mView.showProgress(false)
                            mView.showFailureMessage(mActivity.getString(R.string.no_restaurants), mActivity.getString(R.string.error))
                        }
                    }

                }, Response.ErrorListener { error: VolleyError? ->
                    SessionManager.setSessionId(null)
                    mView.showProgress(false)
                    handleVolleyErrorResponse(error,mActivity)
                })
            InRestoNetworkRequestManager.getInstance(InRestoWaitApplication.getInstance()).sendRequest(request)
        } else {
            // Unlike the other failure paths, this offline branch leaves the session id set and
            // only hides progress and shows a toast.
            mView.showProgress(false)
            ToastHelper.showFailToast(mActivity,mActivity.resources.getString(R.string.internet_error))
        }
    }

    /**
     * Final step of a single-restaurant login. A true value opens the main screen and closes
     * login, and a false value just stops the progress indicator so the user can retry.
     */
    override fun onFetchPreferenceResponse(value: Boolean) {
        super.onFetchPreferenceResponse(value)
        if(value){
            router.showMasterActivity(mActivity)
            mActivity.finish()
        }else{
            mView.showProgress(false)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful server selection with data carries a replacement server URL. It is
        // persisted and also applied to the live request manager.
        if (requestCode == LoginActivity.SERVER_SELECTION_REQUEST && data != null) {
            // The new URL replaces the server both in preferences, so it survives restarts, and in
            // the request manager, so the next request uses it.
            if (resultCode == LoginActivity.SERVER_SELECTION_REQUEST_SUCCESS) {
                val newUrl = data.getStringExtra("url")
                InRestoWaitApplication.getInstance().setSharedPreferenceItem("url", newUrl)
                InRestoNetworkRequestManager.serverURL = newUrl
            }
        }
    }

    /**
     * Opens server selection. The choice comes back through onActivityResult with
     * SERVER_SELECTION_REQUEST.
     */
    fun showServerSetting() {
        this.router.showServerSetting(mActivity)

    }



}
