/*
 * Base AppCompatActivity holding the shared payment-result request code.
 */
package com.calvoro.buyon.criss.activity;

import android.support.v7.app.AppCompatActivity;

public class ActivityEnhanced extends AppCompatActivity {
	public static final int REQUEST_PAY = 203;
}
