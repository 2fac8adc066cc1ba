/*
 * Shows the about layout and prints the launching intent's STATE, STATUS and waybillId string
 * extras to standard output.
 */
package com.brivorix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brivorix.R;
import com.brivorix.utils.Constant;

public class TestActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		setContentView(R.layout.about);

		Intent intent = getIntent();
		String state = intent.getStringExtra(Constant.STATE);
		String status = intent.getStringExtra("STATUS");
		String waybillId = intent.getStringExtra("waybillId");
		// An extra that was not set comes back as null and prints as "null".
		System.out.println(state + "-----" + status + "-----" + waybillId);

	}
}
