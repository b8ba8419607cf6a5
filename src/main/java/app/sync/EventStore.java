/*
 * Holds a list of tracking hits and one cookie, each read by a getter and replaced by a setter.
 */
package app.sync;

import tracking.Cookie;
import tracking.TrackingHit;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EventStore {
    @NotNull
    List<TrackingHit> getEvents();

    void setEvents(@NotNull List<TrackingHit> events);

    @NotNull
    Cookie getCookie();

    void setCookie(@NotNull Cookie cookie);
}
