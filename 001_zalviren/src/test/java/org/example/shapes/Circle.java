package org.example.shapes;

/** A class of the class path that implements {@link Shape}. */
public class Circle implements Shape {}
