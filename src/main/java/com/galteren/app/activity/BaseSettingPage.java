/*
 * Empty abstract class; it declares no fields, methods or constructors.
 */
package com.galteren.app.activity;

public abstract class BaseSettingPage
{
}
