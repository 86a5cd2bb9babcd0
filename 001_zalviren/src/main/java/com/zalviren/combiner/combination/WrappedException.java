/*
 * Carries another throwable as the cause of a CombinationException.
 */
package com.zalviren.combiner.combination;

public final class WrappedException
    extends CombinationException
{
    public WrappedException(final Throwable cause)
    {
        super(cause);
    }
}
