/*
 * Activity that behaves exactly as GameActivity; onCreate only calls up to it.
 */
package com.android.game;

import android.os.Bundle;

public class TvActivity extends GameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
