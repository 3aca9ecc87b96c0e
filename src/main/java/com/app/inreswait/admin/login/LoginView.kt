/*
 * Builds and runs a login screen on a given activity. showView sets the layout and the server URL,
 * then wires up the views: it fills the fields from SessionManager's user details, sets up the
 * sign-in button and a progress overlay that swallows touches, and makes a double tap on the logo
 * call mInteractor.showServerSetting(). Sign-in goes through attemptLogin, which checks the
 * trimmed input and network access, then shows progress and passes the credentials to
 * mInteractor.executeLogin. showFailureMessage reverses that by hiding progress and showing an
 * alert. showView must run first, because every lateinit view is assigned there.
 */
package com.app.inreswait.admin.login

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.app.inrestowait.R
import com.app.inreswait.admin.baseriblet.BaseView
import com.app.inreswait.admin.common.InResturantUtility
import com.app.inreswait.admin.common.manager.SessionManager
import com.app.inreswait.admin.keyboard.KeyboardUtils

/**
 * A login screen that offers login via email/password.
 */
class LoginView(val mInteractor: LoginInteractor) : BaseView() {
    /**
     * Assigned only in showView, and every view lookup goes through it, so calling another method
     * first throws UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: AppCompatActivity

    // UI references.
    private lateinit var mEmailView: EditText
    private lateinit var mPasswordView: EditText
    private lateinit var mProgressView: View
    private lateinit var mLoginFormView: View
    fun showView(activity: LoginActivity) {
        mActivity = activity
        mActivity.setContentView(R.layout.activity_login)
        InResturantUtility.setServerUrl()
        initViews()
    }

    private fun initViews() {
        mLoginFormView = mActivity.findViewById<ConstraintLayout>(R.id.login_form)
        onTouchOutside(mLoginFormView);

        // Set up the login form.
        mEmailView = mActivity.findViewById<EditText>(R.id.email)
        mPasswordView = mActivity.findViewById<EditText>(R.id.password)
        mEmailView.setText(SessionManager.getUserDetails()["email"])
        mPasswordView.setText(SessionManager.getUserDetails()["password"])
        // Puts the cursor after any filled-in text so typing adds to it instead of landing at the
        // start.
        mEmailView.setSelection(mEmailView.text.toString().length)
        mPasswordView.setSelection(mPasswordView.text.toString().length)
        mPasswordView.setOnEditorActionListener(TextView.OnEditorActionListener setOnEditorActionListener@{ view, id, event ->
            if (id == com.app.inrestoreserveind.R.id.login || id == EditorInfo.IME_NULL) {
                attemptLogin()
                return@setOnEditorActionListener true
            }
            false
        })
        // The watcher is attached to the password field but checks the email field, so typing a
        // password re-checks whether an email is present.
        mPasswordView.addTextChangedListener(mTextWatcher)
        val mSignInButton = mActivity.findViewById<TextView>(R.id.login)
        // The button starts disabled when no email is filled in; the watcher below can enable it,
        // but nothing here disables it again.
        mSignInButton.isEnabled = !TextUtils.isEmpty(mActivity.findViewById<EditText>(R.id.email).text)
        mSignInButton.setOnClickListener {
            KeyboardUtils().hideKeyBoard(it)
            attemptLogin()
        }
        mProgressView = mActivity.findViewById<RelativeLayout>(R.id.progressBar)
        // Returning true consumes every touch on the overlay, so controls underneath cannot be
        // tapped while progress is showing.
        mProgressView.setOnTouchListener { v, event -> true }

        val gestureDoubleTap = GestureDoubleTap()
        val mDetector = GestureDetector(mActivity,gestureDoubleTap)
        mDetector.setOnDoubleTapListener(gestureDoubleTap)
        val mLogoImage = mActivity.findViewById<AppCompatImageView>(R.id.mainlogo)
        // Each logo touch goes to the detector, and its result is returned; because onDown returns
        // true, the down event counts as consumed and later taps keep arriving, so a double tap
        // can be recognised.
        mLogoImage.setOnTouchListener { v, event -> mDetector.onTouchEvent(event)
        }
    }

    inner class GestureDoubleTap : GestureDetector.SimpleOnGestureListener(){
        override fun onDoubleTap(e: MotionEvent): Boolean {
            mInteractor.showServerSetting()
            return true
        }
        override fun onDown(e: MotionEvent?): Boolean {
            return true
        }
    }



    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing email or password), the
     * errors are presented and no actual login attempt is made.
     */
    private fun attemptLogin() {
        // Reset errors.
        mEmailView.error = null
        mPasswordView.error = null

        // Store values at the time of the login attempt.
        val email = mEmailView.text.toString().trim()
        // Trimming makes a whitespace-only value count as empty; for example, "  " fails the
        // password check.
        val password = mPasswordView.text.toString().trim()
        // Both checks always run; if both fail, focus goes to the password field because it is
        // assigned last.
        var cancel = false
        var focusView: View? = null

        // Check for an email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.error = mActivity.getString(R.string.email_empty)
            focusView = mEmailView
            cancel = true
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            mPasswordView.error = mActivity.getString(R.string.password_empty)
            focusView = mPasswordView
            cancel = true
        }
        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner and perform the user login attempt.
            if (InResturantUtility.isNetworkAvailable()) {
                showProgress(true)
                mInteractor.executeLogin(email, password)
            } else {
                val title = mActivity.getString(R.string.network_error_title)
                val message = mActivity.getString(R.string.network_error_message)
                showAlertDialog(mActivity, title, message, 0)
            }
        }
    }

    private fun isPasswordValid(password: String): Boolean {
        return password.isNotEmpty()
    }

    /**
     * Shows or hides the progress UI.
     */
    internal fun showProgress(show: Boolean) {
        // Passes the stored activity to BaseView's two-argument showProgress.
        showProgress(mActivity, show)
    }

    fun showFailureMessage(message: String, title: String) {
        // Hides progress first so the touch-swallowing overlay no longer covers the form once the
        // alert closes.
        showProgress(false)
        showAlertDialog(mActivity, title, message, 0)
    }

    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // Enable the login button once an email has been entered.
            if (!TextUtils.isEmpty(mActivity.findViewById<EditText>(R.id.email).text)) {
                mActivity.findViewById<TextView>(R.id.login).isEnabled = true
            }
        }
    }
}
