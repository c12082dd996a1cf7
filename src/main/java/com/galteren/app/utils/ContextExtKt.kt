/*
 * Gives any Context a DatabaseHelper obtained through its application context, not the Context
 * itself.
 */
package com.galteren.app.utils

import android.content.Context

val Context.appCache: DatabaseHelper
  get() = DatabaseHelper.obtain(applicationContext)
