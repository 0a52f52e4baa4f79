package com.fenvidex.leonardravenhillsermons;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells about the developer; opened from the drawer, the info icon and the player's donate icon.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }
}
