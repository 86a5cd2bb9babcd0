package org.example.shapes;

/** A generic class of the class path that implements {@link Shape}. */
public class Box<T> implements Shape {}
