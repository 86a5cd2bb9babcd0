/*
 * Serializes a method signature as three strings: class name, method name and descriptor. Other
 * serializers call the static helpers inline, and the Kryo overrides delegate to the same helpers.
 */
package com.zalviren.serial;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

public final class DescriptorSerializer extends Serializer {

    public static void writeDescriptor(Output output, MethodSignature memberDescriptor) {
        output.writeString(memberDescriptor.className);
        output.writeString(memberDescriptor.methodName);
        output.writeString(memberDescriptor.descriptor);
    }

    public static MethodSignature readDescriptor(Input input) {
        // Java evaluates arguments left to right, so the three reads take the strings in the order
        // writeDescriptor wrote them.
        return MethodSignature.of(input.readString(), input.readString(), input.readString());
    }

    @Override
    public final Object read(Kryo kryo, Input input, Class type) {
        return readDescriptor(input);
    }

    @Override
    public final void write(Kryo kryo, Output output, Object object) {
        writeDescriptor(output, (MethodSignature) object);
    }
}
