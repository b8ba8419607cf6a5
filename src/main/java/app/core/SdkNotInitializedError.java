package app.core;

import org.jetbrains.annotations.NotNull;

/**
 * Error raised when the SDK is used before it has been initialized.
 */
public final class SdkNotInitializedError extends Error {
    /**
     * One shared instance, so throwing it carries the stack trace from class initialization, not
     * from the throw site.
     */
    @NotNull
    public final static SdkNotInitializedError instance = new SdkNotInitializedError();

    public SdkNotInitializedError() {
        // The message tells callers to run Elnovel.init(context, account) before any other use.
        super("SDK is not initialized, please call Elnovel.init(context, account) before use it", null);
    }
}
