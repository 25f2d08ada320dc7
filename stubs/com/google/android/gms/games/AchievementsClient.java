// Stand-in for Play Games' achievements client: unlocks kept per Application and account.
package com.google.android.gms.games;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Map<Application, Map<String, Set<String>>> UNLOCKED = new WeakHashMap<>();

    private final String accountId;

    AchievementsClient(String accountId) {
        this.accountId = accountId;
    }

    private Set<String> unlocked() {
        return UNLOCKED.computeIfAbsent(ActivityThread.currentApplication(), a -> new HashMap<>())
                .computeIfAbsent(accountId, a -> new TreeSet<>());
    }

    /**
     * Any id is kept, with no check against the game's list.
     */
    public Task<Void> unlockImmediate(String id) {
        Log.i("PlayGames", "unlock " + id + " for " + accountId);
        unlocked().add(id);
        return Task.success(null);
    }

    /**
     * Only unlocked ids come back, sorted; Play Games also lists locked achievements.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        Log.i("PlayGames", "load achievements of " + accountId);
        return Task.success(new AnnotatedData<>(new AchievementBuffer(List.copyOf(unlocked()))));
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.success(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
