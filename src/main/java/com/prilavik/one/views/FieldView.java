package com.prilavik.one.views;

/**
 * Marker interface implemented by input field views.
 */
public interface FieldView extends ControlHost {
}
