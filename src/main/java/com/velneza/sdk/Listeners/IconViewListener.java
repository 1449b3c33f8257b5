/*
 * Callback for a click on an icon view; it takes no arguments.
 */
package com.velneza.sdk.Listeners;

public interface IconViewListener {
    void onIconViewClick();
}
