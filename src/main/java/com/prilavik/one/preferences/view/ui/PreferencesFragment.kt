/*
 * Builds the settings screen: a data-bound layout whose buttons call into PreferencesClickHandler,
 * backed by a PreferencesViewModel shared with the host activity. onActivityCreated has to run
 * after onCreateView because it uses the inflated binding and synthetic views. It gives each row
 * an end icon, keeps the accounts row labelled with the live system count, and wires a hidden tap
 * counter on the version label. It then asks the view model to refresh push settings and systems.
 * The handlers open other screens, a licenses dialog or email, or run the clear-cache and logout
 * dialogs defined at the bottom.
 */
package com.prilavik.one.preferences.view.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.ChangePasswordActivity
import com.prilavik.one.activities.LogActivity
import com.prilavik.one.auth.Authenticator
import com.prilavik.one.auth.dataaccess.SecurityToken
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.config.AppConfig
import com.prilavik.one.data.LogReporter
import com.prilavik.one.data.dal.ActionDao
import com.prilavik.one.data.dal.ApplicationDataDao
import com.prilavik.one.data.dal.CardDao
import com.prilavik.one.data.dal.ImageDao
import com.prilavik.one.databinding.FragmentPreferencesBinding
import com.prilavik.one.http.openUrl
import com.prilavik.one.image.DefaultImageDrawable
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.preferences.viewmodels.PreferencesViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.SecurePreferences
import com.prilavik.one.utils.showToast
import de.psdev.licensesdialog.LicensesDialog
import kotlinx.android.synthetic.main.fragment_preferences.*
import java.util.Calendar

internal class PreferencesFragment : Fragment() {

    /**
     * Inner so each handler can reach the fragment's viewModel, activity and startActivity; the
     * layout calls these methods through the instance set on the binding.
     */
    inner class PreferencesClickHandler {

        fun onPushSettingsClick(view: View) {
            // Only raises the view model's loading flag; no navigation or request starts here.
            viewModel.loading.value = true
        }

        fun onChangePasswordClick(view: View) {
            startActivity(Intent(activity, ChangePasswordActivity::class.java))
        }

        fun onAccountsClick(view: View) {
            activity?.supportFragmentManager?.let {
                val transaction = it.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.activity_slide_in_from_right,
                    R.anim.activity_slide_out_to_left,
                    R.anim.activity_slide_in_from_left,
                    R.anim.activity_slide_out_to_right
                )
                // Added to the back stack so Back returns to this screen.
                transaction.replace(R.id.preferences_activity_container, BackendSystemsFragment())
                transaction.addToBackStack(null)
                    .commit()
            }
        }

        fun onManageAppSettingsClick(view: View) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // Opens the system app-details settings page for the package name taken from
            // AppConfig.
            intent.data = Uri.fromParts("package", AppConfig.AppInfo.packageName, null)
            startActivity(intent)
        }

        fun onContactSupportClick(view: View) {
            val activity = activity
            if (activity != null) {
                // Recipient is the current value of supportText, and the subject is a string
                // resource formatted with the app name.
                val uri = "mailto:?to=${viewModel.supportText.value}&subject=" +
                        getString(R.string.support_request_subject, getString(R.string.app_name))
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(uri)
                // Checking for a handler first avoids starting an intent nothing can receive; a
                // toast is shown instead.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    startActivity(intent)
                } else {
                    showToast(activity, R.string.toast_no_app_for_email)
                }
            }
        }

        fun onSendLogsClick(view: View) {
            val activity = activity
            if (activity != null) {
                LogReporter.sendLogs(activity)
            }
        }

        fun onLicensesClick(view: View) {
            val context = context
            if (context != null) {
                val dialog = LicensesDialog.Builder(context)
                    .setNotices(R.raw.notices)
                    .setIncludeOwnLicense(true)
                    .setTitle(R.string.licenses)
                    .setShowFullLicenseText(true)
                    .build()

                dialog.show()
            }
        }

        fun onPrivacyPolicyClick(view: View) {
            val activity = activity
            if (activity != null) {
                // The link resource is formatted with the server base URL, and a blank result
                // opens nothing.
                getString(R.string.privacy_link, PrilavikOne.serverBaseUrl).takeUnless { it.isBlank() }?.let {
                    val uri = Uri.parse(it)
                    activity.openUrl(uri)
                }
            }
        }

        fun onLogoutClick(view: View) {
            showLogoutDialog()
        }

        fun onClearCacheClick(view: View) {
            showClearCacheDialog()
        }
    }

    private lateinit var viewModel: PreferencesViewModel
    private lateinit var binding: FragmentPreferencesBinding
    /**
     * Counts down on each tap of the version label: first tap 2→1, second 1→0, third sees 0, opens
     * the log screen and resets to 2.
     */
    private var tapCount = 2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentPreferencesBinding.inflate(inflater, container, false)
        binding.clickHandler = PreferencesClickHandler()
        return binding.root
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity as AppCompatActivity
        viewModel = ViewModelProviders.of(activity).get(PreferencesViewModel::class.java)

        // When this is null, every button below gets no end icon.
        val drawable = DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_submit)

        if (drawable != null) {
            // Sized to a 19 dp square.
            val size = ImageUtils.dpToPx(19)
            drawable.setSize(size, size)
            // The faded tint is applied by code only below API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                drawable.setTint(ContextCompat.getColor(activity, R.color.prilavik_faded_text_color))
                drawable.setTintMode(PorterDuff.Mode.SRC_ATOP)
            }
        }

        val buttons = listOf(
            push_settings,
            change_password,
            accounts,
            manage_app_settings,
            contact_support,
            send_logs,
            licenses,
            privacy_policy
        )
        for (button in buttons) {
            // The same drawable instance is shared by all eight rows.
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        }

        val accountsButton = accounts
        val accountFormat = getString(R.string.pref_accounts_title) + " (%s)"
        // Set once before observing, so the row shows a count immediately; a null count shows 0,
        // e.g. the title followed by " (0)".
        accountsButton.text = accountFormat.format(viewModel.systemCount.value ?: 0)

        viewModel.systemCount.observe(viewLifecycleOwner, Observer { count ->
            accountsButton.text = accountFormat.format(count ?: 0)
        })

        binding.preferencesModel = viewModel
        binding.tvVersion.text = getString(R.string.one_version_text, PrilavikOne.fullVersionName)
        // The log screen opens on the third tap of the version label
        binding.tvVersion.setOnClickListener {
            if (tapCount == 0) {
                val intent = Intent(activity, LogActivity::class.java)
                startActivity(intent)
                tapCount = 2
            } else {
                tapCount--
            }
        }
        // Lets the binding observe the view model's LiveData with the fragment's view as owner.
        binding.lifecycleOwner = viewLifecycleOwner
        // Called after the binding owner and observers are set, so the results land on the screen.
        viewModel.refreshPushSettings()
        viewModel.refreshSystems()
    }

    private fun showClearCacheDialog() {
        val context = context ?: return

        val clearCacheBuilder = androidx.appcompat.app.AlertDialog.Builder(context)
        clearCacheBuilder.setTitle("Table Items to Delete")

        val clearCacheItems = arrayOf("Application Data", "Images", "Tokens", "Refresh Time")
        // Parallel to clearCacheItems by index; the checkbox listener keeps it current and the
        // Delete button reads it.
        val clearCacheItemsSelected = booleanArrayOf(false, false, false, false)

        clearCacheBuilder.setMultiChoiceItems(
            clearCacheItems,
            clearCacheItemsSelected
        ) { _, i: Int, b: Boolean -> clearCacheItemsSelected[i] = b }
        clearCacheBuilder.setPositiveButton("Delete") { dialog, _ ->
            for (i in clearCacheItemsSelected.indices) {
                if (clearCacheItemsSelected[i]) {
                    try {
                        when {
                            // Items are matched by their label text, ignoring case, so a label
                            // changed in clearCacheItems must also change here.
                            clearCacheItems[i].equals("Tokens", true) -> {
                                SecurityToken.reset()
                            }
                            clearCacheItems[i].equals("Refresh Time", true) -> {
                                val cal = Calendar.getInstance()
                                // Stores a refresh time two hours before now; the lenient Calendar
                                // normalizes a negative HOUR, e.g. 1 AM becomes 11 PM of the
                                // previous day.
                                cal[Calendar.HOUR] = cal[Calendar.HOUR] - 2
                                SecurePreferences.edit().putLong("RefreshTime", cal.timeInMillis).apply()
                            }
                            clearCacheItems[i].equals("Application Data", true) -> {
                                // Clears three tables, in this order, for the single "Application
                                // Data" choice.
                                ApplicationDataDao().clearTable()
                                ActionDao().clearTable()
                                CardDao().clearTable()
                            }
                            clearCacheItems[i].equals("Images", true) -> ImageDao().clearTable()
                        }
                    } catch (e: Exception) {
                        AppLog.error(e.message, e)
                    }
                }
            }
            // Dismissed only after every selected item has been handled.
            dialog.dismiss()
        }
        clearCacheBuilder.setNegativeButton("Cancel", CancelClickListener)
        clearCacheBuilder.create().show()
    }

    private fun showLogoutDialog() {
        // Yes logs the user out through Authenticator; No runs the empty lambda and just closes.
        MessageQueue.showDialogRes(
            R.string.logout_dialog_title,
            R.string.logout_confirm_dialog,
            R.string.yes_text,
            {
                Authenticator.logoutUser(activity)
            },
            R.string.no_text
        ) {}
    }

    /**
     * A stateless singleton, so all clear-cache dialogs share one instance; it only cancels the
     * dialog.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.cancel()
        }
    }

}
