/*
 * Lets the user pick actors to add to the current conversation, showing picked actors in one list
 * and search results in another. Both lists draw on a CreateConversationViewModel and a
 * ConversationViewModel taken at activity scope, so they outlive the fragment. onCreateView binds
 * the adapters, and onActivityCreated fetches the view models, clears earlier picks and starts
 * observing actors and existing members. Typing runs a local filter and a delayed remote search,
 * and the next button submits the picks for the channel id before popping the back stack.
 */
package com.prilavik.one.chat.view.ui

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
import com.prilavik.one.chat.view.adapters.ActorSelectedCallback
import com.prilavik.one.chat.view.adapters.ActorListAdapter
import com.prilavik.one.chat.view.adapters.ActorSelectionAdapter
import com.prilavik.one.chat.viewmodel.ConversationViewModel
import com.prilavik.one.chat.viewmodel.CreateConversationViewModel
import com.prilavik.one.databinding.AbstractActorManagementBinding
import com.prilavik.one.utils.AppLog
import kotlinx.coroutines.launch

class ManageConversationMembers : Fragment(), View.OnClickListener {

  private lateinit var binding: AbstractActorManagementBinding

  /**
   * Each chip's tag holds an actor id; only a positive id that the view model still counts as
   * selected is removed, from the view model and from the search result rows alike.
   */
  private val chatActorAdaptor: ActorListAdapter by lazy {
    ActorListAdapter(View.OnClickListener {
      val tag = it.tag as Long
      if (tag > 0 && createConversationViewModel.isActorSelected(tag)) {
        createConversationViewModel.removeActorById(tag)
        chatActorSearchResultAdaptor.removeActor(tag)
      }
    })
  }

  private val chatActorSearchResultAdaptor: ActorSelectionAdapter by lazy {
    ActorSelectionAdapter(actorSelectionListener)
  }

  /**
   * Mirrors each row's checked state into the view model, so the picked list is rebuilt through
   * the actors observer.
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

  private lateinit var conversationViewModel: ConversationViewModel
  private lateinit var createConversationViewModel: CreateConversationViewModel

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {

    // The layout is not attached to the container here; the fragment manager attaches the returned
    // root.
    binding = DataBindingUtil.inflate(inflater, R.layout.fragment_chat_actor_list, container, false)
    binding.loading = false
    binding.chatActorList.adapter = chatActorAdaptor
    binding.chatActorSearchResult.adapter = chatActorSearchResultAdaptor
    binding.actionClickListener = this
    binding.emptyListVisible = false
    return binding.root
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // If the fragment has no activity, setup stops early and the view models stay unassigned.
    val context = activity ?: return
    conversationViewModel =
      ViewModelProviders.of(context).get(ConversationViewModel::class.java)
    createConversationViewModel =
      ViewModelProviders.of(context).get(CreateConversationViewModel::class.java)

    //Reset
    createConversationViewModel.clearActors()
    // Shows the view model's last search results again, all unchecked and user-selectable, before
    // any member data arrives.
    createConversationViewModel.searchResults.map { SelectedChatActor(it, false, true) }
      .also {
        chatActorSearchResultAdaptor.updateActors(it)
      }
    // The flag turns true once at least one actor was picked by the user; for example, two user
    // picks give a count of 2 and true, while members added by the next observer alone give 0.
    createConversationViewModel.actors.observe(this, Observer { actors ->
      binding.emptyListVisible = (actors?.count { it.isUserSelected } ?: 0) > 0
      chatActorAdaptor.setActors(actors)
    })
    // Existing members enter the picks as selected but not user-selected, and any search result
    // whose id matches a member is shown checked.
    conversationViewModel.membersLiveData.observe(this, Observer { members ->
      val selected =
        members?.filter { it.isMember }?.map { SelectedChatActor(it, isSelected = true, isUserSelected = false) }
          ?: emptyList()
      createConversationViewModel.addActors(selected)
      val result = createConversationViewModel.searchResults.map {
        if (members?.any { m -> m.id == it.id } == true) {
          SelectedChatActor(it, isSelected = true, isUserSelected = false)
        } else {
          SelectedChatActor(it, isSelected = false, isUserSelected = true)
        }
      }
      chatActorSearchResultAdaptor.updateActors(result)
    })

    binding.searchText.addTextChangedListener(object : SimpleTextWatcher {
      override fun afterTextChanged(d: Editable?) {
        // The adapter filter narrows the current rows at once, then the coroutine replaces them
        // with the delayed search result; loading stays on while other searches are still pending.
        chatActorSearchResultAdaptor.filter.filter(d)
        createConversationViewModel.scope.launch {
          binding.loading = true
          chatActorSearchResultAdaptor.updateActors(
            createConversationViewModel.searchDelayedChatActors(d.toString())?.map {
              SelectedChatActor(it, isSelected = false, isUserSelected = true)
            }
          )
          binding.loading = createConversationViewModel.hasPendingSearches()
        }
      }
    })
    // The query field starts with the channel title, and search is hidden for channel type 2.
    binding.query = conversationViewModel.channel.value?.title
    binding.searchVisible = conversationViewModel.channel.value?.channelType != 2
  }

  override fun onClick(view: View) {
    val context = activity ?: return
    when (view) {
      // Runs an immediate search for the typed text, or warns when the text is empty.
      binding.closeButton -> {
        val query = binding.searchText.text.toString()
        if (query.isEmpty()) {
          Toast.makeText(context, R.string.chat_empty_search_warning, Toast.LENGTH_SHORT).show()
        } else {
          createConversationViewModel.scope.launch {
            binding.loading = true
            createConversationViewModel.searchChatActors(query)
              .map { a ->
                SelectedChatActor(
            a,
            isSelected = false,
            isUserSelected = true
          )
              }
              .also {
                chatActorSearchResultAdaptor.updateActors(it)
              }
            binding.loading = false
          }
        }
      }
      binding.actionBar.nextButton -> {
        // A missing channel gives 0, which skips submitting without any message.
        val conversationId = conversationViewModel.channel.value?.id ?: 0L
        if (conversationId > 0) {
          createConversationViewModel.scope.launch {
            binding.loading = true
            // On success the screen closes; on failure a toast is shown. Either way loading is
            // then switched off.
            if (createConversationViewModel.addActorsToConversation(conversationId)) {
              context.supportFragmentManager.popBackStackImmediate()
            } else {
              Toast.makeText(
                context,
                R.string.chat_error_adding_members_to_conversation,
                Toast.LENGTH_SHORT
              ).show()
            }
            binding.loading = false
          }
        }
      }
      binding.actionBar.backButton -> {
        context.supportFragmentManager.popBackStackImmediate()
      }
      else -> {
        // Clicks from any other view are only logged.
        AppLog.error("View not recognized", tag = "ManageConversationMembers")
      }
    }
  }
}
