// Stand-in for Play Games' achievement buffer: loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private List<String> ids;

    public AchievementBuffer(List<String> unlockedIds) {
        ids = unlockedIds;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return ids.stream().map(Achievement::new).iterator();
    }

    /**
     * Only empties the list; later iterations yield nothing.
     */
    public void release() {
        ids = List.of();
    }
}
