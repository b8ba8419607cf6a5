package app.core;

import org.jetbrains.annotations.NotNull;

/**
 * Error raised when the SDK has already been activated.
 */
public final class SdkAlreadyActivatedError extends Error {
    /**
     * One shared instance, so its stack trace comes from class loading rather than the throw site.
     */
    @NotNull
    public final static SdkAlreadyActivatedError instance = new SdkAlreadyActivatedError();

    public SdkAlreadyActivatedError() {
        super("SDK already activated", null);
    }
}
