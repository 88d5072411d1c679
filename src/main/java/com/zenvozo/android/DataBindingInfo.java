package com.zenvozo.android;

/**
 * A class that will contain information about the data bindings used in this
 * project.
 */
public class DataBindingInfo {
}
