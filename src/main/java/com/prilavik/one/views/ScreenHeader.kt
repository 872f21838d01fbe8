/*
 * Builds a toolbar header whose content sits in a single RelativeLayout and is placed by view IDs:
 * an optional back button on the start side, a close button on the end side, and a title stretched
 * between them. The constructor reads the styled attributes, lays out these pieces and keeps
 * references, so later calls can add or change a context action, an optional action or the back
 * button in place. Buttons are created only through createButton, which picks placement rules from
 * the button ID. Pixel sizes live in companion fields shared by every instance and are loaded once
 * by the first header.
 */
package com.prilavik.one.views

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.prilavik.one.R
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ImageControl
import com.prilavik.one.image.DefaultImageDrawable
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.utils.AppLog
import java.lang.reflect.Constructor

/**
 * A custom view that is used as a header on each screen.
 *
 * @param context the context the view is running in, through which it can
 * access the current theme, resources, etc
 * @param attrs The attributes of the XML tag that is inflating the view.
 * @param defStyleAttr An attribute in the current theme that contains a
 * reference to a style resource that supplies default values for
 * the view. Can be 0 to not look for defaults.
 */
class ScreenHeader : Toolbar {

    /**
     * Two-argument constructor used by XML inflation; it fills in the toolbar style attribute as
     * the default style.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        R.attr.toolbarStyle
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Set before the attributes are read so that createButton, which checks this flag for
        // context-action placement, sees true by default; the attribute read below may turn it
        // off.
        showCloseButton = true


        // Must run before any padding or button code below, since those read the companion
        // dimension fields, which stay 0 until loaded.
        loadDimensions()

        isFocusable = true
        isFocusableInTouchMode = true
        // Zero insets let the content layout span the full toolbar width, so the padding set below
        // alone decides the edge spacing.
        setContentInsetsAbsolute(0, 0)

        setBackgroundColor(Color.WHITE)

        // Set up elements
        val rootView = RelativeLayout(context)
        // Assigned before any button is created, because createButton inflates into and adds to
        // contentLayout.
        this.contentLayout = rootView
        this.addView(rootView)


        var titleCustomView: View? = null

        val theme = context.theme
        // TypedArray over the header's styleable; the index-based reads below must match the
        // attribute order in R.styleable.ScreenHeader.
        val a = theme.obtainStyledAttributes(attrs, R.styleable.ScreenHeader, 0, 0)
        val showBackButton: Boolean
        var title: CharSequence? = null

        try {
            // Back button defaults to hidden and close button to shown when the attribute is
            // absent.
            showBackButton = a.getBoolean(6, false)
            title = a.getText(0)
            showCloseButton = a.getBoolean(7, true)

            val customTitleClass = a.getString(1)
            if (customTitleClass != null) {
                // Reflection-created title view; a null result, from an unknown class or a failed
                // constructor, falls through to the default inflated TextView further down.
                titleCustomView = instantiateView(context, attrs, customTitleClass)
                titleCustomView?.let {
                    // The custom title is centred vertically, and each margin falls back to a
                    // dimension resource when its attribute is not set.
                    val layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        topMargin = a.getDimensionPixelOffset(
                            5,
                            it.resources.getDimensionPixelSize(R.dimen.header_title_margin_top)
                        )
                        bottomMargin = a.getDimensionPixelOffset(
                            2,
                            it.resources.getDimensionPixelSize(R.dimen.header_title_margin_bottom)
                        )
                        marginStart = a.getDimensionPixelOffset(
                            4,
                            it.resources.getDimensionPixelSize(R.dimen.header_title_margin_start)
                        )
                        marginEnd = a.getDimensionPixelOffset(
                            3,
                            it.resources.getDimensionPixelSize(R.dimen.header_title_margin_end)
                        )
                    }
                    it.layoutParams = layoutParams
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if custom view creation or a
            // dimension read throws.
            a.recycle()
        }

        // Set up base layout
        val padding = if (titleCustomView == null) headerPadding else 0
        // Start padding grows by noBackButtonOffset when there is no back button; e.g.
        // headerPadding 16 and offset 8 give start 24, or 16 with a back button. Vertical padding
        // is 0 when a custom title brings its own margins.
        rootView.setPaddingRelative(
            headerPadding + if (showBackButton) 0 else noBackButtonOffset,
            padding,
            headerPadding + rightInset,
            padding
        )

        // Set up action buttons
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        // Only an Activity context can handle back and close presses; any other context leaves
        // those buttons without an action.
        val activity = if (context is Activity) context else null
        val backButton: View?
        val closeButton: View?
        if (!isInEditMode) {
            // The back button is created before the title so its ID exists for the title's
            // RIGHT_OF rule.
            backButton = if (showBackButton)
                createBackButton(theme, inflater, activity)
            else
                null

            // Close button: in normal mode it sets result code 1833 on the host Activity and
            // finishes it; with no Activity the click does nothing.
            closeButton = if (showCloseButton) {
                        createButton(
                            inflater,
                            DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_cancel),
                            null as ImageControl?,
                            null,
                            null,
                            View.OnClickListener {
                                // Result is set before finish so the caller receives it with the
                                // closed screen.
                                activity?.setResult(1833)
                                activity?.finish()
                            },
                            R.id.header_close_button
                        )
                    } else {
                        // No close button means the title is aligned to the parent end instead.
                        null
                    }
        } else {
            // Layout-editor preview path: buttons are built without click actions.
            backButton = if (showBackButton)
                createBackButton(theme, inflater, null)
            else
                null

            // The preview uses a VectorDrawableCompat, because createButton casts the close icon
            // to DefaultImageDrawable only outside edit mode.
            closeButton = if (showCloseButton) {
                        createButton(
                            inflater,
                            VectorDrawableCompat.create(
                                resources,
                                R.drawable.ic_prilavik_cancel,
                                theme
                            ),
                            null as ImageControl?,
                            null,
                            null,
                            null,
                            R.id.header_close_button
                        )
                    } else {
                        // Same as the non-preview branch: a missing close button lets the title
                        // reach the parent end.
                        null
                    }
        }

        // Create title view
        val titleView = titleCustomView ?: (inflater.inflate(
            R.layout.header_title,
            rootView,
            false
        ) as TextView).apply {
            // The default title is a TextView inflated with rootView as parent but not attached,
            // so it carries RelativeLayout params for the cast below.
            this.text = title
        }
        // Keeping the title view lets setHeaderTitle, withTitleView and updateLayoutForBackButton
        // reach it later.
        this.titleView = titleView
        // Both title paths leave RelativeLayout params on the view: the custom view gets them
        // above, the inflated one from the inflate parent.
        val titleLayoutParams = titleView.layoutParams as RelativeLayout.LayoutParams

        // Configure back button
        if (backButton != null) {
            // Stored so setBackButtonVisible and setCustomBackListener can act on it later.
            this.backButton = backButton
            // Title starts after the back button; RelativeLayout resolves this by ID, so the child
            // order is not what places it.
            titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, backButton.id)
        } else {
            // With no back button, the title is pinned to the start edge instead.
            titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }

        // Ensure title stops before close button
        if (closeButton != null) {
            // Title width is bounded by the close button so long text does not run under it.
            titleLayoutParams.addRule(RelativeLayout.LEFT_OF, closeButton.id)
        } else {
            // Without a close button, the title is pinned to the end edge instead.
            titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        }

        // Title is added after the buttons; its horizontal rules refer to their IDs.
        rootView.addView(titleView, titleLayoutParams)
    }

    /**
     * Fills the shared companion dimensions once; later headers reuse the values read from the
     * first header's resources.
     */
    private fun loadDimensions() {
        if (!dimensionsLoaded) {
            headerPadding = resources.getDimensionPixelSize(R.dimen.header_padding)
            noBackButtonOffset = resources.getDimensionPixelSize(R.dimen.header_no_back_button_offset)
            buttonPadding = resources.getDimensionPixelSize(R.dimen.header_button_padding)
            closeButtonPadding = resources.getDimensionPixelSize(R.dimen.header_close_button_padding)
            closeIconSize = resources.getDimensionPixelSize(R.dimen.header_close_icon_size)
            buttonIconSize = resources.getDimensionPixelSize(R.dimen.header_button_icon_size)
            headerElevation = resources.getDimensionPixelSize(R.dimen.header_elevation)

            // Set last, so the flag is only raised once every value has been read.
            dimensionsLoaded = true
        }
    }

    /**
     * Edit mode gets a VectorDrawableCompat icon and other modes a DefaultImageDrawable; the click
     * calls onBackPressed only when an Activity was given.
     */
    private fun createBackButton(
        theme: Resources.Theme,
        inflater: LayoutInflater,
        activity: Activity?
    ): View {
        return createButton(
            inflater,
            if (isInEditMode) VectorDrawableCompat.create(
                resources,
                R.drawable.ic_prilavik_back,
                theme
            ) else DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_back),
            null as ImageControl?,
            null,
            null,
            activity?.let { View.OnClickListener { activity.onBackPressed() } },
            R.id.header_back_button
        )
    }

    /**
     * Replaces only the end padding with headerPadding plus inset; e.g. inset 40 with
     * headerPadding 16 gives end 56. Start, top and bottom stay as they are.
     */
    fun setEndInset(inset: Int) {
        contentLayout.setPaddingRelative(
            contentLayout.paddingStart,
            contentLayout.paddingTop,
            headerPadding + inset,
            contentLayout.paddingBottom
        )
    }

    /**
     * Inflates a button into contentLayout, places it by its ID and fills its content; exactly one
     * of icon, view model or text is used, in that order of priority.
     */
    private fun createButton(
        inflater: LayoutInflater,
        icon: Drawable?,
        imageControl: ImageControl?,
        text: String?,
        viewModel: ViewModel?,
        onClickListener: View.OnClickListener?,
        id: Int
    ): View {
        // A non-null text selects the text-button layout; otherwise the image-button layout, which
        // the ImageButton casts below rely on.
        val button = inflater.inflate(
            if (text == null) R.layout.header_button else R.layout.header_text_button,
            contentLayout,
            false
        )

        // Inflating with contentLayout as parent gives RelativeLayout params, so placement rules
        // can be added before the button is attached.
        val layoutParams = button.layoutParams as RelativeLayout.LayoutParams

        val padding: Int
        when (id) {
            R.id.header_close_button -> {
                // The close button gets its own padding, a round inset background and the end
                // edge; other IDs take the shared button padding.
                padding = closeButtonPadding
                button.setBackgroundResource(R.drawable.button_round_background_inset)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                // Outside edit mode the close icon must be a DefaultImageDrawable, or this cast
                // throws; a null icon would also fail here.
                if (!isInEditMode) (icon as DefaultImageDrawable).also {
                    it.setSize(
                        closeIconSize,
                        closeIconSize
                    )
                }
            }
            else -> {
                padding = buttonPadding
                when (id) {
                    // The context action sits just before the close button when one is shown,
                    // otherwise at the end edge.
                    R.id.header_context_action -> if (showCloseButton) {
                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.header_close_button)
                    } else {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                    }
                    // The optional action is placed before the context action, so it relies on a
                    // button with that ID already being in the layout.
                    R.id.header_optional_action -> layoutParams.addRule(
                        RelativeLayout.LEFT_OF,
                        R.id.header_context_action
                    )
                    // Back button goes to the start edge.
                    R.id.header_back_button -> layoutParams.addRule((RelativeLayout.ALIGN_PARENT_START))
                }
                (icon as? DefaultImageDrawable)?.setSize(buttonIconSize, buttonIconSize)
            }
        }

        // The same padding on all four sides keeps the icon centred within the button.
        button.setPaddingRelative(padding, padding, padding, padding)
        // The ID is set before the button is added so sibling and title rules that name it can
        // resolve.
        button.id = id
        button.setOnClickListener(onClickListener)

        // Icon takes priority over a view model, and both over text; with none of them the button
        // is left empty.
        if (icon != null) {
            (button as ImageButton).setImageDrawable(icon)
        } else if (viewModel != null) {
            // The view-model path also needs the image-button layout, so it must be reached with
            // text left null.
            ImageUtils.setImageControl(imageControl, button as ImageButton, viewModel)
        } else if (text != null) {
            (button as Button).text = text
        }

        // The params already carry the placement rules chosen above.
        contentLayout.addView(button, layoutParams)
        return button
    }

    /**
     * Sets the title text of this screen header
     *
     * @param title Title to display.
     */
    fun setHeaderTitle(title: String?) {
        (titleView as? TextView)?.text = title
    }

    /**
     * Runs provided operation on the title view of this screen header.
     *
     * @param operation Closure receiving the title view as an argument.
     */
    fun withTitleView(operation: (View) -> Unit) {
        // Gives the caller the title whether it is the default TextView or a custom view, for
        // changes setHeaderTitle cannot make.
        operation(titleView)
    }

    /**
     * Sets whether the back button is enabled in this screen header
     *
     * @param backButtonEnabled True if back button should be visible, false otherwise
     */
    fun setBackButtonVisible(backButtonEnabled: Boolean) {
        // Layout is updated in every case except hiding a back button that was never created.
        var updateLayout = true
        if (backButtonEnabled) {
            when (val backButton = backButton) {
                // First call with true builds the back button on demand; createButton adds it to
                // the layout.
                null -> {
                    val theme = context.theme
                    val inflater = context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                    ) as LayoutInflater

                    // Without an Activity as context the back button has no click action.
                    this.backButton =
                        createBackButton(theme, inflater, context as? Activity)
                }
                else -> backButton.apply {
                    // An existing back button is only shown again, and keeps any listener set
                    // through setCustomBackListener.
                    visibility = View.VISIBLE
                }
            }
        } else {
            when (val backButton = backButton) {
                // Nothing to hide and no title rules to change.
                null -> updateLayout = false
                else -> backButton.visibility = View.GONE
            }
        }

        // Moves the title's start rule and the start padding to match the new state.
        if (updateLayout)
            updateLayoutForBackButton(backButtonEnabled)
    }

    /**
     * Sets this screen header action to the specified button icon and action.
     * @param icon Drawable to set as button icon
     * @param onClickListener Action to perform when button is pressed.
     */
    fun setContextAction(icon: Drawable?, onClickListener: View.OnClickListener) {
        // Each setter goes through updateContextAction, which creates the context button on first
        // use and reuses it afterwards.
        updateContextAction(icon, null, null, onClickListener, null)
    }

    /**
     * Sets this screen header action to the specified ImageControl, view model, and action.
     * @param imageControl ImageControl to set as button icon
     * @param onClickListener Action to perform when button is pressed.
     */
    fun setContextActionWithModel(
        imageControl: ImageControl?,
        onClickListener: View.OnClickListener,
        viewModel: ViewModel
    ) {
        // Routes to the view-model branch, where the image control is applied to an ImageButton.
        updateContextAction(null, imageControl, null, onClickListener, viewModel)
    }

    /**
     * Sets this screen header action to a textual button.
     * @param label Label to place inside button
     * @param onClickListener Action to perform when button is pressed.
     */
    fun setContextActionLabel(label: String, onClickListener: View.OnClickListener) {
        // The label only takes effect when the button is first created; on reuse ensureButton does
        // not change its text.
        updateContextAction(null, null, label, onClickListener, null)
    }

    private fun updateContextAction(
        icon: Drawable?,
        imageControl: ImageControl?,
        text: String?,
        onClickListener: View.OnClickListener?,
        viewModel: ViewModel?
    ) {
        // Keeps the returned view so later calls reuse the same button rather than adding a second
        // one.
        contextActionButton = ensureButton(
            contextActionButton,
            R.id.header_context_action,
            icon,
            imageControl,
            text,
            onClickListener,
            viewModel
        )
    }

    /**
     * Does nothing when no context action has been set; the text color changes only for text
     * buttons.
     */
    fun setContextActionEnabled(enabled: Boolean) {
        // Both clickable and enabled are set, so a disabled button neither reacts to presses nor
        // shows as active.
        contextActionButton?.isClickable = enabled
        contextActionButton?.isEnabled = enabled
        (contextActionButton as? Button)?.setTextColor(
            if (enabled) Color.BLACK else ContextCompat.getColor(context, R.color.prilavik_faded_text_color)
        )
    }

    /**
     * Sets the optional action to the specified button icon and callback.
     * @param icon Drawable to display within the button
     * @param onClickListener Callback to perform when button is pressed.
     */
    fun setOptionalAction(icon: Drawable?, onClickListener: View.OnClickListener) {
        // Creates the optional button on first use; its placement refers to the context action's
        // ID.
        optionalActionButton = ensureButton(
            optionalActionButton,
            R.id.header_optional_action,
            icon,
            null,
            null,
            onClickListener,
            null
        )
    }

    /**
     * Sets the back button callback.
     *
     * @param onClickListener Callback triggered when back button is pressed
     */
    fun setCustomBackListener(onClickListener: View.OnClickListener) {
        // Does nothing if no back button exists yet; a back button created later by
        // setBackButtonVisible gets the default listener, not this one.
        backButton?.setOnClickListener(onClickListener)
    }

    /**
     * Sets the title to a binding element described by the specified application.
     *
     * @param cloudApplication App to resolve the binding element from.
     * @param titleBinding Binding element to display as title.
     */
    fun setTitleFromCloudApplication(
        cloudApplication: AppDefinition,
        titleBinding: String?
    ) {
        // The binding is resolved through the app's view model and shown as plain title text.
        setHeaderTitle(
            cloudApplication.viewModel.resolveBindings(titleBinding)
        )
    }

    /**
     * Null until the first context-action setter creates the button.
     */
    private var contextActionButton: View? = null
    private var optionalActionButton: View? = null
    /**
     * Set in the constructor or later by setBackButtonVisible; null means no back button was ever
     * created.
     */
    private var backButton: View? = null
    /**
     * Assigned once in the constructor, either the custom view or the inflated TextView.
     */
    private val titleView: View
    /**
     * RelativeLayout that holds the title and every header button.
     */
    private val contentLayout: RelativeLayout
    /**
     * Read by createButton when placing the context action.
     */
    private var showCloseButton = false
    /**
     * Extra end padding, always 0 here; added to headerPadding in every end-padding calculation.
     */
    private val rightInset = 0

    /**
     * Creates the button when none exists; otherwise changes its icon or image control and its
     * listener in place, keeping its placement and any text.
     */
    private fun ensureButton(
        button: View?,
        id: Int,
        icon: Drawable?,
        imageControl: ImageControl?,
        text: String?,
        onClickListener: View.OnClickListener?,
        viewModel: ViewModel?
    ): View {
        // Only a new button goes through createButton's ID-based placement.
        return if (button == null) {
            val inflater = context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            createButton(
                inflater,
                icon,
                imageControl,
                text,
                viewModel,
                onClickListener,
                id
            )
        } else {
            (icon as? DefaultImageDrawable)?.setSize(buttonIconSize, buttonIconSize)
            // On reuse an icon replaces the image, or a view model reloads the image control; both
            // casts need an ImageButton.
            if (icon != null) {
                (button as ImageButton).setImageDrawable(icon)
            } else if (viewModel != null) {
                // Reached only when no icon was given.
                ImageUtils.setImageControl(imageControl, button as ImageButton, viewModel)
            }
            // The listener is always replaced, including with null.
            button.setOnClickListener(onClickListener)
            // Returned so the caller can store it in the matching field.
            button
        }
    }

    /**
     * Switches the title between following the back button and pinning to the start edge; addRule
     * with 0 removes the rule.
     */
    private fun updateLayoutForBackButton(backButtonEnabled: Boolean) {
        // These params are changed in place and then reassigned below so the new rules are
        // applied.
        val layoutParams = titleView.layoutParams as RelativeLayout.LayoutParams
        if (backButtonEnabled) {
            // Skipped if no back button exists, which leaves the title with no start rule.
            backButton?.let { layoutParams.addRule(RelativeLayout.RIGHT_OF, it.id) }
            // Cleared so it does not compete with RIGHT_OF.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0)
        } else {
            // Removes the back-button dependency before pinning the title to the start edge.
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0)
            // Pins the title to the start edge while no back button is shown.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }

        // Reassigning the params requests a new layout pass with the changed rules.
        titleView.layoutParams = layoutParams

        // Unlike the constructor, top and bottom padding are set to headerPadding here even when a
        // custom title started them at 0.
        contentLayout.setPaddingRelative(
            headerPadding + if (backButtonEnabled) 0 else noBackButtonOffset,
            headerPadding,
            rightInset + headerPadding,
            headerPadding
        )
    }

    /**
     * Process-wide values filled by loadDimensions and shared by every ScreenHeader.
     */
    companion object {
        private var headerPadding = 0
        private var noBackButtonOffset = 0
        private var buttonPadding = 0
        private var closeButtonPadding = 0
        private var closeIconSize = 0
        private var buttonIconSize = 0
        private var headerElevation = 0
        /**
         * Guards loadDimensions so the resources are read only once.
         */
        private var dimensionsLoaded = false

        /**
         * Signature looked up for custom title views: they must declare a public (Context,
         * AttributeSet) constructor.
         */
        private val viewConstructorParams: Array<Class<*>> = arrayOf(
            Context::class.java,
            AttributeSet::class.java
        )

        /**
         * Instantiates a custom view from its class name, caching the constructor per thread.
         */
        private fun instantiateView(context: Context, attrs: AttributeSet?, name: String?): View? {
            // TextUtils.isEmpty treats null and empty names the same, and both return no view.
            if (TextUtils.isEmpty(name)) {
                return null
            } else {
                // A leading dot is relative to the app package: ".Title" in package a.b becomes
                // "a.b.Title".
                val className = if (name!!.startsWith(".")) {
                    context.packageName + name
                } else if (name.indexOf('.') < 0) {
                    // A name without any dot is not resolved and gives no view.
                    return null
                } else {
                    name
                }

                try {
                    // The cache is per thread, so each thread starts with an empty map created on
                    // first use.
                    val constructorCache : MutableMap<String, Constructor<View>> = constructorCache.get() ?: run {
                        val cache :  MutableMap<String, Constructor<View>> = LinkedHashMap()
                        constructorCache.set(cache)
                        cache
                    }

                    // Class lookup and constructor resolution happen once per class name on each
                    // thread.
                    val constructor: Constructor<View> = constructorCache[className] ?: run {
                        val constructor = Class.forName(className, true, context.classLoader)
                            .getConstructor(*viewConstructorParams) as Constructor<View>

                        constructor.isAccessible = true
                        constructorCache[className] = constructor
                        constructor
                    }

                    // May throw if the constructor fails; the catch below turns that into a logged
                    // null.
                    return constructor.newInstance(context, attrs)
                } catch (e: Exception) {
                    // Any failure (missing class, wrong constructor, constructor exception) is
                    // logged with the resolved name.
                    AppLog.error(
                        "Error loading custom view for ScreenHeader: $className",
                        e
                    )
                    // Null lets the constructor fall back to the default title.
                    return null
                }
            }
        }

        /**
         * Holds the per-thread map of constructors used by instantiateView.
         */
        private val constructorCache = ThreadLocal<MutableMap<String, Constructor<View>>>()
    }
}
