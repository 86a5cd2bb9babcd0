/*
 * A protocol buffer message with no declared fields whose only content is the set of unknown
 * fields read from the wire, which it keeps for re-serialization, equality and hashing. Parsing
 * goes through the static PARSER, which calls the stream constructor to pass each tag it reads to
 * parseUnknownFieldProto3 and collect the results into an immutable UnknownFieldSet. The nested
 * Builder gathers unknown fields by merging from another instance or from a stream and then builds
 * a new message from them. Size, hash code and initialization status are computed once and then
 * reused, and the static initializer creates DEFAULT_INSTANCE before PARSER.
 */
package com.zalviren.cover.service.analyzer.errors;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class EmptyMessage extends GeneratedMessageV3 implements AnalysisResponseOrBuilder {
    /**
     * Cache for isInitialized: -1 means not yet computed, 1 means true, 0 means false.
     */
    private byte memoizedIsInitialized = -1;

    /**
     * Used by the builder's doBuildPartial, which passes itself in so the base class can take the
     * builder's state.
     */
    private EmptyMessage(final GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Creates DEFAULT_INSTANCE and runs as the first step of the parsing constructor.
     */
    private EmptyMessage() {
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads the stream to its end and turns each field it finds into an unknown field, since this
     * message declares none of its own.
     */
    private EmptyMessage(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) {
        this();
        try {
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    final int tag = input.readTag();
                    // readTag returns 0 at the end of the input, which is the normal way this loop
                    // ends.
                    if (tag == 0) {
                        done = true;
                    } else {
                        // When parseUnknownFieldProto3 returns false, the loop stops and the rest
                        // of the input is left unread.
                        if (!parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches this partly read message to the exception, so Builder.doMergeFrom can
                // recover the fields read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Wraps other IO errors so callers see the same exception type and can reach the
                // unfinished message in the same way.
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                // This runs before any exception leaves the constructor, so an unfinished message
                // handed to a caller already has its unknown fields built.
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        } catch (Throwable thrown) {
            // Lets the checked InvalidProtocolBufferException escape a constructor that declares
            // no throws clause.
            throw rethrowUnchecked(thrown);
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return AnalyzerConfigProto.emptyMessageDescriptor;
    }

    @Override
    protected final GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the shared accessor table to this class and its Builder before reflective field
        // access uses it.
        return AnalyzerConfigProto.emptyMessageFieldAccessorTable.ensureFieldAccessorsInitialized(EmptyMessage.class, Builder.class);
    }

    @Override
    public final boolean isInitialized() {
        final byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // With no required fields the check cannot fail, so the first call stores 1 and later
        // calls return at the cache check.
        this.memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public final void writeTo(final CodedOutputStream output) throws IOException {
        // Writes only the unknown fields, so the bytes this message was parsed from are written
        // out again as the same fields.
        this.unknownFields.writeTo(output);
    }

    @Override
    public final int getSerializedSize() {
        // A memoizedSize of -1 means not yet computed; for example, if the unknown fields need 7
        // bytes, the first call stores 7 and later calls return it directly.
        int size = this.memoizedSize;
        if (size != -1) return size;

        size = 0;
        size += this.unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Other types are left to the base class comparison; two EmptyMessage instances are equal
        // exactly when their unknown fields are equal.
        if (!(obj instanceof EmptyMessage)) {
            return super.equals(obj);
        }
        final EmptyMessage other = (EmptyMessage) obj;

        boolean result = true;
        result = (result && this.unknownFields.equals(other.unknownFields));
        return result;
    }

    @Override
    public final int hashCode() {
        // A memoizedHashCode of 0 means not yet computed.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        int hash = 41;
        // Starting from 41, the hash is 19 * 41 plus the descriptor's hash, then 29 times that sum
        // plus the unknown fields' hash.
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (29 * hash) + this.unknownFields.hashCode();
        this.memoizedHashCode = hash;
        return hash;
    }

    /**
     * All parseFrom overloads delegate to the shared PARSER, with or without an extension
     * registry.
     */
    public static EmptyMessage parseFrom(final ByteBuffer data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EmptyMessage parseFrom(final ByteBuffer data, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static EmptyMessage parseFrom(final ByteString data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EmptyMessage parseFrom(final ByteString data, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static EmptyMessage parseFrom(final byte[] data) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static EmptyMessage parseFrom(final byte[] data, final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static EmptyMessage parseFrom(final InputStream input) throws IOException {
        // The InputStream and CodedInputStream overloads go through the GeneratedMessageV3
        // helpers, which let an IOException from the stream surface as the declared IOException.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static EmptyMessage parseFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static EmptyMessage parseDelimitedFrom(final InputStream input) throws IOException {
        // Reads a varint length prefix first and then parses only that many bytes, so several
        // messages can follow one another in one stream.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static EmptyMessage parseDelimitedFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static EmptyMessage parseFrom(final CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static EmptyMessage parseFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public final Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Starting from DEFAULT_INSTANCE takes the shortcut in toBuilder and gives an empty
        // builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(final EmptyMessage prototype) {
        // Copies the prototype's unknown fields into a fresh builder through mergeFromProto.
        return DEFAULT_INSTANCE.toBuilder().mergeFromProto(prototype);
    }

    @Override
    public final Builder toBuilder() {
        // The default instance holds no unknown fields, so its builder skips the merge step.
        return this == DEFAULT_INSTANCE ? new Builder((byte) 0) : new Builder((byte) 0).mergeFromProto(this);
    }

    @Override
    protected final Builder newBuilderForType(final GeneratedMessageV3.BuilderParent parent) {
        // The parent link lets a containing builder be told of changes made through this one.
        Builder builder = new Builder(parent, (byte) 0);
        return builder;
    }

    public static EmptyMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<EmptyMessage> parser() {
        return PARSER;
    }

    @Override
    public final Parser<EmptyMessage> getParserForType() {
        return PARSER;
    }

    @Override
    public final EmptyMessage getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Both fields are assigned in the static initializer below; DEFAULT_INSTANCE comes first.
     */
    private static final EmptyMessage DEFAULT_INSTANCE;
    private static final Parser<EmptyMessage> PARSER;

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        DEFAULT_INSTANCE = new EmptyMessage();
        // Each call to parsePartialFrom creates a new message through the parsing constructor.
        PARSER = new AbstractParser<EmptyMessage>() {
            @Override
            public final EmptyMessage parsePartialFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) {
                return new EmptyMessage(input, extensionRegistry);
            }
        };
    }

    /**
     * The mutable counterpart of EmptyMessage: its public overrides forward to private do-methods,
     * which hand work to the GeneratedMessageV3 builder base class.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements AnalysisResponseOrBuilder {
        @Override
        protected final GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return AnalyzerConfigProto.emptyMessageFieldAccessorTable.ensureFieldAccessorsInitialized(EmptyMessage.class, Builder.class);
        }

        private Builder() {
            if (EmptyMessage.alwaysUseFieldBuilders) {
                // the message has no fields, so there are no field builders to create
            }
        }

        private Builder(final GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            if (EmptyMessage.alwaysUseFieldBuilders) {
                // the message has no fields, so there are no field builders to create
            }
        }

        @Override
        public final Descriptors.Descriptor getDescriptorForType() {
            return AnalyzerConfigProto.emptyMessageDescriptor;
        }

        private EmptyMessage doBuild() {
            EmptyMessage result = this.doBuildPartial();
            // EmptyMessage.isInitialized returns true for every instance, since the message has no
            // required fields to check.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        private EmptyMessage doBuildPartial() {
            // onBuilt is the base-class hook called once the message has been made from this
            // builder's state.
            EmptyMessage result = new EmptyMessage(this);
            this.onBuilt();
            return result;
        }

        /**
         * These private wrappers are the single route from the public overrides to the base-class
         * implementations.
         */
        private Builder doSetField(final Descriptors.FieldDescriptor field, final Object value) {
            return super.setField(field, value);
        }

        private Builder doClearField(final Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        private Builder doClearOneof(final Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        private Builder doSetRepeatedField(final Descriptors.FieldDescriptor field, final int index, final Object value) {
            return super.setRepeatedField(field, index, value);
        }

        private Builder doAddRepeatedField(final Descriptors.FieldDescriptor field, final Object value) {
            return super.addRepeatedField(field, value);
        }

        private Builder doMergeFrom(final Message other) {
            // A message of this same type is merged directly; any other message goes through the
            // base class's descriptor-based merge.
            if (other instanceof EmptyMessage) {
                return this.mergeFromProto((EmptyMessage) other);
            }
            super.mergeFrom(other);
            return this;
        }

        public final Builder mergeFromProto(final EmptyMessage other) {
            // The default instance has nothing to merge, so an identity check is enough to skip
            // the work and the change notification.
            if (other == EmptyMessage.getDefaultInstance()) {
                return this;
            }
            this.doMergeUnknownFields(other.unknownFields);
            // Notifies any parent builder that this builder's content changed.
            this.onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        private Builder doMergeFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) {
            try {
                EmptyMessage parsedMessage = null;
                try {
                    // Parses a complete message from the stream, then merges it into this builder
                    // rather than replacing the builder's contents.
                    parsedMessage = EmptyMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The unfinished message is recovered before rethrowing, so the finally block
                    // still merges the fields read before the error.
                    parsedMessage = (EmptyMessage) e.getUnfinishedMessage();
                    // Rethrows the underlying IOException if the parse error wrapped one,
                    // otherwise the parse error itself.
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFromProto(parsedMessage);
                    }
                }
            } catch (Throwable thrown) {
                throw rethrowUnchecked(thrown);
            }
            return this;
        }

        private Builder doSetUnknownFields(final UnknownFieldSet unknownFields) {
            // Replaces this builder's unknown fields instead of merging with them.
            return super.setUnknownFieldsProto3(unknownFields);
        }

        private Builder doMergeUnknownFields(final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
            // Adds these fields to the existing unknown fields; setUnknownFields below replaces
            // them instead.
            return this.doMergeUnknownFields(unknownFields);
        }

        @Override
        public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
            return this.doSetUnknownFields(unknownFields);
        }

        @Override
        public final Builder addRepeatedField(final Descriptors.FieldDescriptor field, final Object value) {
            return this.doAddRepeatedField(field, value);
        }

        @Override
        public final Builder setRepeatedField(final Descriptors.FieldDescriptor field, final int index, final Object value) {
            return this.doSetRepeatedField(field, index, value);
        }

        @Override
        public final Builder clearOneof(final Descriptors.OneofDescriptor oneof) {
            return this.doClearOneof(oneof);
        }

        @Override
        public final Builder clearField(final Descriptors.FieldDescriptor field) {
            return this.doClearField(field);
        }

        @Override
        public final Builder setField(final Descriptors.FieldDescriptor field, final Object value) {
            return this.doSetField(field, value);
        }

        /**
         * All clear variants share super.clear and return this builder.
         */
        @Override
        public final Builder clear() {
            super.clear();
            return this;
        }

        @Override
        public final Builder clone() {
            // Copies this builder's state through the base class and returns the copy as a
            // Builder.
            return super.clone();
        }

        @Override
        public final Builder mergeFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry) {
            return this.doMergeFrom(input, extensionRegistry);
        }

        @Override
        public final Builder mergeFrom(final Message other) {
            return this.doMergeFrom(other);
        }

        @Override
        public final EmptyMessage buildPartial() {
            return this.doBuildPartial();
        }

        @Override
        public final EmptyMessage build() {
            return this.doBuild();
        }

        @Override
        public final EmptyMessage getDefaultInstanceForType() {
            return EmptyMessage.getDefaultInstance();
        }

        /**
         * Called by toBuilder with 0; it forwards to the no-argument constructor.
         */
        Builder(final byte b) {
            this();
        }

        /**
         * Called by newBuilderForType(parent) with 0; it forwards to the constructor that links
         * the parent.
         */
        Builder(final GeneratedMessageV3.BuilderParent parent, final byte b) {
            this(parent);
        }

        // Rethrows any throwable, checked or not, without declaring it.
        private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
