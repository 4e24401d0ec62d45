/*
 * Holds one ConfigSource, set once in the constructor and exposed as a public final field.
 */
package com.misadex;

public final class ConfigWrapper
{
    public final ConfigSource config;

    public ConfigWrapper(ConfigSource config) {
        this.config = config;
    }
}
