/*
 * Lets code name the footer container nested in LayoutContainer as FooterContainer.
 */
package com.prilavik.one.control

typealias FooterContainer = LayoutContainer.FooterContainer
