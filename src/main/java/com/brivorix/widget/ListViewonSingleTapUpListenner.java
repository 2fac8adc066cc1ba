/*
 * Callback interface with one no-argument notification for a single tap-up.
 */
package com.brivorix.widget;

public interface ListViewonSingleTapUpListenner {
    void onSingleTapUp();
}
