package com.zalviren.cover.sandbox.execution;

/**
 * classifyCurrentThread also reports UNKNOWN for a thread that holds no domain.
 */
public enum ThreadDomain {
    /** Code whose entry point we control */
    CODE_UNDER_OUR_CONTROL,

    /** Code we're told to test */
    USER_CODE_GOOD,
    
    USER_CODE_BAD,

    /** Thread not classified */
    UNKNOWN
}
