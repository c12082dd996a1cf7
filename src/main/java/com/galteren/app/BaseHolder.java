/*
 * Empty abstract class; subclasses inherit nothing from it beyond Object.
 */
package com.galteren.app;

abstract public class BaseHolder
{
}
