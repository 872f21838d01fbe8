// Stands in for the view accessors kotlin-android-extensions generated for layout activity_main.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilavik.one.R

/**
 * Each accessor looks its view up by id in the activity's view hierarchy on every read. Nothing is
 * cached, so a view that replaced an earlier one with the same id is the one found, and each read
 * costs a search.
 */
val Activity.root: CoordinatorLayout get() = findViewById(R.id.root)
val Activity.appbar: AppBarLayout get() = findViewById(R.id.appbar)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.pager_wrapper: FrameLayout get() = findViewById(R.id.pager_wrapper)
val Activity.navigation: BottomNavigationView get() = findViewById(R.id.navigation)
