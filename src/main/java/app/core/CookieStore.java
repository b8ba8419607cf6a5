package app.core;

import android.content.Context;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CookieStore {
    void clear(@NotNull Context context);

    /**
     * Context may be null here, unlike clear; the returned list is never null.
     */
    @NotNull
    ArrayList<String> loadIds(@Nullable Context context);
}
