/*
 * Final activity that declares nothing itself and inherits all behaviour from MasterActivity.
 */
package com.galteren.app;

public final class ActionViewActivity extends MasterActivity {
}
