/*
 * Registers one measurement flag, default false, when the class loads, and reports its current
 * value through isEnabled.
 */
package com.misadex;

public final class OverlappingBundlesFlag implements FeatureFlagSource {
    public static final BooleanFlag OVERLAPPING_BUNDLES_FIX;

    static {
        FlagsBuilder builder = new FlagsBuilder(PackageNames.forPackage("com.google.android.gms.measurement")).applyDefaults().applyOverrides();
        OVERLAPPING_BUNDLES_FIX = builder.createFlag("measurement.overlapping_bundles_fix", false);
    }

    @Override
    public final boolean isEnabled() {
        // The flag value is cast to Boolean and unboxed, so a non-Boolean value throws
        // ClassCastException.
        return ((Boolean) OVERLAPPING_BUNDLES_FIX.value()).booleanValue();
    }
}
