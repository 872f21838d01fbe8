/*
 * Shows push-notification switches bound to a PreferencesViewModel shared with the host activity.
 * LiveData flags from the view model set each switch's checked and enabled state. The master
 * switch writes back through the view model, while the chat, comment and mention switches write
 * straight to PushNotificationSettings. The binding must be inflated in onCreateView before
 * onActivityCreated attaches observers and listeners.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.databinding.FragmentPushSettingsBinding
import com.prilavik.one.preferences.dataaccess.PushNotificationSettings
import com.prilavik.one.preferences.viewmodels.PreferencesViewModel

class PushSettingsFragment : androidx.fragment.app.Fragment() {
    companion object {
        fun create() = PushSettingsFragment()
    }

    /**
     * Assigned in onCreateView; any access before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentPushSettingsBinding
    private lateinit var viewModel: PreferencesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        binding = FragmentPushSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping to the activity gives every fragment of that activity the same view model
        // instance; the cast throws if the host is not an AppCompatActivity.
        viewModel = ViewModelProviders.of(activity as AppCompatActivity).get(PreferencesViewModel::class.java)
        viewModel.pushEnabled.observe(this, Observer<Boolean> {
            // Comparing with true turns a null LiveData value into false, so the switch is
            // unchecked until a value arrives.
            binding.swPush.isChecked = it == true
        })
        viewModel.pushSupported.observe(this, Observer<Boolean> {
            binding.swPushComment.isChecked = it == true
        })
        viewModel.pushAllowedByPolicy.observe(this, Observer<Boolean> {
            binding.swPushChat.isChecked = it == true
        })
        viewModel.pushRegistered.observe(this, Observer<Boolean> {
            binding.pushMention.isChecked = it == true
        })
        viewModel.pushEnabledMirror.observe(this, Observer<Boolean> {
            // The same switch takes its checked state from pushSupported and its enabled state
            // from this separate flag.
            binding.swPushComment.isEnabled = it == true
        })
        viewModel.pushAllowed.observe(this, Observer<Boolean> {
            binding.swPushChat.isEnabled = it == true
        })
        viewModel.pushEnabledCopy.observe(this, Observer<Boolean> {
            binding.pushMention.isEnabled = it == true
        })
        // This fires on programmatic changes too, so the observer setting isChecked above passes
        // that value back into setPushEnabled.
        binding.swPush.setOnCheckedChangeListener { buttonView, isChecked ->
            viewModel.setPushEnabled( isChecked)
        }
        // Click listeners run only on user taps, after the switch has toggled, so isChecked
        // already holds the new value.
        binding.swPushChat.setOnClickListener { PushNotificationSettings.updateChatSetting( binding.swPushChat.isChecked )}
        binding.swPushComment.setOnClickListener {PushNotificationSettings.updateCommentSetting( binding.swPushComment.isChecked )}
        binding.pushMention.setOnClickListener {PushNotificationSettings.updateMentionSetting( binding.pushMention.isChecked )}
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
