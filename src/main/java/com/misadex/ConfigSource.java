package com.misadex;

/**
 * A source of configuration that a ConfigWrapper holds; it has no members of its own.
 */
public interface ConfigSource {
}
