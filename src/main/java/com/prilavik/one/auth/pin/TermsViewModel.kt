/*
 * Runs a terms-of-use screen. It loads the current terms over HTTP when created, exposes them with
 * loading, error and accepting flags as LiveData, and posts the user's acceptance. Requests run on
 * a background scope that is cancelled in onCleared, and results come back through postValue. The
 * entry points use setValue, so they must be called on the main thread. After a successful accept,
 * startup data is refreshed, and then either the finish callback runs or the terms are loaded
 * again.
 */
package com.prilavik.one.auth.pin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.auth.dataaccess.refreshStartupData
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.JsonObjectResult
import com.prilavik.one.http.VoidResult
import com.prilavik.one.messages.TermsOfUse
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TermsViewModel(private val onFinishListener: () -> Unit): ViewModel() {

    private val terms = MutableLiveData<TermsOfUse>()
    private val loading = MutableLiveData<Boolean>()
    private val error = MutableLiveData<Boolean>()
    private val accepting = MutableLiveData<Boolean>()
    val version: LiveData<Int?> = TenantSettings.primaryColor

    fun getTerms(): LiveData<TermsOfUse> = terms

    fun getLoading(): LiveData<Boolean> = loading

    fun getError(): LiveData<Boolean> = error

    fun getAccepting(): LiveData<Boolean> = accepting

    private val job = Job()
    /**
     * Tying the scope to job lets onCleared cancel any request still in flight, so no result is
     * posted after the ViewModel is gone.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job)

    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }

    init {
        // Construction triggers loadCurrentTerms, which uses setValue, so the factory must be
        // invoked on the main thread.
        loadCurrentTerms()
    }

    fun loadCurrentTerms() {
        // These flags are reset synchronously before the request starts. Inside the coroutine only
        // postValue is used, because it runs off the main thread.
        loading.value = true
        error.value = false

        scope.launch {
            // A JSON object becomes the terms. A VoidResult is treated as a timeout and asks
            // whether to retry. Any other result sets the error flag.
            when (val result = HttpHelper.get("terms/current")) {
                is JsonObjectResult -> {
                    loading.postValue(false)
                    terms.postValue(TermsOfUse(
                        result.data.getInt("Version"),
                        JsonUtils.readString(result.data, "Content"),
                        JsonUtils.readString(result.data, "Language")))
                }
                is VoidResult ->
                    MessageQueue.showDialog(
                        "Operation timed out",
                        "Loading the Terms of Use timed out. Do you want to retry?",
                        "Yes",
                        { loadCurrentTerms() },
                        "No",
                        {
                            error.postValue(true)
                            loading.postValue(false)
                            MessageQueue.showToast("Terms of Use need to be accepted before proceeding.")
                        })
                else -> {
                    error.postValue(true)
                    loading.postValue(false)
                }
            }
        }
    }

    fun acceptTerms() {
        // Acceptance uses the version and language last loaded. If nothing has loaded yet, it logs
        // and returns without touching any flag.
        val termsOfUse = getTerms().value
        if (termsOfUse == null) {
            AppLog.error("Tried to accept null terms", tag = "TermsViewModel")
            return
        }

        accepting.value = true
        scope.launch {
            // For example, version 3 with language "en" gives "terms/accept/3?language=en".
            val url = "terms/accept/${termsOfUse.version}?language=${termsOfUse.language}"
            val result = HttpHelper.post(url)

            // A missing response counts as failure, the same as an unsuccessful one.
            if (result.response?.isSuccessful == true) {
                accepting.postValue(false)
                TenantSettings.acknowledgeTerms()
                reloadTermsOrFinish()
            }
            else {
                accepting.postValue(false)
                MessageQueue.showToast("Unable to process the request. Please try again.")
            }
        }
    }

    private suspend fun reloadTermsOrFinish() {
        refreshStartupData()
        // A null termsRequired counts as not required and finishes. Both switch to Main: finishing
        // changes the screen, and loadCurrentTerms uses setValue.
        if (TenantSettings.termsRequired.value != true)
            withContext(Dispatchers.Main) { finish() }
        else
            withContext(Dispatchers.Main) { loadCurrentTerms() }
    }

    fun finish() {
        onFinishListener()
    }

    /**
     * The factory is needed because the ViewModel takes a callback argument. It returns a
     * TermsViewModel whatever class is requested, hence the unchecked cast.
     */
    class TermsViewModelFactory(private val onFinishListener: () -> Unit): ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TermsViewModel(onFinishListener) as T
        }
    }
}
