package org.example.shapes;

/** The one class of the class path that implements {@link Shape}. */
public class Circle implements Shape {}
