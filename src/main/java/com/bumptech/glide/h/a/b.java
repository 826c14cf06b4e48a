/*
 * Declares a single abstract, package-private method taking a boolean recycled flag.
 */
package com.bumptech.glide.h.a;

/**
 * Recycled-state tracker of a pooled object; the pools in a report false on acquire and true on
 * release.
 */
public abstract class b {

  abstract void a(boolean recycled);
}
