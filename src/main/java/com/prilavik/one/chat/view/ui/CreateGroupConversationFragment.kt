/*
 * Collects a name for a new group conversation and creates it through a view model shared with the
 * host activity. onCreateView sets up the binding, onActivityCreated fetches the view model, and
 * onClick handles the action bar's next and back buttons. Next creates the conversation, then
 * either finishes the activity or shows an error toast.
 */
package com.prilavik.one.chat.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.chat.viewmodel.CreateConversationViewModel
import com.prilavik.one.databinding.ChatActorManagementBinding
import com.prilavik.one.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateGroupConversationFragment : Fragment(), View.OnClickListener {

    /**
     * Scoped to the activity, so other fragments of that activity get the same instance; onClick
     * needs it set before any click arrives.
     */
    private lateinit var viewModel: CreateConversationViewModel
    private lateinit var binding: ChatActorManagementBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_create_group_conversation,
            container,
            false
        )
        // These flags drive the bound views: search is shown, navigation is hidden, and progress
        // stays off until a creation starts.
        binding.apply {
            showProgress = false
            title = getString(R.string.chat_new_group_header)
            clickListener = this@CreateGroupConversationFragment
            showHomeButton = true
            showNavigation = false
            showSearch = true
        }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no attached activity the view model stays unset.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(CreateConversationViewModel::class.java)
        } ?: return
    }

    override fun onClick(view: View) {
        when (view) {
            binding.actionBar.nextButton -> {
                // The text is read before launching, so the coroutine uses the name as it was at
                // click time.
                val name = binding.groupName.text.toString()
                viewModel.scope.launch {
                    binding.showProgress = true
                    withContext(Dispatchers.Main) {
                        val success = viewModel.createConversationWithTopic(name)
                        // Any positive result counts as success; zero or a negative value shows
                        // the toast and keeps the screen open.
                        if (success > 0) {
                            activity?.finish()
                        } else {
                            Toast.makeText(
                                activity,
                                R.string.chat_create_conversation_error,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // Runs after withContext returns, so progress hides on both outcomes.
                    binding.showProgress = false
                }
            }
            // Leaves without creating anything.
            binding.actionBar.backButton -> {
                activity?.finish()
            }
            else -> AppLog.error("View not recognized", tag = "CreateGroupConversationFragment")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
