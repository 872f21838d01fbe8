/*
 * Shows the Terms of Use and lets the user accept them, decline, or retry loading them.
 * TermsViewModel supplies LiveData for the loading, accepting, error, terms and version states,
 * and the observers here turn each one into data-binding variables. The accept button goes through
 * the view model, whose factory callback reports a true result to AuthenticateActivity. The
 * decline button reports false directly. newInstance passes the full-auth flag that onCreate
 * reads.
 */
package com.prilavik.one.auth.view.ui

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ImageViewCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.auth.pin.TermsViewModel
import com.prilavik.one.messages.TermsOfUse
import com.prilavik.one.databinding.FragmentTermsBinding
import com.prilavik.one.utils.AppLog
import kotlinx.android.synthetic.main.fragment_terms.*

class TermsFragment : Fragment() {
    // Created on its first use in onViewCreated, after onCreate has read isFullAuth, so the
    // callback reports 1 for full auth and 0 otherwise.
    private val viewModel by lazy {
        ViewModelProviders.of(this,
                TermsViewModel.TermsViewModelFactory {
                    val activity = activity as AuthenticateActivity
                    activity.onFragmentResult(this, true, if (isFullAuth) 1 else 0)
                }).get(TermsViewModel::class.java)
    }
    private lateinit var binding : FragmentTermsBinding
    // Stays false when no arguments were passed or the key is missing.
    private var isFullAuth = false



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            isFullAuth = arguments?.getBoolean("com.prilavik.one.ARG_IS_FULL_AUTH") ?: false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // onViewCreated uses binding, so it must be assigned here first; binding is lateinit.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_terms, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This "clear" listener accepts the terms, and the "submit" listener below declines them
        // with a false result.
        binding.clearClickListener = View.OnClickListener {
            viewModel.acceptTerms()
        }

        binding.submitClickListener = View.OnClickListener {
            val activity = activity as AuthenticateActivity
            activity.onFragmentResult(this, false)
        }

        binding.actionClickListener = View.OnClickListener {
            viewModel.loadCurrentTerms()
        }

        // The loading and accepting observers both set footerVisible, so whichever state changed
        // last decides it.
        viewModel.getLoading().observe(this, Observer {
            val isLoading = it == true
            binding.footerVisible = isLoading
            if (isLoading) binding.title = getString(R.string.terms_loading_text)
        })

        viewModel.getAccepting().observe(this, Observer {
            val isAccepting = it == true
            binding.footerVisible = isAccepting
            if (isAccepting) binding.title = getString(R.string.terms_accepting_text)
        })

        viewModel.getTerms().observe(this, Observer<TermsOfUse> { terms ->
            if (terms == null) return@Observer
            val htmlTerms = terms.content

            try {
                // Android N added the flags parameter; older versions use the deprecated
                // single-argument call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    @Suppress("DEPRECATION")
                    binding.hint = Html.fromHtml(htmlTerms) as Spannable
                } else {
                    binding.hint = Html.fromHtml(htmlTerms, Html.FROM_HTML_MODE_LEGACY) as Spannable
                }
            } catch (ex: Exception) {
                AppLog.error("There was an error converting Terms of Use HTML.\n$htmlTerms", ex, "TermsFragment")
                // If the conversion fails, the raw HTML is shown as plain text instead of leaving
                // the view empty.
                binding.hint = Spannable.Factory().newSpannable(htmlTerms)
            }
            // clearVisible is set only after terms arrive and is never reset to false here.
            binding.clearVisible = true
        })

        viewModel.getError().observe(this, Observer {
            val showMenu = it == true
            binding.menuVisible = showMenu
        })

        // The version value is used as a color int that tints the retry button; null values are
        // skipped.
        viewModel.version.observe(this, Observer<Int?> { color ->
            if (color == null) return@Observer

            ImageViewCompat.setImageTintList(retry_button,
                    ColorStateList.valueOf(color))
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object TermsFragmentFactory {
        /**
         * Stores the flag under the same key that onCreate reads back.
         */
        fun newInstance(
                isFullAuth: Boolean
        ): TermsFragment = TermsFragment().apply {
            arguments = Bundle().apply {
                putBoolean("com.prilavik.one.ARG_IS_FULL_AUTH", isFullAuth)
            }
        }
    }
}
