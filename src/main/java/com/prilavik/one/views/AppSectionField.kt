package com.prilavik.one.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.config.AppConfig
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.SectionControl
import com.prilavik.one.main.view.ui.MainActivity
import kotlin.math.roundToInt

/**
 * View that renders a <Section /> control.
 */
@SuppressLint("ViewConstructor")
class AppSectionField(
    context: Context,
    cloudApplication: AppDefinition,
    sectionControl: SectionControl,
    viewModel: ViewModel?,
    private val container: FullScreenWebHost,
    private val actionsContext: ActionExecutor
) : OneControlView<SectionControl>(context, cloudApplication, sectionControl, viewModel) {
    private lateinit var labelView: TextView
    private lateinit var viewContainer: LinearLayout
    private var currentField: OneControlView<*>? = null

    init {
        setFullWidthLayoutFlag(true)
    }

    override fun render() {
        View.inflate(context, R.layout.app_section_field, this)
        orientation = VERTICAL
        labelView = findViewById(R.id.section_title)
        labelView.visibility = View.GONE
        viewContainer = findViewById(R.id.section_view_container)

        oneControl.children?.forEach {
            val view = it.createView(context, cloudApplication, viewModel, container, actionsContext)
            viewContainer.addView(view, createChildParams(view))
            (view as? OneControlView<*>)?.touchListener = this.touchListener
        }
    }

    /**
     * Calculate layout params for a child view.
     */
    private fun createChildParams(view: View): ViewGroup.LayoutParams {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // Screens hosted by MainActivity use a different horizontal margin from all other
        // contexts.
        var margin = if (context is MainActivity) {
            AppConfig.mainMargin()
        } else {
            AppConfig.defaultMargin()
        }

        // views carrying layout flag 1 are added without a horizontal margin
        if (view is OneControlView<*> && view.hasFlag(1)) {
            margin = 0
        }
        params.setMargins(margin, AppConfig.SPACING, margin, AppConfig.SPACING)
        return params
    }

    override fun bindData() {
        // resolve label binding
        val text = viewModel.resolveBindings(oneControl.text)

        val isTextShown = !text.isNullOrEmpty()

        if (isTextShown) {
            labelView.visibility = View.VISIBLE
            labelView.text = text
        } else {
            labelView.visibility = View.GONE
        }

        // check if any of the contained elements are visible and moreover
        // what is the top-most, visible control in this section
        var anyVisible = false
        // A shown section label counts as the top element, so no child then gets the enlarged top
        // margin.
        var anyViewSelected = isTextShown
        for (child in viewContainer.children) {
            // The cast throws if a child view is not a OneControlView, so every child control
            // must create one.
            val childView = child as OneControlView<*>
            childView.viewModel = viewModel
            val isChildVisible = childView.isVisibleOnScreen()
            if (!anyViewSelected && isChildVisible) {
                // Only the first visible child is passed here, so exactly one child carries the
                // enlarged top margin.
                setCurrentField(childView)
                anyViewSelected = true
            }

            if (isChildVisible) {
                anyVisible = true
            }
        }

        // the label of the section has a default padding
        // remove it, if currently not rendering
        val paddingTop = if (isTextShown) 0 else -AppConfig.SPACING

        // remove its padding, if it does not show any content
        val paddingBottom = if (anyVisible) -AppConfig.SPACING else 0
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        // The lambda is evaluated by the host when it needs it, so it reads the container's
        // position after layout, not now.
        container.handleFullScreenWebControl(this, viewContainer, { viewContainer.y.roundToInt() })
    }

    private fun setCurrentField(field: OneControlView<*>) {
        if (currentField != field) {

            currentField?.let {
                // The previously selected child goes back to the normal vertical margin before the
                // new one is raised.
                val oldParams = it.layoutParams as MarginLayoutParams
                oldParams.topMargin = AppConfig.SPACING
                it.layoutParams = oldParams
            }

            // Children with flag 1 keep their margins, matching the zero horizontal margin they
            // get in createChildParams.
            if (!field.hasFlag(1)) {
                val params = field.layoutParams as MarginLayoutParams
                params.topMargin = AppConfig.defaultMargin()
                field.layoutParams = params
            }

            currentField = field
        }
    }
}
