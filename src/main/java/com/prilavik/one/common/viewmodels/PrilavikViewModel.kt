package com.prilavik.one.common.viewmodels

import androidx.lifecycle.ViewModel

/**
 * View model shared by the main screen's tabs, scoped to the activity.
 */
class PrilavikViewModel : ViewModel()
