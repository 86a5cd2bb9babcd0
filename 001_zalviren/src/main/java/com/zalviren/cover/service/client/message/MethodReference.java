/*
 * Holds a protobuf message with three UTF-8 string fields, a class name, a method name and a
 * method descriptor, numbered 1 to 3 on the wire, plus any unknown fields kept from parsing.
 * Parsing goes through the static PARSER, which calls the private stream constructor; the nested
 * Builder gathers values, and buildPartial copies them into a fresh message. Each string field
 * keeps whichever of String or ByteString was last asked for, and the accessors swap the cached
 * form in place. Serialized size and hash code are computed once and then stored in inherited memo
 * fields.
 */
package com.zalviren.cover.service.client.message;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import com.zalviren.cover.service.analyzer.errors.AnalysisResponseOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Every constructor is private, so instances come only from the default instance, the parser or
 * Builder.buildPartial.
 */
public final class MethodReference extends GeneratedMessageV3
        implements AnalysisResponseOrBuilder {

    // Each field holds either a String or a ByteString and is converted lazily on access.
    private volatile Object className;
    private volatile Object methodName;
    private volatile Object methodDescriptor;
    /**
     * Cache read by isInitialized: -1 means not yet computed and 1 means initialized; both
     * constructors start it at -1.
     */
    private byte memoizedIsInitialized;
    /**
     * All three strings are empty; toBuilder and mergeFromReference compare against this exact
     * object to skip copying.
     */
    private static final MethodReference defaultInstance;

    /**
     * Assigned in the static block after defaultInstance; every parseFrom and parseDelimitedFrom
     * overload delegates to it.
     */
    private static final Parser<MethodReference> PARSER;

    /**
     * Leaves the string fields null; buildPartial assigns all three right after this runs.
     */
    private MethodReference(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
        this.memoizedIsInitialized = -1;
    }

    /**
     * Empty strings keep the accessors from ever seeing null, and the stream constructor chains
     * here so fields absent from the input read as "".
     */
    private MethodReference() {
        this.memoizedIsInitialized = -1;
        this.className = "";
        this.methodName = "";
        this.methodDescriptor = "";
    }

    @Override
    protected final Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unusedPrivateParameter) {
        return new MethodReference();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    private MethodReference(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // The registry is checked up front so a null fails before any bytes are consumed.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            // Reads tag by tag until end of input or a tag that parseUnknownField refuses.
            boolean done = false;
            while (!done) {
                int n = input.readTag();
                // Tags 10, 18 and 26 are fields 1 to 3 as length-delimited strings.
                switch (n) {
                    // readTag returns 0 at end of input, which ends the message normally.
                    case 0: {
                        done = true;
                        continue;
                    }
                    case 10: {
                        // readStringRequireUtf8 throws on invalid UTF-8; a repeated tag overwrites
                        // the earlier value, so tag 10 with "A" then tag 10 with "B" leaves
                        // className "B".
                        this.className = input.readStringRequireUtf8();
                        continue;
                    }
                    case 18: {
                        this.methodName = input.readStringRequireUtf8();
                        continue;
                    }
                    case 26: {
                        this.methodDescriptor = input.readStringRequireUtf8();
                        continue;
                    }
                    default: {
                        // Unrecognised tags are kept in unknownFields; a false return, as for an
                        // end-group tag, stops the loop.
                        if (this.parseUnknownField(input, unknownFields, extensionRegistry, n)) continue;
                        done = true;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaching the half-filled message lets Builder.mergeFrom still merge what was read
            // before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O errors are wrapped so callers only see InvalidProtocolBufferException,
            // with the partial message attached.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even a partial message carries the unknown
            // fields read so far.
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return ClientCallbackProto.descriptor;
    }

    @Override
    protected final GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        // The accessor table backs reflective access such as setField and getField for both this
        // class and its Builder.
        return ClientCallbackProto.fieldAccessorTable.ensureFieldAccessorsInitialized(MethodReference.class, Builder.class);
    }

    /**
     * A parsed message holds Strings, so the first branch is usual; after getClassNameBytes has
     * run the field holds a ByteString and is decoded once here and written back.
     */
    public final String getClassName() {
        String s;
        Object ref = this.className;
        if (ref instanceof String) {
            s = (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            this.className = s = bs.toStringUtf8();
        }
        return s;
    }

    /**
     * Encodes the String to UTF-8 and replaces the field, so alternating calls with getClassName
     * re-encode and re-decode each time.
     */
    public final ByteString getClassNameBytes() {
        Object ref = this.className;
        if (ref instanceof String) {
            ByteString b;
            this.className = b = ByteString.copyFromUtf8((String) ref);
            return b;
        }
        return (ByteString) ref;
    }

    /**
     * Same decode-and-cache scheme as getClassName, on field 2.
     */
    public final String getMethodName() {
        String s;
        Object ref = this.methodName;
        if (ref instanceof String) {
            s = (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            this.methodName = s = bs.toStringUtf8();
        }
        return s;
    }

    /**
     * Same encode-and-cache scheme as getClassNameBytes, on field 2.
     */
    public final ByteString getMethodNameBytes() {
        Object ref = this.methodName;
        if (ref instanceof String) {
            ByteString b;
            this.methodName = b = ByteString.copyFromUtf8((String) ref);
            return b;
        }
        return (ByteString) ref;
    }

    /**
     * Same decode-and-cache scheme as getClassName, on field 3.
     */
    public final String getMethodDescriptor() {
        String s;
        Object ref = this.methodDescriptor;
        if (ref instanceof String) {
            s = (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            this.methodDescriptor = s = bs.toStringUtf8();
        }
        return s;
    }

    /**
     * Same encode-and-cache scheme as getClassNameBytes, on field 3.
     */
    public final ByteString getMethodDescriptorBytes() {
        Object ref = this.methodDescriptor;
        if (ref instanceof String) {
            ByteString b;
            this.methodDescriptor = b = ByteString.copyFromUtf8((String) ref);
            return b;
        }
        return (ByteString) ref;
    }

    /**
     * No field is required, so the first call stores 1 and every call returns true.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }
        this.memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
        // Empty strings are not written, so an empty field and an absent one give the same bytes;
        // the Bytes call also leaves the field as a ByteString for writeString.
        if (!this.getClassNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, this.className);
        }
        if (!this.getMethodNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, this.methodName);
        }
        if (!this.getMethodDescriptorBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 3, this.methodDescriptor);
        }
        // Unknown fields go after the known ones, so data this class does not understand survives
        // a parse and rewrite.
        this.unknownFields.writeTo(output);
    }

    @Override
    public final int getSerializedSize() {
        // memoizedSize is -1 until the first call; the cached total is reused afterwards.
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        // Each non-empty field costs one tag byte, a varint length and the UTF-8 bytes; className
        // "Foo" adds 1 + 1 + 3 = 5.
        if (!this.getClassNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, this.className);
        }
        if (!this.getMethodNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, this.methodName);
        }
        if (!this.getMethodDescriptorBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(3, this.methodDescriptor);
        }
        this.memoizedSize = size += this.unknownFields.getSerializedSize();
        return size;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result;
        // Identity short-circuits before any string decoding.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MethodReference)) {
            // Any other message type is handed to the superclass comparison.
            return super.equals(obj);
        }
        MethodReference other = (MethodReference) obj;
        // Compares decoded Strings, so one side holding a ByteString and the other a String still
        // matches when the text is equal.
        result = (result = (result = (result = this.getClassName().equals(other.getClassName())) && this.getMethodName().equals(other.getMethodName())) && this.getMethodDescriptor()
                .equals(other.getMethodDescriptor())) && this.unknownFields.equals(other.unknownFields);
        return result;
    }

    @Override
    public final int hashCode() {
        // 0 means not yet computed, so a hash that really comes out 0 is recomputed on every call.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        // Seeding with the descriptor hash keeps messages of different types with equal fields
        // apart.
        int hash = 779 + getDescriptor().hashCode();
        // For each field number k from 1 to 3, hash becomes 37*hash + k and then 53*hash + the
        // string hash; empty fields still take part, and the unknown fields are mixed in last with
        // factor 29.
        hash = 29 * (hash = 53 * (hash = 37 * (hash = 53 * (hash = 37 * (hash = 53 * (hash = 37 * hash + 1) + this.getClassName().hashCode()) + 2) + this.getMethodName().hashCode()) + 3) + this.getMethodDescriptor().hashCode()) + this.unknownFields.hashCode();
        this.memoizedHashCode = hash;
        return hash;
    }

    /**
     * Malformed or non-UTF-8 input surfaces as InvalidProtocolBufferException from the parser.
     */
    public static MethodReference parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MethodReference parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MethodReference parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MethodReference parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static MethodReference parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static MethodReference parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The InputStream and CodedInputStream overloads go through parseWithIOException, which
     * rethrows an underlying IOException as itself.
     */
    public static MethodReference parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MethodReference parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then parses exactly that many bytes, so several
     * messages can sit one after another in one stream.
     */
    public static MethodReference parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static MethodReference parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static MethodReference parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static MethodReference parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public final Builder newBuilderForType() {
        return MethodReference.newBuilder();
    }

    /**
     * toBuilder on the default instance skips merging, so this yields a builder with three empty
     * strings.
     */
    public static Builder newBuilder() {
        return defaultInstance.toBuilder();
    }

    /**
     * Only the prototype's non-empty fields and its unknown fields are copied, following
     * mergeFromReference.
     */
    public static Builder newBuilder(MethodReference prototype) {
        return defaultInstance.toBuilder().mergeFromReference(prototype);
    }

    @Override
    public final Builder toBuilder() {
        // Copying from the default instance would change nothing, so a bare Builder is returned
        // instead.
        return this == defaultInstance ? new Builder() : new Builder().mergeFromReference(this);
    }

    @Override
    protected final Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        // The parent is told about changes when this builder is nested inside another message's
        // builder.
        Builder builder = new Builder(parent);
        return builder;
    }

    public static MethodReference getDefaultInstance() {
        return defaultInstance;
    }

    public static Parser<MethodReference> parser() {
        return PARSER;
    }

    @Override
    public final Parser<MethodReference> getParserForType() {
        return PARSER;
    }

    @Override
    public final MethodReference getDefaultInstanceForType() {
        return defaultInstance;
    }

    static {
        // Built before PARSER so the default instance exists as soon as the class is loaded.
        defaultInstance = new MethodReference();
        PARSER = new AbstractParser() {

            @Override
            public final Object parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Each parse makes a new message through the stream constructor, which fills the
                // fields directly without a Builder.
                return new MethodReference(input, extensionRegistry);
            }
        };
    }

    /**
     * Mutable counterpart of the message; values stay here until build or buildPartial copies them
     * out.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder>
            implements AnalysisResponseOrBuilder {

        /**
         * Like the message fields, each holds a String or a ByteString; setters store Strings,
         * merges copy whichever form the source held.
         */
        private Object className;
        private Object methodName;
        private Object methodDescriptor;

        @Override
        protected final GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return ClientCallbackProto.fieldAccessorTable.ensureFieldAccessorsInitialized(MethodReference.class, Builder.class);
        }

        /**
         * Empty strings match the message defaults, so building an untouched builder gives a
         * message equal to the default instance.
         */
        private Builder() {
            this.className = "";
            this.methodName = "";
            this.methodDescriptor = "";
        }

        private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.className = "";
            this.methodName = "";
            this.methodDescriptor = "";
        }

        @Override
        public final Builder clear() {
            // super.clear also drops unknown fields, then the three strings go back to "".
            super.clear();
            this.className = "";
            this.methodName = "";
            this.methodDescriptor = "";
            return this;
        }

        @Override
        public final Descriptors.Descriptor getDescriptorForType() {
            return ClientCallbackProto.descriptor;
        }

        @Override
        public final MethodReference getDefaultInstanceForType() {
            return MethodReference.getDefaultInstance();
        }

        @Override
        public final MethodReference build() {
            // The fresh result starts with memoizedIsInitialized -1, so isInitialized returns true
            // here and the result is returned.
            MethodReference result = this.buildPartial();
            if (!result.isInitialized()) {
                throw Builder.newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public final MethodReference buildPartial() {
            // The builder's unknown fields reach the message through this constructor; the string
            // objects are shared, not copied.
            MethodReference result = new MethodReference(this);
            result.className = this.className;
            result.methodName = this.methodName;
            result.methodDescriptor = this.methodDescriptor;
            // Lets the superclass record that a message was built from this builder's current
            // state.
            this.onBuilt();
            return result;
        }

        /**
         * This override and the ones below only narrow the return type to Builder and delegate to
         * the superclass.
         */
        @Override
        public final Builder clone() {
            return super.clone();
        }

        @Override
        public final Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return super.setField(field, value);
        }

        @Override
        public final Builder clearField(Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public final Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public final Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public final Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public final Builder mergeFrom(Message other) {
            // The typed path copies fields directly; any other message type falls back to
            // reflective merging in the superclass.
            if (other instanceof MethodReference) {
                return this.mergeFromReference((MethodReference) other);
            }
            super.mergeFrom(other);
            return this;
        }

        public final Builder mergeFromReference(MethodReference other) {
            // Merging the default instance would change nothing, so unknown fields and change
            // notices are skipped too.
            if (other == MethodReference.getDefaultInstance()) {
                return this;
            }
            // Only non-empty values overwrite: with className "A" here and other having className
            // "" and methodName "m", className stays "A" and methodName becomes "m".
            if (!other.getClassName().isEmpty()) {
                this.className = other.className;
                this.onChanged();
            }
            if (!other.getMethodName().isEmpty()) {
                this.methodName = other.methodName;
                this.onChanged();
            }
            if (!other.getMethodDescriptor().isEmpty()) {
                this.methodDescriptor = other.methodDescriptor;
                this.onChanged();
            }
            // Unknown fields are merged, not replaced, so those already in the builder are kept.
            this.mergeUnknownFields(other.unknownFields);
            this.onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public final Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            MethodReference parsedMessage = null;
            try {
                // Parses a whole message first and merges it afterwards, so field values overwrite
                // by the same non-empty rule.
                parsedMessage = MethodReference.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The partial message from the failed parse is taken so the finally block can
                // still merge it before the exception leaves.
                parsedMessage = (MethodReference) e.getUnfinishedMessage();
                // unwrapIOException rethrows the underlying IOException when one caused the
                // failure, otherwise the protobuf exception itself.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    this.mergeFromReference(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Null is rejected; an empty string is allowed and acts like clearing, since writeTo skips
         * empty fields.
         */
        public final Builder setClassName(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.className = value;
            this.onChanged();
            return this;
        }

        /**
         * Same null rule as setClassName, for field 2.
         */
        public final Builder setMethodName(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.methodName = value;
            this.onChanged();
            return this;
        }

        /**
         * Same null rule as setClassName, for field 3.
         */
        public final Builder setMethodDescriptor(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.methodDescriptor = value;
            this.onChanged();
            return this;
        }

        /**
         * Replaces the whole unknown set, unlike mergeUnknownFields below, which combines it with
         * the current one.
         */
        @Override
        public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }
    }

}
