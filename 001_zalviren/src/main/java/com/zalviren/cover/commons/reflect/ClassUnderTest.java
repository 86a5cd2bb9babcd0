package com.zalviren.cover.commons.reflect;

public class ClassUnderTest {}
