/*
 * Builds and shows a borderless confirmation dialog whose title asks about deletion, and reports
 * which of its two buttons was pressed. showSheet inflates the layout, hides the number row and
 * its divider, wires both buttons and returns the dialog already showing. Each button first
 * cancels the dialog, so the cancel listener runs, and then calls OnActionSheetSelected with 0 or
 * 1.
 */
package com.brivorix.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivorix.R;

public class ActionSheet {
    private ActionSheet() {

    }

    public static Dialog showSheet(final Context c, final OnActionSheetSelected actionSheetSelected,
                                   final DialogInterface.OnCancelListener cancelListener) {

        final AlertDialog dlg = new AlertDialog.Builder(c).create();

        // Set the layout
        LayoutInflater inflater = LayoutInflater.from(c);
        View layout = inflater.inflate(R.layout.alert_dialog_confirm_send_verifycode, null);
        // Zero spacing on all four sides lets the inflated layout fill the dialog without the
        // default padding.
        dlg.setView(layout, 0, 0, 0, 0);
        // The back key and outside touches cannot close it, so only the two buttons end the
        // dialog.
        dlg.setCancelable(false);
        dlg.setOnCancelListener(cancelListener);
        dlg.show();
        TextView tv_number = layout.findViewById(R.id.tv_number);
        tv_number.setVisibility(View.GONE);
        layout.findViewById(R.id.line1).setVisibility(View.GONE);
        TextView tv_title = layout.findViewById(R.id.tv_dialog_title);
        tv_title.setText(c.getString(R.string.sure_delete));
        // Confirm button reports 0
        layout.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dlg.cancel();
                actionSheetSelected.onClick(0);
            }
        });
        // Cancel button reports 1
        layout.findViewById(R.id.bt_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dlg.cancel();
                actionSheetSelected.onClick(1);
            }
        });
        return dlg;
    }

    public interface OnActionSheetSelected {
        void onClick(int whichButton);
    }


}
