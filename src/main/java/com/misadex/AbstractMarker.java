/*
 * Empty abstract class with no fields or methods, so subclasses inherit nothing from it.
 */
package com.misadex;

public abstract class AbstractMarker {
}
