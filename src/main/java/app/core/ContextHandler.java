package app.core;

import android.content.Context;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ContextHandler {
    void init(@NotNull Context context);

    /**
     * Context may be null here, unlike init; the returned list is never null.
     */
    @NotNull
    ArrayList<String> loadIds(@Nullable Context context);
}
