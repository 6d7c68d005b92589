/*
 * An empty activity that sets no layout and only runs the base class creation.
 */
package com.example.doctorchat.ui;

import android.os.Bundle;

import com.example.doctorchat.comm.BaseFragmentActivity;

public class TestActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
