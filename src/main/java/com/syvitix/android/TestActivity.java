/*
 * Activity that finishes as soon as it is created, after the base setup has run.
 */
package com.syvitix.android;

import android.os.Bundle;

public class TestActivity extends CustomTitleActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
