// Stand-in for Play Games' client: the view popups would show over.
package com.google.android.gms.games;

import android.util.Log;
import android.view.View;

public class GamesClient {
    public void setViewForPopups(View view) {
        Log.i("PlayGames", "popups view: " + view);
    }
}
