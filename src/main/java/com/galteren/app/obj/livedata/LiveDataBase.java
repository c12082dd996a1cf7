/*
 * Empty abstract class; it declares no fields, methods or constructors.
 */
package com.galteren.app.obj.livedata;

abstract public class LiveDataBase {
}
