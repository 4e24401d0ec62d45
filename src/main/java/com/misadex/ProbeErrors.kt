package com.misadex

/**
 * Holds the exceptions that UrlTester's test requests throw.
 */
object ProbeErrors {
    /** The test request got a definite answer that is not success. */
    class TestFailedException(message: String) : Exception(message)
}
