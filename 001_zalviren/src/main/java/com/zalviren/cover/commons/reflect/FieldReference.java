package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * Identifies a field by its declaring class name and its field name, so that it can be resolved
 * to a {@code java.lang.reflect.Field} with a given class loader.
 */
public final class FieldReference
{
    /**
     * Both parts are used by equals and hashCode.
     */
    private final String className;
    private final String fieldName;

    /**
     * The JSON property names must match the getter names so that serialization and this creator
     * round-trip.
     */
    @JsonCreator
    public FieldReference(
        @JsonProperty("className") String className, @JsonProperty("fieldName") String fieldName)
    {
        this.className = className;
        this.fieldName = fieldName;
    }

    /** The declaring class name. */
    public final String getClassName()
    {
        return className;
    }

    /** The declaring simple class name. */
    @JsonIgnore
    public final String getSimpleClassName()
    {
        // Derived from className, and ignored by Jackson so it is neither written nor required on
        // read.
        return ClassNames.getSimpleName(className);
    }

    /** The field name this reference relates to. */
    public final String getFieldName()
    {
        return fieldName;
    }

    /**
     * Resolves this class field reference to a {@link Field} object.
     *
     * @return a {@link Field} object representing this field reference.
     * @throws ReflectionException when the field cannot be loaded from the declaring class.
     */
    public final Field resolveField(ClassLoader classLoader)
    {
        try
        {
            // initialize=false loads the class without running its static initialisers.
            // getDeclaredField only finds fields declared by that exact class, not inherited ones.
            return Class.forName(className, false, classLoader).getDeclaredField(fieldName);
        }
        catch (ClassNotFoundException | NoSuchFieldException e)
        {
            throw new ReflectionException(
                "Cannot load field '" + fieldName + "' from declaring class '" + className + "'",
                e);
        }
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof FieldReference))
        {
            return false;
        }

        FieldReference that = (FieldReference)o;
        return className.equals(that.className) && fieldName.equals(that.fieldName);
    }

    @Override
    public final int hashCode()
    {
        // Hashes the same two values equals compares, keeping the two consistent.
        return Objects.hash(className, fieldName);
    }

    @Override
    public final String toString()
    {
        return className + "." + fieldName;
    }
}
