package com.zalviren.cover.ris.runtime.trace.tape;

/**
 * A value read from a tape: an {@link ObjectRecord} (null, primitive or string), an {@link
 * ObjectIdRecord}, a {@link ClassRecord} or an {@link ArrayRecord}.
 */
public interface TapeValue {}
