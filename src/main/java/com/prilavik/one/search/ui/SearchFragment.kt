/*
 * Builds the search screen, with a data-bound query field, a card result list and a channel list,
 * all driven by a SearchViewModel scoped to this fragment. onCreateView creates that view model,
 * wires the keyboard search action to submitQuery and ties the progress/clear holder to two
 * LiveData flags. onViewCreated relies on the view model already being set; it builds both
 * adapters and observes results, query, channels and loading state. An empty result list opens a
 * dialog that either leaves the screen or refocuses the query with the soft keyboard. Cards are
 * opened through the host activity's startActivityForResult.
 */
package com.prilavik.one.search.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.data.Card
import com.prilavik.one.databinding.SearchListBinding
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.main.view.cardlist.CardDataStreamAdapter
import com.prilavik.one.profile.model.ChannelProfile
import com.prilavik.one.search.view.adapters.ChannelAdapter
import com.prilavik.one.search.viewmodel.SearchViewModel
import com.prilavik.one.views.BottomSpacingDecoration

class SearchFragment : Fragment() {

    companion object Factory {
        fun create(): SearchFragment {
            return SearchFragment()
        }
    }

    /**
     * Set in onCreateView, so any use before that point throws.
     */
    private lateinit var viewModel: SearchViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = DataBindingUtil.inflate<SearchListBinding>(
            inflater,
            R.layout.fragment_search, container, false
        )

        binding.clickHandlers = ClickHandlers()
        viewModel = ViewModelProviders.of(this).get(SearchViewModel::class.java)
        binding.contactListViewModel = viewModel

        // Only the IME search action is consumed; returning false for any other action leaves it
        // to the field's default handling.
        binding.searchInput.setOnEditorActionListener { textView, actionId, keyEvent ->

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Moving focus to the result list takes it off the query field, whose focus
                // listener then marks local search inactive.
                requireView().findViewById<RecyclerView>(R.id.search_results).requestFocus()
                viewModel.submitQuery()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false

        }

        // Required so the LiveData bound in the layout updates the views.
        binding.lifecycleOwner = this

        // Each observer reads the other flag's current value, so a change in either one recomputes
        // visibility, e.g. searchActive false with canSearch true gives VISIBLE.
        viewModel.searchActive.observe(this, Observer {
            updateProgressVisibility(binding, it, viewModel.canSearch.value)
        })

        viewModel.canSearch.observe(this, Observer {
            updateProgressVisibility(binding, viewModel.searchActive.value, it)
        })

        return binding.root
    }

    /**
     * Null counts as false; INVISIBLE rather than GONE keeps the holder's layout space.
     */
    private fun updateProgressVisibility(binding: SearchListBinding, searchActive: Boolean?, canSearch: Boolean?) {
        binding.progressClearHolder.visibility = if (searchActive == true || canSearch == true) View.VISIBLE else View.INVISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (context as PrilavikActivity?)?.apply {

            focusQueryAndShowKeyboard()


            // Cards are not auto-expanded, and a tapped card is launched through activityLauncher.
            val searchAdapter =
                CardDataStreamAdapter(
                    this,
                    recyclerView = requireView().findViewById(R.id.search_results),
                    autoExpandCards = false,
                    cardStarter = activityLauncher
                )
            val searchResultsList = requireView().findViewById<RecyclerView>(R.id.search_results)
            searchResultsList.adapter = searchAdapter
            val listMargins = ImageUtils.getDimenPixels(R.dimen.stream_margins)
            searchResultsList.addItemDecoration(
                BottomSpacingDecoration(listMargins)
            )
            searchResultsList.layoutManager = LinearLayoutManager(requireContext())

            // Observing with viewLifecycleOwner drops these observers with the view. Null results
            // are ignored, and an empty list shows the dialog while leaving the adapter's previous
            // cards in place.
            viewModel.searchResults.observe(this@SearchFragment.viewLifecycleOwner, Observer { results: List<Card>? ->
                if (results == null) {
                    return@Observer
                }
                if (results.isEmpty()) {
                    createNoResultsDialog()
                } else {
                    searchAdapter.submitCards(results)
                }
            })

            val channelAdapter = ChannelAdapter(this)
            val channelListView = requireView().findViewById<RecyclerView>(R.id.channel_list)
            channelListView.adapter = channelAdapter
            channelListView.layoutManager = LinearLayoutManager(this)

            // A null query, as set by the clear button, becomes an empty filter.
            viewModel.query.observe(this@SearchFragment.viewLifecycleOwner, Observer { query: String? ->
                channelAdapter.setFilter(query ?: "")
            })

            viewModel.channelItems.observe(this@SearchFragment.viewLifecycleOwner, Observer { channelItems: List<ChannelProfile>? ->
                if (channelItems == null) {
                    return@Observer
                }
                channelAdapter.setChannels(channelItems)
            })
            // A null flag counts as not loading; while loading, a list already at its top (cannot
            // scroll up) is pinned to position 0.
            viewModel.channelLoading.observe(this@SearchFragment.viewLifecycleOwner, Observer { loading: Boolean? ->
                val loadingIndex = loading == true
                channelAdapter.setMyChannelsVisible(loadingIndex)

                if(loadingIndex && !channelListView.canScrollVertically(-1)) {
                    channelListView.scrollToPosition(0)
                }
            })

            val query = requireView().findViewById<EditText>(R.id.query)
            // Focus on the query field drives the view model's local-search flag.
            query.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (v == query) {
                    viewModel.setLocalSearchActive(hasFocus)
                }
            }

            // Lets the adapter react when the host activity reports visibility changes.
            addVisibilityListener(searchAdapter::onVisibilityChanged)

        }
    }

    /**
     * Returns null when detached and otherwise the shown dialog; it is not cancelable, so the user
     * must pick leave (back press) or adjust (refocus the query).
     */
    private fun createNoResultsDialog(): AlertDialog? {
        val activity = activity ?: return null

        return AlertDialog.Builder(activity)
            .setView(R.layout.alert_no_search_results)
            .setNegativeButton(
                R.string.alert_no_search_results_leave
            ) { _, _ -> activity.onBackPressed() }
            .setPositiveButton(
                R.string.alert_no_search_results_adjust
            ) { _, _ -> focusQueryAndShowKeyboard() }
            .setCancelable(false).show()

    }

    /**
     * Returns null without a context and otherwise the result of showSoftInput; requireView throws
     * if the view is gone.
     */
    private fun focusQueryAndShowKeyboard(): Boolean? {
        val context = context ?: return null

        requireView().findViewById<EditText>(R.id.query).requestFocus()
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.showSoftInput(
            requireView().findViewById<EditText>(R.id.query),
            InputMethodManager.SHOW_IMPLICIT
        )
    }


    inner class ClickHandlers {

        fun onBackClick(view: View) {
            activity?.onBackPressed()
        }

        /**
         * A null query makes canSearch false and empties the channel filter.
         */
        fun onClearClick(view: View) {
            viewModel.query.value = null
            context?.run {
                focusQueryAndShowKeyboard()
            }
        }

    }

    /**
     * Routes launches through the host activity so the result arrives there; nothing happens while
     * detached.
     */
    private val activityLauncher: SummaryCard.CardStarter = object :
        SummaryCard.CardStarter() {
        override fun startActivityForCard(intent: Intent, requestCode: Int) {
            activity?.run {
                startActivityForResult(intent, requestCode)
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
