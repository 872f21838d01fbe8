package com.prilavik.one.views

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.control.LayoutContainer
import com.prilavik.one.control.LayoutRow
import com.prilavik.one.control.LayoutRowControl
import com.prilavik.one.data.AppDefinition

/**
 * Renders the footer.
 */
class FooterField(
	context: Context,
	cloudApplication: AppDefinition,
	definition: LayoutContainer,
	container: FullScreenWebHost,
	actionsContext: ActionExecutor
) : ColumnLayout(context, cloudApplication, definition, cloudApplication!!.viewModel, container, actionsContext) {

	init {

		// Styling for whole Footer
		setPadding(0, 0, 0, 0)
	}

	/**
	 * A footer row that styles its first and other elements.
	 */
	class FooterButtonField(
		context: Context,
		cloudApplication: AppDefinition,
		appField: LayoutRowControl,
		container: FullScreenWebHost,
		actionsContext: ActionExecutor
	) : RowView(context, cloudApplication, appField, cloudApplication!!.viewModel, container, actionsContext) {
		/**
		 * Binds the row and restyles the first footer element.
		 */
		override fun bindData() {
			// Style the first and "other" elements.
			val formerFirst = firstWeightedCell as FooterButtonContainer?
			// If the first cell changed since it was styled last, restyle the former one as a regular element..
			super.bindData()
			// firstWeightedCell is read before and after super.bindData() so a change of first
			// cell can be detected; binding may pick a different first cell.
			val newFirst = firstWeightedCell as FooterButtonContainer?
			if (formerFirst != null && formerFirst !== newFirst) {
				// The former first cell gets the "others" background, choosing the button variant
				// when its held button reports isButton.
				val isButton = formerFirst.childButton != null && formerFirst.childButton!!.isButton
				formerFirst.setBackgroundResource(
					if (isButton)
						R.drawable.footer_element_background_button_others
					else
						R.drawable.footer_element_background_others
				)
			} else {
				// .. Otherwise just style the first one if there is one
				if (newFirst != null) {
					// Reached when the first cell is unchanged or there was none before, so the
					// current first cell is (re)styled as first on every bind.
					val isButton = newFirst.childButton != null && newFirst.childButton!!.isButton
					newFirst.setBackgroundResource(
						if (isButton)
							R.drawable.footer_element_background_button_first
						else
							R.drawable.footer_element_background_first
					)
				}
			}
		}
	}

	/**
	 * A footer cell that may hold a button.
	 */
	class FooterButtonContainer(
		context: Context,
		cloudApplication: AppDefinition,
		appField: LayoutRow,
		container: FullScreenWebHost,
		actionsContext: ActionExecutor
	) : CellView(context, cloudApplication, appField, cloudApplication!!.viewModel, container, actionsContext) {
		/**
		 * If a rendered field (AppField which is part of this cell) holds a button, Grab a reference.
		 */
		var childButton: ButtonAreaProvider? = null
			/**
			 * Set only from createCellParams, so it stays null until a button child has been laid
			 * out in this cell.
			 */
			private set

		/**
		 * Called for every child View.
		 * Sets up the layout params and styling for the child and keeps a reference to it if it is a button.
		 */
		override fun createCellParams(view: View): ViewGroup.LayoutParams {
			// The superclass params are cast to MarginLayoutParams; a different params type from
			// super would throw here.
			return (super.createCellParams(view) as ViewGroup.MarginLayoutParams).apply {
				val child = view
				if (child is ButtonAreaProvider) {
					// No Spacing to other Buttons.
					this.setMargins(0, 0, 0, 0)
					// Restyle the button area once the button has rendered.
					childButton = child
					// The button area is only styled after the child reports it has rendered,
					// since buttonArea may not exist before then.
					child.addRenderListener(object : ControlHost.RenderListener {
						override fun onRendered() {
							styleButtonArea()
						}
					})
				} else {
					// Non-button elements get the regular footer background.
					setBackgroundResource(R.drawable.footer_element_background_others)
				}
			}
		}

		/**
		 * This method is used to monitor the movements on the cells screen area.
		 */
		override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
			// Intercept all touch events while a button is held.
			return childButton != null || super.onInterceptTouchEvent(ev)
		}

		/**
		 * Change Background for button and button area.
		 */
		private fun styleButtonArea() {
			// Does nothing when no button is held, so a render callback arriving without a button
			// leaves the styling untouched.
			val btnArea = childButton?.buttonArea
			if (btnArea != null) {
				// Be "See-through" except for the background drawable
				btnArea.background = null
				// The cell itself, not the button area, carries the footer button background once
				// the button area's own background is cleared.
				setBackgroundResource(
					R.drawable.footer_element_background_button_others
				)
			}
		}

		/**
		 * Binds the cell and updates its click handling.
		 */
		override fun bindData() {
			super.bindData()
			val button = childButton
			if (button != null) {
				// The listener is added only if none is set yet, so repeated binds never stack or
				// replace listeners; when the button leaves the card definition the listener is
				// removed.
				if (button.isInCardDefinition() && !hasOnClickListeners()) {
					// Forward clicks on the whole cell to the button area.
					setOnClickListener(ButtonAreaClickListener(button))
				} else if (!button.isInCardDefinition() && hasOnClickListeners()) {
					// If a button is held but no longer clickable:
					// Remove any OnClickListeners from this Container.
					setOnClickListener(null)
				}
			}
		}

		/**
		 * used in FooterButtonContainer.bindData()
		 */
		private class ButtonAreaClickListener internal constructor(private val provider: ButtonAreaProvider) : View.OnClickListener {

			override fun onClick(v: View) {
				// callOnClick runs the button area's listener directly, so a click anywhere on the
				// cell behaves like a click on the button.
				provider.buttonArea.callOnClick()
			}
		}
	}
}
