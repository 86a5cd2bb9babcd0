/*
 * Encodes one class's ClassInformation as a flat sequence: checksum, reference count, modifiers,
 * four flags, outer class, parent names, value dictionary, source file path and the method map.
 * readReport and write must keep exactly this order, because nothing in the stream marks where a
 * field ends. Each method entry goes to MemberSerializer for its key and ConfigSerializer for its
 * value, and the dictionary goes to ValueMapSerializer.
 */
package com.zalviren.serial;

import com.zalviren.classinfo.ClassInformation;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

import java.nio.file.Paths;
import java.util.stream.IntStream;

public final class ReportSerializer extends Serializer {

	private final ValueMapSerializer valueSerializer = new ValueMapSerializer();
	private final MemberSerializer memberSerializer = new MemberSerializer();
	private final ConfigSerializer configSerializer = new ConfigSerializer();

    public final ClassInformation readReport(Kryo kryo, Input input) {
        final ClassInformation.ClassInformationBuilder builder = new ClassInformation.ClassInformationBuilder();

        builder.setChecksum(input.readLong());
        builder.setRefCount(input.readInt());
        builder.setModifiers(input.readInt());
        builder.setInAppClasspath(input.readBoolean());
        builder.setHasPackageConstructors(input.readBoolean());
        builder.setHasPublicConstructors(input.readBoolean());
        builder.setAnnotatedNoRepositoryBean(input.readBoolean());
        builder.setOuterClass(input.readString());
        // Parents are stored as a count followed by that many strings; a class with two parents
        // reads 2 and then two names.
        builder.setParents(IntStream.range(0, input.readInt()).mapToObj(x -> input.readString()).collect(CollectorUtils.toCollection()));
        builder.setDictionary(ValueMapSerializer.readValues(input));
        String sourceFile = input.readString();
        // A missing path is written as a null string, so in that case the builder's source file is
        // left unset.
        if (sourceFile != null) {
            builder.setSourceFile(Paths.get(sourceFile));
        }
        // Each entry reads its key and then its value, paired so that the two reads stay together
        // in order.
        builder.setMethods(IntStream.range(0, input.readInt()).mapToObj(x -> Pair.of(MemberSerializer.readMember(input), configSerializer.readConfig(kryo, input))).collect(CollectorUtils.toMap(Pair::getFirst, Pair::getSecond)));

        return builder.build();
	}

	@Override
	public final Object read(Kryo kryo, Input input, Class type) {
		return readReport(kryo, input);
	}

	@Override
	public final void write(Kryo kryo, Output output, Object object) {
		ClassInformation classInfo = (ClassInformation) object;

		output.writeLong(classInfo.checksum);
		output.writeInt(classInfo.refCount);

        output.writeInt(classInfo.modifiers);
        output.writeBoolean(classInfo.inAppClasspath);
        output.writeBoolean(classInfo.hasPackageConstructors);
        output.writeBoolean(classInfo.hasPublicConstructors);
        output.writeBoolean(classInfo.annotatedNoRepositoryBean);
        output.writeString(classInfo.outerClass);
        output.writeInt(classInfo.parents.size());
        classInfo.parents.forEach(output::writeString);

        this.valueSerializer.writeValues(kryo, output, classInfo.dictionary);

        // The path is stored in its string form and rebuilt with Paths.get when read.
        output.writeString(classInfo.sourceFile != null ? classInfo.sourceFile.toString() : null);
		output.writeInt(classInfo.methods.size());
		classInfo.methods.forEach((m, c) -> {
			MemberSerializer.writeMember(output, m);
			this.configSerializer.writeConfig(kryo, output, c);
		});
	}

}
