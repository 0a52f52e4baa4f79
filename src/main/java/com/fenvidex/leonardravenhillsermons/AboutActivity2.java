package com.fenvidex.leonardravenhillsermons;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells more about the app; the third screen of MainActivity's start-up cycle.
 */
public class AboutActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about2);
    }
}
