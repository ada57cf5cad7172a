package com.e1c.mobile;

/**
 * A view that native code creates and holds.
 */
interface IView {
}
