/*
 * Gives the data package's ViewModel a second name, AppViewModel, for the same type.
 */
package com.prilavik.one.data

typealias AppViewModel = ViewModel
