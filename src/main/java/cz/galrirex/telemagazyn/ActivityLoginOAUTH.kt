/*
 * Runs a login screen that checks the typed email and password, requests OAuth tokens in a
 * background LoadCallback through AppClass.runBackgroundTask, and stores the result in the shared
 * AppSettings session. A successful login sets AppClass flags and closes the activity. An outright
 * token failure offers the site's login page instead. The same button logs out when a session
 * already exists. onCreate must assign the session before bindViews reads it, then prefills the
 * fields from stored config strings and sends an audience page view.
 */
package cz.galrirex.telemagazyn

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.gemius.sdk.audience.AudienceEvent
import com.gemius.sdk.audience.BaseEvent

/**
 * The activity is its own click listener for the login and remind buttons, and onClick dispatches
 * by view id.
 */
class ActivityLoginOAUTH : BaseActivity(), View.OnClickListener {
    private val oauthHelper = OAuthHelper()
    private var emailInput: EditText? = null
    private var passInput: EditText? = null
    /**
     * Null until onCreate assigns it, so every !! use of it relies on onCreate having run first.
     */
    private var loginSession: AppSettings? = null

    private var loginButton: TextView? = null
    private var remindButton: TextView? = null
    /**
     * Stops a second token request from starting while one is running; it is set just before the
     * task is queued and cleared in the task's onFinished and onError.
     */
    private var loginInProgress: Boolean = false

    private fun bindClick(id: Int) {
        findViewById(id)!!.setOnClickListener(this)
    }

    fun setLoginInProgress(inProgress: Boolean) {
        loginInProgress = inProgress
    }

    fun goSyncLogin(view: View?) {
        try {
            if (loginInProgress) {
                return
            }

            // The trim lambda strips leading and trailing characters at or below the space,
            // control characters included, so pasted tabs or newlines reach neither the check nor
            // the request.
            val email = emailInput!!.text.toString().trim { it <= ' ' }
            val password = passInput!!.text.toString().trim { it <= ' ' }

            if (!email.contains("@") || !email.contains(".") || email.length < 4) {
                showToast(getString(R.string.please_enter_mail))
                return
            }
            if (password.isEmpty()) {
                showToast(getString(R.string.please_enter_pass))
                return
            }

            loginSession!!.prepare(this)
            loginInProgress = true
            // The entered credentials are stored before the token request is made
            AppClass.dataStore.saveCredentials(email, password, this)
            val self = getSelf()

            val task = object : LoadCallback() {
                private var loginFailed = false

                override fun doInBackground() {
                    // Tokens are cleared before the request so a failed login leaves no earlier
                    // token for isLoggedIn to see.
                    loginSession!!.accessToken = null
                    loginSession!!.refreshToken = null
                    val response = oauthHelper.requestToken(email, password)
                    // A null response, or one without an access token, sets loginFailed, which
                    // onFinished answers with the terms dialog rather than an error toast.
                    if (response == null) {
                        loginFailed = true
                        return
                    }

                    val accessToken = oauthHelper.parseAccessToken(response)
                    val refreshToken = oauthHelper.parseRefreshToken(response)
                    val expiry = response.optString("expires_in")
                    if (accessToken == null) {
                        loginFailed = true
                        return
                    }

                    loginSession!!.saveLogin(
                        email,
                        accessToken,
                        refreshToken,
                        expiry,
                        this@ActivityLoginOAUTH.getSelf()
                    )
                }

                override fun onFinished() {
                    setLoginInProgress(false)
                    if (loginFailed) {
                        showTermsDialog()
                        return
                    }
                    // Success is judged by the session state saveLogin left, not by the parse
                    // results; if it still reads as logged out, this callback's own onError runs
                    // with a null cause.
                    if (loginSession!!.isLoggedIn()) {
                        AppClass.loginStateChanged = true
                        AppClass.loginCompleted = true
                        this@ActivityLoginOAUTH.finish()
                        return
                    }
                    onError(null)
                }

                override fun onError(error: Throwable?) {
                    setLoginInProgress(false)
                    // The message depends on connectivity at failure time: the login error when
                    // online, the no-connection text otherwise.
                    val errorMessage =
                        if (AppSettings.isOnline(this@ActivityLoginOAUTH.getSelf())) R.string.syncErrLogin else R.string.offline_err_noconn
                    showToastResource(errorMessage)
                }
            }

            AppClass.runBackgroundTask(self, 0, task)
        } catch (error: Throwable) {
            val errorMessage =
                if (AppSettings.isOnline(getSelf())) R.string.syncErrGeneric else R.string.offline_err_noconn
            showToastResource(errorMessage)
        }
    }

    /**
     * Answering yes opens the site's login page through ACTION_VIEW, and no just closes the
     * dialog.
     */
    private fun showTermsDialog() {
        AlertDialog.Builder(getSelf())
            .setMessage(R.string.syncRegulaminMsg)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://www.tv-portal.example/uzytkownik/logowanie/")
                }
                startActivity(intent)
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun bindViews() {
        // The buttons are looked up inside the tab_sync_root container, while the input fields are
        // looked up across the whole content view.
        val root = findViewById(R.id.tab_sync_root) as ViewGroup
        loginButton = root.findViewById<View>(R.id.buttonLogin) as TextView
        remindButton = root.findViewById<View>(R.id.buttonRemindPass) as TextView
        remindButton!!.setText(R.string.login_password_remind)

        emailInput = findViewById(R.id.input_email) as EditText
        passInput = findViewById(R.id.input_pass) as EditText

        // The label reflects the session at bind time; onClick relabels after logout, while a
        // successful login finishes the activity instead.
        if (loginSession!!.isLoggedIn()) {
            loginButton!!.setText(R.string.syncBtLogout)
        } else {
            loginButton!!.setText(R.string.syncBtLogin)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonLogin -> {
                if (loginSession!!.isLoggedIn()) {
                    // The button reads "logout" here: an empty login clears the stored session
                    loginSession!!.saveLogin(null, null, null, null, getSelf())
                    loginButton!!.setText(R.string.syncBtLogin)
                } else {
                    goSyncLogin(v)
                }
            }

            // Opens ActivityRegister with the reminder URL and a title as extras, then reports the
            // action through the tracking call.
            R.id.buttonRemindPass -> {
                val intent = Intent(getSelf(), ActivityRegister::class.java).apply {
                    putExtra("url", "https://www.tv-portal.example/uzytkownik/przypomnij-haslo/")
                    putExtra("title", "Przypomnij hasło")
                }
                startActivity(intent)
                AppClass.trackResourceWithFlag(R.string.ga_pass_reminder, true)
            }
        }
    }

    fun onClickBack(v: View?) {
        // Every exit through this path raises the reload flag, including the hardware back key
        // handled in onKeyDown.
        AppClass.reloadChannels = true
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        setContentView(R.layout.tab_login)
        AppClass.trackResourceWithFlag(R.string.ga_login_page, true)
        // Called directly so the page view is also sent on first creation, not only on return.
        onReturnedFromLaunch()

        // Must be assigned before bindViews, which calls isLoggedIn on it to pick the button
        // label.
        loginSession = AppClass.getAppSettings()
        loginInProgress = false

        bindViews()
        bindClick(R.id.buttonLogin)
        bindClick(R.id.buttonRemindPass)

        val self = getSelf()
        // Reads the stored login in the background; the fields are filled once it has finished
        val callback = object : LoadCallback() {
            override fun doInBackground() {
                AppClass.dataStore.getConfigString(0, self)
            }

            override fun onFinished() {
                // Each field is filled only when its stored string is non-null; config strings 0
                // and 1 are read here on completion of the background step.
                val savedEmail = AppClass.dataStore.getConfigString(0, self)
                if (savedEmail != null) {
                    emailInput!!.setText(savedEmail)
                }
                val savedPass = AppClass.dataStore.getConfigString(1, self)
                if (savedPass != null) {
                    passInput!!.setText(savedPass)
                }
            }
        }
        AppClass.runBackgroundTask(self, 0, callback)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first back-key event is handled; auto-repeat events with repeatCount above zero
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            onClickBack(null)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onReturnedFromLaunch() {
        // Clears launchedExternally, then sends a partial page view named after the login screen;
        // an Exception from the audience library is swallowed so tracking does not interrupt
        // onCreate.
        launchedExternally = false
        try {
            val event = AudienceEvent(this)
            event.eventType = BaseEvent.EventType.PARTIAL_PAGEVIEW
            event.addExtraParameter("Screen", getString(R.string.ga_login_page))
            event.sendEvent()
        } catch (ignored: Exception) {
        }
    }
}
