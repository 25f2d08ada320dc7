// Stand-in for Play Games' achievement: only unlocked ones are known, by id.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;

    private final String id;

    Achievement(String id) {
        this.id = id;
    }

    public String getAchievementId() {
        return id;
    }

    public String getName() {
        return id;
    }

    public int getState() {
        return STATE_UNLOCKED;
    }
}
