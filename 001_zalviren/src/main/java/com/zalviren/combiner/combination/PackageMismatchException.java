/*
 * Exception raised when a class under test and its test class sit in different packages. It keeps
 * both package strings and adds them to its message.
 */
package com.zalviren.combiner.combination;

import java.text.MessageFormat;

public final class PackageMismatchException
    extends CombinationException
{
    private final String cutPackage;
    private final String testClassPackage;

    public PackageMismatchException(
        final String message,
        final String cutPackage,
        final String testClassPackage)
    {
        super(message);
        this.cutPackage = cutPackage;
        this.testClassPackage = testClassPackage;
    }

    public final String getCutPackage()
    {
        return cutPackage;
    }

    public final String getTestClassPackage()
    {
        return testClassPackage;
    }

    /**
     * Adds both packages to the base message. For example, "Cannot merge", "a.b" and "c.d" give
     * "Cannot merge. Class under test package is a.b : test class package is c.d". A null package
     * prints as null.
     */
    @Override
    public final String getMessage()
    {
        return MessageFormat.format(
                "{0}. Class under test package is {1} : test class package is {2}",
                super.getMessage(), cutPackage, testClassPackage);
    }
}
