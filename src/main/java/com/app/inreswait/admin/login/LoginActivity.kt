/*
 * Login screen that builds its login component when created and leaves startup work and activity
 * results to the interactor. On resume and pause it reports to the application object whether the
 * UI is in the foreground, and on resume it also updates the stored app version.
 */
package com.app.inreswait.admin.login

import android.content.Intent
import android.os.Bundle

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.common.InResturantUtility
import com.app.inreswait.admin.common.ReserveActivity

class LoginActivity : ReserveActivity() {

    private lateinit var mComponent: LoginComponent
    private lateinit var mInteractor: LoginInteractor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        InResturantUtility.removeDynamicShortcuts(this)
        // Must come before any call to mInteractor, which is lateinit and is assigned from the
        // component on the next line.
        mComponent = LoginBuilder().build()
        mInteractor = mComponent.interactor
        mInteractor.onCreate(this)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mInteractor.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        InRestoWaitApplication.getInstance().setUiInForeground(true)
        // Checked on every resume, so the version update runs whenever isAppUpdated reports true.
        if (InRestoWaitApplication.getInstance().isAppUpdated()) {
            InRestoWaitApplication.getInstance().updateAppVersion()
        }
    }

    override fun onPause() {
        super.onPause()
        InRestoWaitApplication.getInstance().setUiInForeground(false)
    }

    companion object {
        /**
         * Request code LoginRouter uses when it starts ServerSelection for a result.
         */
        const val SERVER_SELECTION_REQUEST = 101
        const val SERVER_SELECTION_REQUEST_SUCCESS = 102
    }
}
