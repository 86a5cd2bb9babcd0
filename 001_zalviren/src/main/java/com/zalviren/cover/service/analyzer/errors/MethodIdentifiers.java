/*
 * Holds one repeated string field, number 1, as a protocol buffer message and converts it to and
 * from the wire format. PARSER runs the private stream constructor, which collects each tag-10
 * string into a list and keeps any other field as an unknown field; writeTo and getSerializedSize
 * produce the reverse encoding. A built message's list is never written to again: the Builder
 * copies its list on first write, tracked by bit 1 of bitField0_, and hands each message it builds
 * an unmodifiable view. DEFAULT_INSTANCE, an empty message, seeds newBuilder and short-cuts merges
 * and toBuilder.
 */
package com.zalviren.cover.service.analyzer.errors;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MethodIdentifiers extends GeneratedMessageV3 implements AnalysisResponseOrBuilder {

    /**
     * Holds either the shared LazyStringArrayList.EMPTY or an unmodifiable view set by the parser
     * or the Builder, so callers of getMethodIdentifiersList cannot add to it.
     */
    private LazyStringList methodIdentifiers;
    /**
     * Cache for isInitialized: -1 means not yet computed, 1 initialized, 0 not initialized.
     */
    private byte memoizedIsInitialized;
    private static final MethodIdentifiers DEFAULT_INSTANCE;
    private static final Parser<MethodIdentifiers> PARSER;

    private MethodIdentifiers(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
        this.memoizedIsInitialized = -1;
    }

    private MethodIdentifiers() {
        this.memoizedIsInitialized = -1;
        this.methodIdentifiers = LazyStringArrayList.EMPTY;
    }

    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Parses one message from the stream, appending every field-1 string in the order read;
     * duplicates are kept, and an empty stream yields an empty list.
     */
    private MethodIdentifiers(CodedInputStream stream, ExtensionRegistryLite lite)
            throws InvalidProtocolBufferException {
        this();
        // Bit 1 of i records that a fresh mutable list has replaced the shared EMPTY list, so the
        // first string creates the list and later strings append to it.
        int i = 0;
        UnknownFieldSet.Builder builder = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag packs (field number << 3) | wire type: 10 is field 1 with the
                // length-delimited type 2, and 0 means the input has ended.
                int tag = stream.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 10:
                        String line = stream.readStringRequireUtf8();
                        if ((i & 1) != 1) {
                            this.methodIdentifiers = new LazyStringArrayList();
                            i |= 1;
                        }
                        methodIdentifiers.add(line);
                        break;
                    default:
                        // Fields this message does not know are kept in builder so writeTo emits
                        // them again; a false return, such as on an end-group tag, stops the loop.
                        if (!parseUnknownFieldProto3(stream, builder, lite, tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message travels with the exception so callers can recover what was
            // read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e2) {
            throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
        } finally {
            // Runs on failure as well, so even an unfinished message attached to an exception ends
            // with a read-only list and its unknown fields in place.
            if ((i & 1) == 1) {
                this.methodIdentifiers =
                    methodIdentifiers.getUnmodifiableView();
            }
            this.unknownFields = builder.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return AnalysisResultProto.methodIdentifiersDescriptor;
    }

    protected final FieldAccessorTable internalGetFieldAccessorTable() {
        return AnalysisResultProto.methodIdentifiersFieldAccessorTable.ensureFieldAccessorsInitialized(
            MethodIdentifiers.class, Builder.class);
    }

    public final ProtocolStringList getMethodIdentifiersList() {
        return this.methodIdentifiers;
    }

    public final int getMethodIdentifiersCount() {
        return methodIdentifiers.size();
    }

    public final String getMethodIdentifiers(int index) {
        return methodIdentifiers.get(index);
    }

    public final ByteString getMethodIdentifiersBytes(int index) {
        return methodIdentifiers.getByteString(index);
    }

    /**
     * The message has no required fields, so the first call settles the cache at 1 and every call
     * returns true.
     */
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    public final void writeTo(CodedOutputStream output) throws IOException {
        // getRaw returns the stored String or ByteString as is, so each element is encoded without
        // first converting between the two forms.
        for (int i = 0; i < methodIdentifiers.size(); i++) {
            writeString(output, 1, methodIdentifiers.getRaw(i));
        }
        unknownFields.writeTo(output);
    }

    /**
     * Example: for the list "ab", "c" each length-prefixed string costs 1 + 2 = 3 and 1 + 1 = 2
     * bytes, plus one tag byte each, giving 7 bytes before unknown fields; the total is cached in
     * memoizedSize.
     */
    public final int getSerializedSize() {
        int serializedSize = memoizedSize;
        if (serializedSize != -1) {
            return serializedSize;
        }
        serializedSize = 0;
        for (int i = 0; i < methodIdentifiers.size(); i++) {
            serializedSize += computeStringSizeNoTag(methodIdentifiers.getRaw(i));
        }
        serializedSize += 0;
        // Each element carries its own one-byte tag, 10, hence one extra byte per entry.
        serializedSize = serializedSize + 1 * getMethodIdentifiersList().size();
        serializedSize += unknownFields.getSerializedSize();
        return memoizedSize = serializedSize;
    }

    /**
     * Two messages are equal only when their string lists match element by element in order and
     * their unknown fields match; other objects go to the superclass comparison.
     */
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MethodIdentifiers)) {
            return super.equals(obj);
        }
        MethodIdentifiers other = (MethodIdentifiers) obj;
        boolean equals = getMethodIdentifiersList().equals(other.getMethodIdentifiersList());
        return equals && unknownFields.equals(other.unknownFields);
    }

    /**
     * The result is cached in memoizedHashCode; the field number 1 and the list hash are mixed in
     * only for a non-empty list, so an empty message hashes from its descriptor and unknown fields
     * alone.
     */
    public final int hashCode() {
        int hashCode;
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        hashCode = 779 + getDescriptor().hashCode();
        if (getMethodIdentifiersCount() > 0) {
            hashCode = (((hashCode * 37) + 1) * 53) + getMethodIdentifiersList().hashCode();
        }
        return memoizedHashCode = (29 * hashCode) + unknownFields.hashCode();
    }

    /**
     * Each parseFrom overload delegates to PARSER, which runs the stream constructor; the
     * ByteBuffer, ByteString and byte-array forms report malformed input as
     * InvalidProtocolBufferException.
     */
    public static MethodIdentifiers parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MethodIdentifiers parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MethodIdentifiers parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MethodIdentifiers parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MethodIdentifiers parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MethodIdentifiers parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The InputStream and CodedInputStream forms go through parseWithIOException, so a read
     * failure of the underlying stream surfaces as a plain IOException.
     */
    public static MethodIdentifiers parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MethodIdentifiers parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then parses exactly that many bytes, so several messages
     * can be read one after another from the same stream.
     */
    public static MethodIdentifiers parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static MethodIdentifiers parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MethodIdentifiers parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MethodIdentifiers parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public final Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(MethodIdentifiers prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeMethodIdentifiers(prototype);
    }

    public final Builder toBuilder() {
        // The empty default instance needs no merge, so a fresh Builder is enough; any other
        // message is merged into a new Builder, which shares its list until the first write.
        return (this == DEFAULT_INSTANCE) ? new Builder() : new Builder().mergeMethodIdentifiers(this);
    }

    protected final Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        return new Builder(parent);
    }

    public static MethodIdentifiers getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<MethodIdentifiers> parser() {
        return PARSER;
    }

    public final Parser<MethodIdentifiers> getParserForType() {
        return PARSER;
    }

    public final MethodIdentifiers getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    static {
        // The default instance is built by the no-argument constructor and so holds the shared
        // empty list and no unknown fields.
        DEFAULT_INSTANCE = new MethodIdentifiers();
        PARSER = new AbstractParser() {
            public final Object parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new MethodIdentifiers(input, extensionRegistry);
            }
        };
    }

    /**
     * Accumulates strings and unknown fields and turns them into immutable messages through build
     * or buildPartial; it holds mutable state and is not tied to any one message.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements AnalysisResponseOrBuilder {
        // bit 1 set: methodIdentifiers is a private, mutable copy
        private int bitField0_;
        private LazyStringList methodIdentifiers;

        protected final FieldAccessorTable internalGetFieldAccessorTable() {
            return AnalysisResultProto.methodIdentifiersFieldAccessorTable.ensureFieldAccessorsInitialized(
                MethodIdentifiers.class, Builder.class);
        }

        private Builder() {
            this.methodIdentifiers = LazyStringArrayList.EMPTY;
            boolean alwaysUseFieldBuilders = MethodIdentifiers.alwaysUseFieldBuilders;
        }

        private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.methodIdentifiers = LazyStringArrayList.EMPTY;
            boolean alwaysUseFieldBuilders = MethodIdentifiers.alwaysUseFieldBuilders;
        }

        /**
         * -2 is ~1, so this clears the copy bit: the list is back to the shared EMPTY and must be
         * copied again before its first add.
         */
        private Builder resetState() {
            super.clear();
            this.methodIdentifiers = LazyStringArrayList.EMPTY;
            bitField0_ &= -2;
            return this;
        }

        public final Descriptors.Descriptor getDescriptorForType() {
            return AnalysisResultProto.methodIdentifiersDescriptor;
        }

        public final MethodIdentifiers getDefaultInstanceForType() {
            return MethodIdentifiers.getDefaultInstance();
        }

        /**
         * As isInitialized always returns true for this message, the exception branch is not
         * reached and build behaves like buildPartial.
         */
        public final MethodIdentifiers build() {
            MethodIdentifiers partialMessage = buildPartialMessage();
            if (partialMessage.isInitialized()) {
                return partialMessage;
            }
            throw newUninitializedMessageException(partialMessage);
        }

        /**
         * Freezes the builder's own copy into an unmodifiable view and clears the copy bit, so a
         * later change on this builder copies first and leaves the returned message untouched.
         */
        private MethodIdentifiers buildPartialMessage() {
            MethodIdentifiers result = new MethodIdentifiers(this);
            if ((this.bitField0_ & 1) == 1) {
                this.methodIdentifiers =
                    methodIdentifiers.getUnmodifiableView();
                bitField0_ &= -2;
            }
            result.methodIdentifiers = methodIdentifiers;
            this.onBuilt();
            return result;
        }

        public final Builder clone() {
            return super.clone();
        }

        private Builder setFieldValue(Descriptors.FieldDescriptor field, Object value) {
            return super.setField(field, value);
        }

        private Builder clearFieldValue(Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        private Builder clearOneofValue(Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        private Builder setRepeatedFieldValue(Descriptors.FieldDescriptor field, int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        private Builder addRepeatedFieldValue(Descriptors.FieldDescriptor field, Object value) {
            return super.addRepeatedField(field, value);
        }

        /**
         * Messages of this type take the typed merge; any other Message goes through the
         * descriptor-based merge in the superclass.
         */
        private Builder mergeFromMessage(Message message) {
            if (message instanceof MethodIdentifiers) {
                return mergeMethodIdentifiers((MethodIdentifiers) message);
            }
            super.mergeFrom(message);
            return this;
        }

        /**
         * Appends the other message's strings after this builder's and merges its unknown fields;
         * merging the default instance changes nothing.
         */
        public final Builder mergeMethodIdentifiers(MethodIdentifiers other) {
            if (other == MethodIdentifiers.getDefaultInstance()) {
                return this;
            }
            if (!other.methodIdentifiers.isEmpty()) {
                // With nothing held yet the builder shares the other message's list instead of
                // copying it, and clearing the bit forces a copy before any later add.
                if (methodIdentifiers.isEmpty()) {
                    this.methodIdentifiers = other.methodIdentifiers;
                    bitField0_ &= -2;
                } else {
                    this.ensureMethodIdentifiersMutable();
                    methodIdentifiers.addAll(other.methodIdentifiers);
                }
                this.onChanged();
            }
            this.mergeUnknownFields(other.unknownFields);
            this.onChanged();
            return this;
        }

        public final boolean isInitialized() {
            return true;
        }

        /**
         * On a parse error the partial message is still merged in the finally block before the
         * cause is rethrown, so the builder keeps every field read up to the failure.
         */
        private Builder mergeFromStream(CodedInputStream stream, ExtensionRegistryLite lite) throws IOException {
            MethodIdentifiers parsedMessage = null;
            try {
                parsedMessage = MethodIdentifiers.PARSER.parsePartialFrom(stream, lite);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (MethodIdentifiers) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeMethodIdentifiers(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Copy-on-write: the list may be the shared EMPTY or a list borrowed from a message, so it
         * is copied once into a private LazyStringArrayList before any change.
         */
        private void ensureMethodIdentifiersMutable() {
            if ((bitField0_ & 1) != 1) {
                methodIdentifiers =
                    new LazyStringArrayList(methodIdentifiers);
                bitField0_ |= 1;
            }
        }

        /**
         * Adds each string from values after the existing entries; the list is made private first
         * so a shared list is never changed.
         */
        public final Builder addAllMethodIdentifiers(Iterable<String> values) {
            ensureMethodIdentifiersMutable();
            AbstractMessageLite.Builder.addAll(values, methodIdentifiers);
            this.onChanged();
            return this;
        }

        private Builder setUnknownFieldsInternal(UnknownFieldSet unknownFields) {
            return super.setUnknownFieldsProto3(unknownFields);
        }

        private Builder mergeUnknownFieldsInternal(UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

        /**
         * These public overrides only forward to the private helpers above, which call the
         * superclass versions.
         */
        public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return mergeUnknownFieldsInternal(unknownFields);
        }

        public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return setUnknownFieldsInternal(unknownFields);
        }

        public final Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return addRepeatedFieldValue(field, value);
        }

        public final Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return setRepeatedFieldValue(field, index, value);
        }

        public final Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return clearOneofValue(oneof);
        }

        public final Builder clearField(Descriptors.FieldDescriptor field) {
            return clearFieldValue(field);
        }

        public final Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return setFieldValue(field, value);
        }

        public final Builder mergeFrom(CodedInputStream stream, ExtensionRegistryLite lite) throws IOException {
            return mergeFromStream(stream, lite);
        }

        public final Builder mergeFrom(Message message) {
            return mergeFromMessage(message);
        }

        public final MethodIdentifiers buildPartial() {
            return buildPartialMessage();
        }

        public final Builder clear() {
            return resetState();
        }
    }
}
