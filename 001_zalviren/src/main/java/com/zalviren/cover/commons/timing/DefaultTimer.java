package com.zalviren.cover.commons.timing;

/** A {@link Timer} on a {@link SimpleStopwatch}: counts the time between start and stop calls. */
public class DefaultTimer extends SimpleStopwatch implements Timer {}
