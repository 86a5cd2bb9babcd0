/*
 * Serializes the per-class value dictionary as eight typed lists in the fixed order byte, short,
 * int, long, float, double, char and String, each as a count followed by its elements. writeValues
 * and readValues must keep this order, and adding a value type means changing both methods and the
 * assertion in the constructor.
 */
package com.zalviren.serial;

import com.zalviren.engine.ClassInfoValue;
import com.zalviren.shaded.com.esotericsoftware.kryo.Kryo;
import com.zalviren.shaded.com.esotericsoftware.kryo.Serializer;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Input;
import com.zalviren.shaded.com.esotericsoftware.kryo.io.Output;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ValueMapSerializer extends Serializer {

	public ValueMapSerializer() {
		// Checked only when assertions are enabled; it then stops construction if the number of
		// value types is no longer eight.
		assert ClassInfoValue.ValueType.values().length == 8 : "Set of supported types has changed";
	}

	public final void writeValues(Kryo kryo, Output output, ClassInfoValue valueMap) {
		// For a dictionary that holds only the ints 5 and 7, the output is 0, 0, then 2, 5, 7,
		// then five more zeros.
		writeList(output, valueMap, byte.class, output::writeByte);
		writeList(output, valueMap, short.class, s -> output.writeShort(s));
		writeList(output, valueMap, int.class, output::writeInt);
		writeList(output, valueMap, long.class, output::writeLong);
		writeList(output, valueMap, float.class, output::writeFloat);
		writeList(output, valueMap, double.class, output::writeDouble);
		writeList(output, valueMap, char.class, output::writeChar);
		writeList(output, valueMap, String.class, output::writeString);
	}

	private static <T> void writeList(Output output, ClassInfoValue valueMap, Class<T> type, Consumer<T> writer) {
		List<T> list;
		// A missing list is written as a count of zero so the stream has no gap. readValues then
		// yields an empty list for that type, not a missing one.
		if ((list = valueMap.getValues(type)) == null) {
			output.writeInt(0);
			return;
		}
		output.writeInt(list.size());
		list.forEach(writer);
	}

	public static ClassInfoValue readValues(Input input) {
		Map<ClassInfoValue.ValueType, List<?>> map = new EnumMap<>(ClassInfoValue.ValueType.class);
		// Each line reads its count as the range bound before reading that many elements, so the
		// eight lines must stay in this order.
		map.put(ClassInfoValue.ValueType.BYTE,   IntStream.range(0, input.readInt()).mapToObj(i -> input.readByte()).collect(Collectors.toList()));
		map.put(ClassInfoValue.ValueType.SHORT,  IntStream.range(0, input.readInt()).mapToObj(i -> input.readShort()).collect(Collectors.toList()));
		map.put(ClassInfoValue.ValueType.INT,    IntStream.range(0, input.readInt()).mapToObj(i -> input.readInt()).collect(Collectors.toList()));
		map.put(ClassInfoValue.ValueType.LONG,   IntStream.range(0, input.readInt()).mapToObj(i -> input.readLong()).collect(Collectors.toList()));
		map.put(ClassInfoValue.ValueType.FLOAT,  IntStream.range(0, input.readInt()).mapToObj(i -> input.readFloat()).collect(Collectors.toList()));
		map.put(ClassInfoValue.ValueType.DOUBLE, IntStream.range(0, input.readInt()).mapToObj(i -> input.readDouble()).collect(Collectors.toList()));
		map.put(ClassInfoValue.ValueType.CHAR,   IntStream.range(0, input.readInt()).mapToObj(i -> input.readChar()).collect(Collectors.toList()));
		map.put(ClassInfoValue.ValueType.STRING, IntStream.range(0, input.readInt()).mapToObj(i -> input.readString()).collect(Collectors.toList()));

		return new ClassInfoValue(map);
	}

	@Override
	public Object read(Kryo kryo, Input input, Class type) {
		return readValues(input);
	}

	@Override
	public void write(Kryo kryo, Output output, Object object) {
		writeValues(kryo, output, (ClassInfoValue) object);
	}
}
