/*
 * Exposes the progress bar, the group name field and an included toolbar binding of a chat actor
 * management screen, plus six bindable values that an abstract subclass sets. Each getter returns
 * the protected field its setter writes. Those fields hold Java defaults, false or null, until
 * they are set.
 */
package com.prilavik.one.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ChatActorManagementBinding extends ViewDataBinding {
    /**
     * Kept here so the getters can return the last value a subclass setter stored.
     */
    protected boolean showProgress;
    protected String title;
    protected View.OnClickListener clickListener;
    protected boolean showHomeButton;
    protected boolean showNavigation;
    protected boolean showSearch;
    /**
     * A binding of its own nested in this one; values reach the toolbar's views through it rather
     * than through fields here.
     */
    public final ToolbarButtonsBinding actionBar;
    public final ProgressBar progressBar;
    public final EditText groupName;


    /**
     * localFieldCount sizes ViewDataBinding's observable slots; the subclass passes 1, for the
     * toolbar.
     */
    protected ChatActorManagementBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                            ToolbarButtonsBinding actionBar, ProgressBar progressBar, EditText groupName) {
        super(bindingComponent, root, localFieldCount);
        this.actionBar = actionBar;
        // The included toolbar binding is registered right after it is stored, so this must
        // follow the assignment.
        setContainedBinding(this.actionBar);
        this.progressBar = progressBar;
        this.groupName = groupName;
    }
/**
 * Sets the variable {@code clickListener}
 *
 * @param clickListener the variable value
 */
public abstract void setClickListener(android.view.View.OnClickListener clickListener);

public android.view.View.OnClickListener getClickListener() {
    return clickListener;
}

public abstract void setTitle(java.lang.String title);

public java.lang.String getTitle() {
    return title;
}

public abstract void setShowProgress(boolean showProgress);

public boolean getShowProgress() {
    return showProgress;
}

public abstract void setShowHomeButton(boolean showHomeButton);

public boolean getShowHomeButton() {
    return showHomeButton;
}

public abstract void setShowNavigation(boolean showNavigation);

public boolean getShowNavigation() {
    return showNavigation;
}

public abstract void setShowSearch(boolean showSearch);

public boolean getShowSearch() {
    return showSearch;
}

}
