/*
 * Supplies a shared FeatureFlags object through the single INSTANCE, whose delegate wraps a
 * ConfigSupplierFactory with Lazy.memoize. The static init and isEnabled methods both read the
 * flags through INSTANCE.get().
 */
package com.misadex;

public final class FeatureFlagsSupplier implements Supplier {
    public static final FeatureFlagsSupplier INSTANCE = new FeatureFlagsSupplier();
    public final Supplier delegate;

    public FeatureFlagsSupplier() {
        this.delegate = Lazy.memoize(new ConfigSupplierFactory());
    }

    public static boolean init() {
        // The flag is only evaluated; its result is not used.
        INSTANCE.get().initialize();
        // Always returns true, whatever initialize does.
        return true;
    }

    public static boolean isEnabled() {
        return INSTANCE.get().isEnabled();
    }

    @Override
    public final FeatureFlags get() {
        // Casts the delegate's result, so a value that is not FeatureFlags throws
        // ClassCastException.
        return (FeatureFlags) this.delegate.get();
    }
}
