package app.assertion;

import androidx.annotation.NonNull;

import com.yandex.div.core.util.Assert;

public final class AssertRethrower {
    /**
     * Rethrows the given error unchanged; the performer argument is never used.
     */
    public static void rethrow(Assert.AssertPerformer performer, @NonNull AssertionError error) {
        throw error;
    }
}
