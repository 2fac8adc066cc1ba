/*
 * Callback for checking, deleting and backing out of deleting a list position.
 */
package com.brivorix.widget;

public interface OnDeleteListioner {
    boolean isCandelete(int position);
    void onDelete(int position);
    void onBack();
}
