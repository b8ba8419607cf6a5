package app.sync;

import tracking.Cookie;
import tracking.TrackingHit;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SyncQueue {
    @NotNull
    List<TrackingHit> getEvents();

    /**
     * Replaces the stored hit list; the list must not be null.
     */
    void setEvents(@NotNull List<TrackingHit> quotes);

    @NotNull
    Cookie getConfig();

    /**
     * The stored cookie must not be null.
     */
    void setConfig(@NotNull Cookie dataConfig);
}
