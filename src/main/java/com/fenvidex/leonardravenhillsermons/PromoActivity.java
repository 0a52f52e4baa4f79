package com.fenvidex.leonardravenhillsermons;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells about the other apps, with their store link; opened from the start-up cycle, the drawer,
 * the menu and the thanks screen.
 */
public class PromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
    }
}
