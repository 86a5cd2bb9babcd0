/*
 * Serializes a name and descriptor pair as two strings, name first. ReportSerializer uses the
 * static helpers for method keys, and the Kryo overrides delegate to them.
 */
package com.zalviren.serial;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

public final class MemberSerializer extends Serializer {

    public static void writeMember(Output output, NameAndDescriptor memberDescriptor) {
        output.writeString(memberDescriptor.name);
        output.writeString(memberDescriptor.descriptor);
    }

    public static NameAndDescriptor readMember(Input input) {
        // Arguments are evaluated left to right, so the first string read is the name and the
        // second the descriptor, as writeMember wrote them.
        return NameAndDescriptor.create(input.readString(), input.readString());
    }

    @Override
    public final Object read(Kryo kryo, Input input, Class type) {
        return readMember(input);
    }

    @Override
    public final void write(Kryo kryo, Output output, Object object) {
        writeMember(output, (NameAndDescriptor) object);
    }
}
