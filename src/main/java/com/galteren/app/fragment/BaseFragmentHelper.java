/*
 * Empty abstract class; subclasses inherit nothing from it beyond Object.
 */
package com.galteren.app.fragment;

public abstract class BaseFragmentHelper {
}
