/*
 * Writes and reads one method's analysis record as a fixed sequence of Kryo primitives and
 * strings, so writeConfig and readConfig must list the fields in the same order. The Kryo read and
 * write overrides only delegate to these two methods, and ReportSerializer calls them directly for
 * each method of a class.
 */
package com.zalviren.serial;

import com.zalviren.classinfo.MethodInformation;
import com.zalviren.analysis.testability.MethodTestability;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

import java.util.Optional;
import java.util.stream.IntStream;

public final class ConfigSerializer extends Serializer {

    private final DescriptorSerializer descriptorSerializer = new DescriptorSerializer();

    public final void writeConfig(Kryo kryo, Output output, MethodInformation methodInfo) {
        output.writeInt(methodInfo.modifiers);
        output.writeBoolean(methodInfo.observer);
        output.writeBoolean(methodInfo.locallyTrivialConstructor);
        output.writeBoolean(methodInfo.emptyBody);
        // Stores testability as its enum ordinal, so reordering or inserting MethodTestability
        // constants changes how data already written is read back.
        output.writeInt(methodInfo.testability.ordinal());
        // Empty optionals are written as null strings, and readConfig turns them back into empty
        // optionals through Optional.ofNullable.
        output.writeString(methodInfo.getterFor.orElse(null));
        output.writeString(methodInfo.setterFor.orElse(null));
        output.writeString(methodInfo.adderFor.orElse(null));
        output.writeString(methodInfo.factoryFor.orElse(null));
        // The count comes before the descriptors so the reader knows how many to read. For
        // example, two called methods produce 2 followed by two triples of strings.
        output.writeInt(methodInfo.calledMethods.size());
        methodInfo.calledMethods.forEach(md -> DescriptorSerializer.writeDescriptor(output, md));
    }

    public final MethodInformation readConfig(Kryo kryo, Input input) {
        MethodInformation.MethodInformationBuilder builder = new MethodInformation.MethodInformationBuilder();
        builder.setModifiers(input.readInt());
        builder.setObserver(input.readBoolean());
        builder.setLocallyTrivialConstructor(input.readBoolean());
        builder.setEmptyBody(input.readBoolean());
        builder.setTestability(MethodTestability.values()[input.readInt()]);
        builder.setGetterFor(Optional.ofNullable(input.readString()));
        builder.setSetterFor(Optional.ofNullable(input.readString()));
        builder.setAdderFor(Optional.ofNullable(input.readString()));
        builder.setFactoryFor(Optional.ofNullable(input.readString()));
        // The count is read once, as the range bound, and then each element reads one descriptor
        // in stream order.
        builder.setCalledMethods(IntStream.range(0, input.readInt()).mapToObj(i -> DescriptorSerializer.readDescriptor(input)).collect(CollectorUtils.toCollection()));
        return builder.build();
    }

    @Override
    public final Object read(Kryo kryo, Input input, Class type) {
        return readConfig(kryo, input);
    }

    @Override
    public final void write(Kryo kryo, Output output, Object object) {
        writeConfig(kryo, output, (MethodInformation) object);
    }
}
