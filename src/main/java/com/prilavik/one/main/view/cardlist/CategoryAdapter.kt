/*
 * Shows a vertical list of app categories, where each row holds a three-column grid of app icons
 * driven by its own nested adapter. setCategories and setApps compare new data with the current
 * lists position by position and send fine-grained insert, change and remove notifications instead
 * of reloading everything. One connected LiveData is seeded from PrilavikOne.isForegroundAllowed,
 * updated through setConnected and handed to every nested adapter and icon holder. Each holder
 * combines that flag with the tenant primary color to choose its icon background. Tapping an icon
 * starts MicroAppActivity for the app bound to that holder.
 */
package com.prilavik.one.main.view.cardlist

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.main.appcatalog.AppCategory
import com.prilavik.one.main.appcatalog.App
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.utils.AppLog

class CategoryAdapter(private val context: ComponentActivity) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Each category is paired with the adapter for its grid, so a category that keeps its id also
     * keeps its adapter and app list across updates.
     */
    private val categories: MutableList<Pair<AppCategory, AppsAdapter>> = ArrayList()
    /**
     * This is a LiveData rather than a plain flag so that holders already on screen restyle
     * themselves when it changes, without needing a rebind.
     */
    private val connected = MutableLiveData<Boolean>()

    init {
        connected.value = PrilavikOne.isForegroundAllowed
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CategoryViewHolder {
        val itemView = inflater.inflate(
            R.layout.apps_category,
            parent,
            false
        )
        return CategoryViewHolder(itemView)
    }

    override fun onBindViewHolder(
        holder: CategoryViewHolder,
        position: Int
    ) {
        val category = categories[position]

        holder.header.text = category.first.name
        // The stored adapter is reused, so assigning it to a recycled holder points that grid at
        // this category's existing app list.
        holder.appsList.adapter = category.second
    }

    fun setConnected(isConnected: Boolean) {
        // Setting the value directly must happen on the main thread, as LiveData requires for
        // setValue.
        connected.value = isConnected
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val header: TextView = itemView.findViewById(R.id.app_category_header)
        val appsList: RecyclerView = itemView.findViewById(R.id.app_category_apps)

        init {
            appsList.layoutManager = GridLayoutManager(
                itemView.context,
                3
            )

            // With nested scrolling off, the grid does not scroll by itself and the outer list
            // takes the scroll gesture.
            appsList.isNestedScrollingEnabled = false
        }
    }

    /**
     * Example: current [A, B] and new [B]. At index 0 the ids differ, so B gets a fresh adapter
     * and is inserted, giving [B, A, B]. The loop then ends with newIndex 1, and indices 1 to 2
     * are removed, leaving [B].
     */
    fun setCategories(newCategories: List<AppCategory>) {
        var newIndex = 0
        for (newCategory in newCategories) {
            val hasData = newIndex < this.categories.size
            val oldCategory = if (hasData) this.categories[newIndex].first else null
            val oldAdapter = if (hasData) this.categories[newIndex].second else null

            // We need change the category if
            // 1. this is a new category, or
            // 2. the category name has changed, or
            // 3. the apps has changed order or has been removed
            if ((oldCategory != null) && (oldAdapter != null) && (newCategory.id == oldCategory.id)) {
                // The new category object replaces the old one, but the existing adapter stays, so
                // its grid is updated through setApps instead of being rebuilt.
                this.categories[newIndex] = Pair(newCategory, oldAdapter)

                if (oldCategory.name != newCategory.name) {
                    // Category name has been changed
                    notifyItemChanged(newIndex)
                }

                oldAdapter.setApps(newCategory.apps)
            } else {
                // The ids differ at this position, so the new category is inserted ahead of the
                // old one. The old one shifts down and is either matched at a later index or
                // trimmed at the end.
                val newAdapter =
                    AppsAdapter(context, inflater, connected)
                categories.add(
                    newIndex,
                    Pair(newCategory, newAdapter)
                )
                notifyItemInserted(newIndex)
                newAdapter.setApps(newCategory.apps)
            }
            newIndex++
        }

        // Anything at or past newIndex had no counterpart in the new list, so it is removed in one
        // range notification.
        if (newIndex < this.categories.size) {
            // We have some categories left over that we need to remove.
            val removeLength = this.categories.size - newIndex
            this.categories.subList(
                newIndex,
                this.categories.size
            )
                .clear()
            notifyItemRangeRemoved(
                newIndex,
                removeLength
            )
        }
    }

    /**
     * Holds one category's apps in display order and passes the shared connection state to every
     * holder it creates.
     */
    private inner class AppsAdapter(
        private val context: ComponentActivity,
        private val inflater: LayoutInflater,
        private val isConnected: LiveData<Boolean>
    ) : RecyclerView.Adapter<AppViewHolder>() {

        /**
         * Filled on first use by getFallbackIcon, so the vector is inflated at most once per
         * adapter instead of once per bind.
         */
        private var fallbackIcon: Drawable? = null
        private val apps = ArrayList<App>()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): AppViewHolder {
            val itemView = inflater.inflate(
                R.layout.apps_item,
                parent,
                false
            )
            return AppViewHolder(
                context,
                itemView,
                isConnected
            )
        }

        override fun onBindViewHolder(
            holder: AppViewHolder,
            position: Int
        ) {
            val app = this.apps[position]

            holder.title.text = app.name
            // Updating the holder's app LiveData is what the click listener reads, so a recycled
            // holder always launches the app it currently shows.
            holder.app.value = app

            // fullIcon selects the larger dimension, which is then used for both the width and the
            // height of the load size.
            val iconSize = if (app.fullIcon) {
                fullAppIconSize
            } else {
                defaultIconSize
            }

            PicassoManager.loadIntoView(
                holder.icon,
                app.image,
                false,
                getFallbackIcon(),
                ImageUtils.Size(
                    iconSize,
                    iconSize
                )
            )
        }

        override fun getItemCount(): Int {
            return apps.size
        }

        /**
         * Example: current [x, y] and new [y]. At index 0, y is not equal to x and has a different
         * categoryAppId, so it is inserted, giving [y, x, y]. The trailing x and y are then
         * removed, leaving [y].
         */
        fun setApps(newApps: List<App>) {
            var newIndex = 0
            for (newApp in newApps) {
                val hasData = newIndex < this.apps.size
                val oldApp = if (hasData) this.apps[newIndex] else null

                // This relies on App equality. Equal apps at the same index are left untouched
                // and get no rebind.
                if (newApp != oldApp) {
                    // An app with the same categoryAppId but different content is replaced in
                    // place and rebound. A different id is treated as an insertion before the old
                    // entry.
                    if ((oldApp == null) || (newApp.categoryAppId != oldApp.categoryAppId)) {
                        // New app or probably inserted an app before
                        apps.add(
                            newIndex,
                            newApp
                        )
                        notifyItemInserted(newIndex)
                    } else {
                        this.apps[newIndex] = newApp
                        notifyItemChanged(newIndex)
                    }
                }
                newIndex++
            }

            if (newIndex < this.apps.size) {
                // We have some apps left over that we need to remove.
                val removeLength = this.apps.size - newIndex
                this.apps.subList(
                    newIndex,
                    this.apps.size
                )
                    .clear()
                notifyItemRangeRemoved(
                    newIndex,
                    removeLength
                )
            }
        }

        /**
         * If VectorDrawableCompat.create returns null, the field stays null and creation is tried
         * again on the next bind.
         */
        private fun getFallbackIcon(): Drawable? {
            if (this.fallbackIcon == null) {
                fallbackIcon = VectorDrawableCompat.create(
                    context.resources,
                    R.drawable.ic_microapp_fallback,
                    context.theme
                )
            }
            return fallbackIcon
        }
    }

    class AppViewHolder(
        val context: ComponentActivity,
        itemView: View,
        isConnected: LiveData<Boolean>
    ) : RecyclerView.ViewHolder(itemView) {

        val icon: ImageView = itemView.findViewById(R.id.apps_item_icon)
        val title: TextView = itemView.findViewById(R.id.apps_item_text)
        /**
         * Set by the adapter on every bind. A null value means nothing has been bound yet.
         */
        val app = MutableLiveData<App>()

        /**
         * Recomputed whenever either the connection flag or the tenant primary color emits.
         */
        private val iconDrawable: MediatorLiveData<Drawable?> = MediatorLiveData()
        /**
         * Kept as a field so the exact same observer instance can be removed again on detach.
         */
        private val backgroundObserver = Observer<Drawable?> { icon.background = it }

        /**
         * Each holder registers an observer tied to the activity lifecycle while its view is
         * attached to the window, and removes it again when the view is detached.
         */
        init {
            // Listen to both primaryColor and connectivity and update background whenever either changes
            iconDrawable.addSource(
                isConnected,
                Observer { connected ->
                    iconDrawable.value =
                        resolveBackground(
                            context,
                            TenantSettings.primaryColor.value,
                            connected
                        )
                })
            // Each source reads the other's current value, so whichever emits, the result reflects
            // both inputs.
            iconDrawable.addSource(
                TenantSettings.primaryColor,
                Observer { color ->
                    iconDrawable.value =
                        resolveBackground(
                            context,
                            color,
                            isConnected.value
                        )
                })

            icon.setOnClickListener {
                if (!PrilavikOne.isForegroundAllowed) {
                    // Ignore taps while micro apps may not be opened
                    return@setOnClickListener
                }

                // A holder that has never been bound has no app, and in that case the tap does
                // nothing.
                app.value?.let { app ->
                    val appName = app.name
                    val appId = app.appId
                    val categoryAppId = app.categoryAppId
                    val appVersion = app.appVersion
                    val intent = Intent(
                        context,
                        MicroAppActivity::class.java
                    )
                    intent.putExtra(
                        "com.prilavik.one.MicroAppActivity.EXTRA_APP_ID",
                        appId
                    )
                    intent.putExtra(
                        "com.prilavik.one.MicroAppActivity.EXTRA_APP_VERSION",
                        appVersion
                    )
                    intent.putExtra(
                        "com.prilavik.one.MicroAppActivity.EXTRA_CATEGORY__APP_ID",
                        categoryAppId
                    )
                    // The activity is started for a result from the hosting activity, so that
                    // activity receives the outcome.
                    context.startActivityForResult(
                        intent,
                        99
                    )

                    AppLog.warn("App '$appName' with Id $appId tapped on.  Category Application ID:$categoryAppId")
                }
            }

            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // A newly added active observer receives the latest merged drawable right
                    // away, so a reattached view picks up any change that happened while it was
                    // detached.
                    iconDrawable.observe(
                        context as LifecycleOwner,
                        backgroundObserver
                    )
                }

                override fun onViewDetachedFromWindow(v: View) {
                    iconDrawable.removeObserver(backgroundObserver)
                }
            })
        }

        /**
         * A missing color yields no background at all. An explicit false for the connection yields
         * the faded text color. A null or true connection wraps the tenant color in a ripple.
         */
        private fun resolveBackground(
            context: ComponentActivity,
            color: Int?,
            isConnected: Boolean?
        ): Drawable? {
            if (color == null) {
                return null
            }

            if (isConnected == false) {
                return ColorDrawable(ContextCompat.getColor(context, R.color.prilavik_faded_text_color))
            }

            return createRipple(context, ColorDrawable(color))
        }

        /**
         * The ripple color comes from the theme's colorControlHighlight resource id, and the
         * styled attributes are recycled after the drawable is built.
         */
        private fun createRipple(context: ComponentActivity, drawable: ColorDrawable): Drawable {
            val attrs = intArrayOf(android.R.attr.colorControlHighlight)
            val typedArray = context.obtainStyledAttributes(attrs)
            val rippleColor = typedArray.getResourceId(0, 0)
            val rippleDrawable = RippleDrawable(
                ColorStateList.valueOf(ContextCompat.getColor(context, rippleColor)),
                drawable,
                null
            )
            typedArray.recycle()
            return rippleDrawable
        }
    }

    companion object {
        /**
         * Both sizes are read once, when the companion object is first initialized, and are shared
         * by every adapter.
         */
        private val defaultIconSize = ImageUtils.getDimenPixels(
            R.dimen.default_icon_size
        )
        private val fullAppIconSize =
            ImageUtils.getDimenPixels(R.dimen.full_app_icon_size)
    }
}
