package com.prilavik.one.login.view.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.Authenticator
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserIdStore
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.login.viewmodels.LoginViewModel
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.ValidationState
import com.prilavik.one.utils.showToast
import kotlinx.coroutines.launch

/**
 * The activity the user is shown if they are not logged in yet, prompting the user for their
 * credentials.
 */
class LoginActivity : PrilavikActivity(), PrilavikActivity.AuthExempt {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
		val viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
		this.viewModel = viewModel

		// Colored or image background, depending on configuration
		window.setBackgroundDrawable(
			if (resources.getBoolean(R.bool.use_login_colored_background))
				createBackgroundColor(this)
			else
				loadBackgroundImage(this)
		)

		// The offline check runs first: with no connection and offline mode not enabled, token
		// validation is skipped entirely and only the connectivity dialog is shown.
		if ((!isConnected) && TenantSettings.offlineEnabled.value != true) {
			// No connectivity - show dialog
			observeViewModels()
		} else {
			viewModel.ioScope.launch {
				// There is a saved token...check whether valid
				when(SecurityToken.getValidationState()) {
					// A locked token is treated the same as a valid one here, so the main screen
					// opens without re-entering credentials.
					ValidationState.Locked, ValidationState.Valid -> {
						// Check whether terms acceptance required - if terms have not yet been
						// agreed to, proceed (so that they can be) to the login screen
						if (TenantSettings.termsRequired.value == true
								&& !Authenticator.isFullAuthHappened()) {
							// Reset the stored user id and show the login screen
							UserIdStore.setUserId(null)
							createView()
							return@launch
						}

						// Saved token...load the main screen
						AppLog.info("Saved token found...loading main screen")
						startActivity(Intent(this@LoginActivity, MainActivity::class.java))
						finish()
					}
					// Both cases show the login form; if a user id is still stored, createView
					// starts authentication right away.
					ValidationState.Empty, ValidationState.Expired -> {
						createView()
					}
				}
			}
		}
	}

	private lateinit var viewModel: LoginViewModel

	/** Displays the login screen and performs other screen-logic */
	private fun createView() = viewModel.uiScope.launch {
		// No authentication
		AppLog.info("Not authenticated...displaying login screen")

		// A stored id means the user has logged in before, so authentication starts at once while
		// the form is still built below it. Without an id, all local state is reset.
		if (UserIdStore.encodedUserId != null) {
			login()
		} else {
			// Nothing to recover - reset
			PrilavikOne.resetEverything()
		}

		setContentView(R.layout.activity_login)
		val txtPrivacyPolicy: TextView = findViewById(R.id.txtPrivacyPolicy)
		val tag = getString(
			R.string.privacy_wrapper,
			getString(
				R.string.privacy_link_tag,
				getString(R.string.privacy_link, PrilavikOne.serverBaseUrl),
				getString(R.string.privacy_link_text)
			)
		)

		// Html.fromHtml(String) is deprecated from API 24 on; the flag overload only exists from
		// that level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			@Suppress("DEPRECATION")
			txtPrivacyPolicy.text = Html.fromHtml(tag)
		} else {
			txtPrivacyPolicy.text = Html.fromHtml(tag, 0)
		}

		txtPrivacyPolicy.setLinkTextColor(ContextCompat.getColor(this@LoginActivity, R.color.privacy_link_color))
		// Linkify runs after the HTML is set so that plain URLs in the text become links too.
		// LinkMovementMethod is required for any of the links to respond to taps.
		Linkify.addLinks(txtPrivacyPolicy, Linkify.WEB_URLS)
		txtPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()

		// Email login text box
		val email = findViewById<EditText>(R.id.email_login)
		// Server URL text box
		val serverUrl = findViewById<EditText>(R.id.server_url)

		// Server dropdown list
		val serverUrlSpinner = findViewById<Spinner>(R.id.server_url_spinner)
		// Ok button
		val loginButton = findViewById<Button>(R.id.EmailLoginButton)

		var emailName: String? = null
		val id = UserIdStore.encodedUserId

		if (id != null) {
			// The stored id is URI-encoded, so it is decoded before being shown. For example, with
			// suffix "@x.com", "a%40x.com" is displayed as "a".
			emailName = Uri.decode(id)

			// If the default suffix is defined...
			val emailSuffix = getString(R.string.email_suffix)
			if (emailSuffix.isNotEmpty()) {
				// Remove the email suffix from the email
				if (emailName.endsWith(emailSuffix)) {
					emailName = emailName.removeSuffix(emailSuffix)
				}
			}
		}

		email.setText(emailName)

		// Trigger OK button if 'go' is pressed in the email field
		email.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_GO) {
				loginButton.performClick()
				true
			} else {
				false
			}
		}

		// If the login button is clicked
		loginButton.setOnClickListener {
			// Both fields must be non-empty, even while the server field is hidden; it is
			// pre-filled with the current base URL.
			if (email.text.isNotEmpty() && serverUrl.text.isNotEmpty()) {
				// Get entered email
				var emailText = email.text.toString()

				// If default email-suffix defined...
				val emailSuffix = getString(R.string.email_suffix)
				if (emailSuffix.isNotEmpty()) {
					// Add the email suffix to the email
					if (!emailText.contains("@")) {
						emailText += emailSuffix
					}
				}

				UserIdStore.setUserId(emailText)
				// The base URL is set before login() so that authentication targets the entered
				// server.
				PrilavikOne.serverBaseUrl = serverUrl.text.toString()
				login()
			} else {
				showToast(this@LoginActivity, R.string.toast_login_validate)
			}
		}

		// Populate server url spinner
		val stringSettingsArray = resources.getStringArray(R.array.prilavik_server_array)

		val settingsArray = stringSettingsArray.toMutableList()

		// If the current URL is not in the list, indexOf returns -1 and is passed through as the
		// selection.
		serverUrlSpinner.setSelection(
			settingsArray.indexOf(PrilavikOne.serverBaseUrl)
		)
		serverUrl.setText(PrilavikOne.serverBaseUrl)

		// Trigger OK button if 'go' is pressed in the server url field
		serverUrl.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_GO) {
				loginButton.performClick()
				true
			} else {
				false
			}
		}

		// When the spinner load is complete (as it loads async)
		serverUrlSpinner.post {
			// If a new item is selected from the spinner
			serverUrlSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
				override fun onNothingSelected(parent: AdapterView<*>) {}

				// Put that item in the server url text box
				override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
					serverUrl.setText(serverUrlSpinner.selectedItem.toString())
				}
			}
		}

		// Get the easter egg visibility state
		viewModel.easterEggVisible.observe(
			this@LoginActivity,
			object : Observer<Boolean> {
				override fun onChanged(visible: Boolean?) {
					// A null value counts as hidden.
					val isVisible = visible == true

					// Set server url text box and combobox visibility accordingly
					serverUrl.visibility =
						if (isVisible) View.VISIBLE else View.GONE
					serverUrlSpinner.visibility =
						if (!isVisible) View.GONE else View.VISIBLE
				}
			}
		)

		// Logo (easter egg)
		val logo = findViewById<ImageView>(R.id.logo)

		// If the logo is clicked...
		logo.setOnClickListener {
			// Each logo tap advances the login state by one; the view model decides when the
			// easter egg becomes visible.
			viewModel.easterEggCount++
		}

		// Returning true consumes the long press, so no normal click follows the data clear.
		logo.setOnLongClickListener {
			viewModel.clearLocalData(this@LoginActivity)
			true
		}

		email.requestFocus()
	}

	/** Requires authentication and opens the main screen once it succeeds */
	private fun login() = viewModel.ioScope.launch {
		Authenticator.requireAuthentication(this@LoginActivity) {
			if (it) {
				startActivity(Intent(this@LoginActivity, MainActivity::class.java))
				finish()
			}
		}
	}

	/** Shows a retry dialog when connected, otherwise a connectivity error dialog */
	private fun observeViewModels() {
		if (isConnected) {
			// Connected - offer to retry the login
			MessageQueue.showDialogRes(
				R.string.error_text,
				R.string.login_retry_dialog,
				R.string.yes_text,
				{ login() },
				R.string.no_text,
				null,
				null,
				null,
				{ }
			)
		} else {
			// No connectivity - show dialog
			MessageQueue.showDialogRes(
				R.string.error_text,
				R.string.internet_connect_bad,
				R.string.ok_text,
				{
					// Connectivity is checked again when OK is pressed, so the activity stays open
					// if the connection came back while the dialog was showing.
					if (!isConnected && TenantSettings.offlineEnabled.value != true)
						finish()
				})
		}
	}

	override fun finish() {
		super.finish()
		// The transition is applied after every finish, not only on the paths in this class, so it
		// matches the slide used on entry.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
	}

	/// Returns a ColorDrawable with the login background color
	private fun createBackgroundColor(context: Context): ColorDrawable {
		val backgroundColor = ContextCompat.getColor(context, R.color.login_background_color)
		return ColorDrawable(backgroundColor)
	}

	/**
	 * Returns a Drawable that can be used as a full-screen background image for this
	 * activity
	 */
	private fun loadBackgroundImage(activity: Activity): BitmapDrawable {
		return ImageUtils.createScreenSizedDrawable(activity, R.drawable.login_background)
	}
}
