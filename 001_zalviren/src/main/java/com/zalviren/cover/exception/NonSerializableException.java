package com.zalviren.cover.exception;

/**
 * Marks a message whose cause is not meant to be written to JSON and read back, such as the
 * service connection and startup messages that hold live exceptions and have no JSON creator.
 */
public interface NonSerializableException {}
