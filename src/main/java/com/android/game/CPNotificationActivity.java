package com.android.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by the reminder notification: brings the game to the front, reusing a running
 * GameActivity, and finishes.
 */
public class CPNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameActivity.logDebug("CPNotificationActivity::onCreate data: " + getIntent().getStringExtra("data"));

        Intent gameIntent = new Intent(this, GameActivity.class);
        gameIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(gameIntent);
        finish();
    }
}
