/*
 * Lets the user build a list of chat actors for a new conversation. A search field fills a list of
 * results, and the actors checked there are kept in a view model shared by the whole activity.
 * That view model's actors LiveData redraws a second list of the chosen actors. A check or uncheck
 * in the results goes from the adapter callback into the view model, and a tap on a chosen actor
 * removes it from the view model and from the search results. The next button then either warns,
 * moves to the group step, or creates the conversation directly, depending on the count the
 * observer keeps.
 */
package com.prilavik.one.chat.view.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.auth.view.ui.SimpleTextWatcher
import com.prilavik.one.chat.model.SelectedChatActor
import com.prilavik.one.chat.view.adapters.ActorListAdapter
import com.prilavik.one.chat.view.adapters.ActorSelectedCallback
import com.prilavik.one.chat.view.adapters.ActorSelectionAdapter
import com.prilavik.one.chat.viewmodel.CreateConversationViewModel
import com.prilavik.one.databinding.AbstractActorManagementBinding
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View containing search field and list of chat actors.
 * Scenario when searching:
 *      - on search click or text change - replace the search results with the result
 * Scenario when changing the list
 *      - on actor selection add to list, on deselection remove from list
 *      - on click on a listed actor remove it from list and from search result
 */
class CreateConversationFragment : Fragment(), View.OnClickListener {

    private lateinit var binding: AbstractActorManagementBinding
    /**
     * Mirrors the size of the last list delivered by the actors LiveData. It is zero until the
     * observer first runs, and onClick uses it to choose the next step.
     */
    private var selectedActorCount = 0

    private lateinit var createConversationViewModel : CreateConversationViewModel

    /**
     * Built on first use in onCreateView. The click handler reads the row's tag as a Long, so a
     * tag of another type throws. It acts only for a positive id that is still selected, and
     * removes that id from both the view model and the search results so the two lists stay in
     * step.
     */
    private val chatActorAdaptorLazy = lazy {
        ActorListAdapter(object : View.OnClickListener {
            override fun onClick(view: View) {
                val actorId = view.tag as Long
                //Remove actor from chat conversation view.
                if ((actorId) > 0L && createConversationViewModel.isActorSelected(actorId)) {
                    createConversationViewModel.removeActorById(actorId)
                    chatActorSearchResultAdaptor.removeActor(actorId)
                }
            }
        })
    }

    /**
     * This refers to actorSelectionListener, which is declared below it. That works because the
     * lazy block runs only in onCreateView, after every property initializer has run.
     */
    private val chatActorSearchResultAdaptorLazy = lazy {
        ActorSelectionAdapter(actorSelectionListener)
    }

    /**
     * The adapter reports the new isSelected state. The actor is added to or removed from the view
     * model to match, and the actors observer then refreshes the chosen list.
     */
    private val actorSelectionListener = object : ActorSelectedCallback {
        override fun onActorSelected(actor: SelectedChatActor) {
            if (actor.isSelected) {
                createConversationViewModel.addActor(actor)
            } else {
                createConversationViewModel.removeActor(actor)
            }
        }
    }

    private val chatActorAdaptor by chatActorAdaptorLazy


    private val chatActorSearchResultAdaptor by chatActorSearchResultAdaptorLazy

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_chat_actor_list, container, false)
        binding.chatActorList.adapter = chatActorAdaptor
        binding.chatActorSearchResult.adapter = chatActorSearchResultAdaptor
        // These starting flags match the state with no actor chosen; the actors observer
        // recomputes emptyListVisible and showInvite.
        binding.loading = false
        binding.actionClickListener = this
        binding.query = getString(R.string.chat_create_header)
        binding.searchVisible = true
        binding.emptyListVisible = false
        binding.showInvite = true
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            createConversationViewModel = ViewModelProviders.of(it).get(CreateConversationViewModel::class.java)
        } ?: return
        // On a fresh start, selections left in the activity-scoped view model from an earlier visit
        // are dropped so the chosen list starts empty; after recreation they are kept. The cached
        // search results are shown again unselected.
        if (savedInstanceState == null) {
            createConversationViewModel.clearActors()
        }
        chatActorSearchResultAdaptor.updateActors(createConversationViewModel.searchResults.map {
            SelectedChatActor(it, false, true)
        })
        createConversationViewModel.actors.observe(this, Observer { actors ->
            selectedActorCount = actors?.size ?: 0
            // Examples by count: 0 gives emptyListVisible false and showInvite true; 1 gives true
            // and false; 3 gives true and true.
            binding.emptyListVisible = selectedActorCount > 0
            binding.showInvite = selectedActorCount > 1 || selectedActorCount == 0
            chatActorAdaptor.setActors(actors)
        })
        binding.searchText.addTextChangedListener(object : SimpleTextWatcher {
            override fun afterTextChanged(d: Editable?) {
                // The current results are filtered at once while the delayed search runs. A null
                // result from searchDelayedChatActors is passed on as null. Loading is cleared
                // only when hasPendingSearches reports none, so overlapping keystrokes keep the
                // indicator on.
                chatActorSearchResultAdaptor.filter.filter(d)
                createConversationViewModel.scope.launch {
                    binding.loading = true
                    chatActorSearchResultAdaptor.updateActors(
                        createConversationViewModel.searchDelayedChatActors(d.toString())?.map {
                            SelectedChatActor(it, false, true)
                        })
                    binding.loading = createConversationViewModel.hasPendingSearches()
                }
            }
        })
    }

    override fun onClick(view: View) {
        // The clicked view is matched by identity against the bound views; any other view is only
        // logged.
        view.let {
            when (it) {
                binding.closeButton -> {
                    binding.searchText.text.toString().let {
                        // An empty query shows a warning toast and starts no search.
                        if (it.isEmpty()) {
                            Toast.makeText(activity,R.string.chat_empty_search_warning,Toast.LENGTH_SHORT).show()
                        } else {
                            createConversationViewModel.scope.launch {
                                binding.loading = true
                                chatActorSearchResultAdaptor.updateActors(
                                    createConversationViewModel.searchChatActors(it).map {
                                        SelectedChatActor(it, false, true)
                                    })
                                // Unlike the text-change search, this clears the loading flag
                                // without checking for pending searches.
                                binding.loading = false
                            }
                        }
                    }
                }

                binding.actionBar.nextButton -> {
                    // Zero actors shows a toast. More than one replaces this fragment with the
                    // group conversation step in the container. Exactly one creates the
                    // conversation here.
                    if (selectedActorCount==0) {
                        Toast.makeText(context, R.string.chat_no_actor_selected, Toast.LENGTH_SHORT).show()
                    } else if (selectedActorCount > 1) {
                        activity?.supportFragmentManager?.beginTransaction()?.apply {
                            replace(R.id.create_conversation_fragment_container, CreateGroupConversationFragment())
                            commit()
                        }
                    } else {
                        createConversationViewModel.scope.launch {
                            binding.loading = true
                            withContext(Dispatchers.Main) {
                                // A positive channel id counts as success and opens
                                // ConversationActivity with that id as an extra before finishing
                                // this activity. Zero or a negative id shows the error toast.
                                val channelId = createConversationViewModel.createConversation()
                                if (channelId > 0L){
                                    val intent = Intent(activity,ConversationActivity::class.java)
                                    intent.putExtra("com.prilavik.one.EXTRA_CHANNEL_ID",channelId)
                                    activity?.startActivity(intent)
                                    activity?.finish()
                                } else {
                                    activity?.let {
                                        showToast(it, R.string.chat_create_conversation_error)
                                    }
                                }
                            }
                            // This runs after withContext returns, including after the activity
                            // has been asked to finish.
                            binding.loading = false
                        }
                    }
                }
                // Finishes the activity without changing the selections held in the view model.
                binding.actionBar.backButton -> {
                    activity?.finish()
                }
                else -> AppLog.error("View not recognized", tag = "CreateConversationFragment")
            }
        }
    }
}
