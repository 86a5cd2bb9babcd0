package org.example.shapes;

/** An interface of code under test (outside the tool's own packages) with two implementations. */
public interface Shape {}
