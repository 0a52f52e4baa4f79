package com.fenvidex.leonardravenhillsermons;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells about the app; the first screen of MainActivity's start-up cycle.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
