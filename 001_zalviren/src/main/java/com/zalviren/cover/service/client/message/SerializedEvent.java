/*
 * Holds one opaque byte payload, protobuf field 1, together with any unrecognized fields, and
 * converts it to and from the protobuf wire format. All parsing goes through the static PARSER,
 * which calls the stream-reading constructor; the Builder collects a value and buildPartial copies
 * it into a new message. writeTo and getSerializedSize emit field 1 only when the payload is
 * non-empty, followed by the unknown fields. equals and hashCode compare the payload and the
 * unknown fields, and the size and hash are cached after their first computation. The static block
 * at the end creates DEFAULT_INSTANCE and PARSER.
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
import com.google.protobuf.UnknownFieldSet;

import com.zalviren.cover.service.analyzer.errors.AnalysisResponseOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class SerializedEvent extends
        GeneratedMessageV3 implements AnalysisResponseOrBuilder {
    /**
     * Used by Builder.buildPartial; the base class takes the builder's unknown fields, and the
     * payload is assigned right after this call.
     */
    private SerializedEvent(final GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Starts the payload as the empty ByteString so an unset field reads as empty rather than
     * null; the default instance and the parsing constructor both begin here.
     */
    private SerializedEvent() {
        serializedEvent = ByteString.EMPTY;
    }

    @Override
    protected final Object newInstance(final GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new SerializedEvent();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads tags until end of input (tag 0) or until an end-group tag makes parseUnknownField
     * return false. A repeated field 1 simply replaces the earlier value, so the last occurrence
     * wins.
     */
    private SerializedEvent(final CodedInputStream input,
                            final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the no-arg constructor first so the payload is already empty if field 1 never
        // appears.
        this();
        // A registry is required even though this message has no extensions, because it is passed
        // on to parseUnknownField.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        final UnknownFieldSet.Builder unknownFieldSetBuilder = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                final int tag = input.readTag();
                switch (tag) {
                case 0:
                    done = true;
                    break;
                // Tag 10 is (1 << 3) | 2: field number 1 with wire type 2.
                case 10:
                    // field 1, length-delimited bytes
                    this.serializedEvent = input.readBytes();
                    break;
                default:
                    // Any other tag is kept in unknownFieldSetBuilder so that writeTo can emit it
                    // again unchanged.
                    if (!parseUnknownField(input, unknownFieldSetBuilder, extensionRegistry, tag)) {
                        done = true;
                    }
                    break;
                }
            }
        } catch (final InvalidProtocolBufferException e) {
            // Attaching the partly filled message lets Builder.mergeFrom recover whatever was read
            // before the error.
            throw e.setUnfinishedMessage(this);
        } catch (final IOException e) {
            // Plain I/O failures are wrapped so that callers only see
            // InvalidProtocolBufferException, still carrying the partial message.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure, so even a partial message has its unknown fields set
            // and is never left with a null set.
            this.unknownFields = unknownFieldSetBuilder.build();
            this.makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return ConfigurationProto.serializedEventDescriptor;
    }

    /**
     * Binds reflective field access to this class and its Builder through the table held in
     * ConfigurationProto.
     */
    @Override
    protected final FieldAccessorTable internalGetFieldAccessorTable() {
        return ConfigurationProto.serializedEventFieldAccessorTable.ensureFieldAccessorsInitialized(
                SerializedEvent.class, Builder.class);
    }

    private ByteString serializedEvent;

    public final ByteString getSerializedEvent() {
        return this.serializedEvent;
    }

    /**
     * Tri-state cache: -1 means not yet computed, 1 means initialized, 0 means not initialized.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        final byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // There are no required fields, so the check always ends up storing and returning true.
        this.memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public final void writeTo(final CodedOutputStream output) throws IOException {
        // An empty payload is the default value and is left out, so a message with only an empty
        // payload and no unknown fields serializes to zero bytes.
        if (!this.serializedEvent.isEmpty()) {
            output.writeBytes(1, this.serializedEvent);
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    public final int getSerializedSize() {
        // memoizedSize is -1 until the first call; the message is immutable, so the cached value
        // stays valid.
        final int memoizedSize = this.memoizedSize;
        if (memoizedSize != -1) {
            return memoizedSize;
        }

        int size = 0;
        // Tag byte plus varint length plus data; for a 5-byte payload that is 1 + 1 + 5 = 7 bytes.
        if (!this.serializedEvent.isEmpty()) {
            size += CodedOutputStream
                    .computeBytesSize(1, this.serializedEvent);
        }
        size += this.unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // For objects of another type the superclass comparison decides the result.
        if (!(obj instanceof SerializedEvent)) {
            return super.equals(obj);
        }
        final SerializedEvent other = (SerializedEvent) obj;

        if (!this.getSerializedEvent().equals(other.getSerializedEvent())) {
            return false;
        }
        // Two messages with the same payload are still unequal if they kept different unrecognized
        // fields.
        if (!this.unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Zero marks the hash as not yet computed, so a hash that happens to be 0 is recomputed on
        // every call.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        // Mixes in the descriptor, the field number 1, the payload and the unknown fields, each
        // step with its own multiplier.
        int hash = 779 + getDescriptor().hashCode();
        hash = (37 * hash) + 1;
        hash = (53 * hash) + this.getSerializedEvent().hashCode();
        hash = (29 * hash) + this.unknownFields.hashCode();
        this.memoizedHashCode = hash;
        return hash;
    }

    public static SerializedEvent parseFrom(final ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static SerializedEvent parseFrom(final ByteBuffer data,
                                            final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static SerializedEvent parseFrom(final ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static SerializedEvent parseFrom(final ByteString data,
                                            final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static SerializedEvent parseFrom(final byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static SerializedEvent parseFrom(final byte[] data,
                                            final ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The InputStream variants report read failures as IOException rather than
     * InvalidProtocolBufferException.
     */
    public static SerializedEvent parseFrom(final InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static SerializedEvent parseFrom(final InputStream input,
                                            final ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input,
                extensionRegistry);
    }

    /**
     * Reads a varint length prefix first, then exactly that many bytes, so several messages can be
     * read in turn from one stream.
     */
    public static SerializedEvent parseDelimitedFrom(final InputStream input) throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static SerializedEvent parseDelimitedFrom(final InputStream input,
                                                     final ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input,
                extensionRegistry);
    }

    public static SerializedEvent parseFrom(final CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static SerializedEvent parseFrom(final CodedInputStream input,
                                            final ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input,
                extensionRegistry);
    }

    @Override
    public final Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // The default instance is empty, so this yields a fresh Builder with an empty payload.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(final SerializedEvent prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFromEvent(prototype);
    }

    @Override
    public final Builder toBuilder() {
        // The default instance has nothing to copy, so a plain Builder is returned; any other
        // instance is merged into a new Builder.
        return this == DEFAULT_INSTANCE ? new Builder() : new Builder()
                .mergeFromEvent(this);
    }

    @Override
    protected final Builder newBuilderForType(
            final GeneratedMessageV3.BuilderParent parent) {
        final Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Holds a mutable payload, empty by default, and mutators return this so calls can be chained;
     * nothing is shared with a built message beyond the payload ByteString.
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            AnalysisResponseOrBuilder {
        @Override
        protected final FieldAccessorTable internalGetFieldAccessorTable() {
            return ConfigurationProto.serializedEventFieldAccessorTable.ensureFieldAccessorsInitialized(
                    SerializedEvent.class, Builder.class);
        }

        private Builder() {
            final boolean alwaysUseFieldBuilders = SerializedEvent.alwaysUseFieldBuilders;
        }

        private Builder(final GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            final boolean alwaysUseFieldBuilders = SerializedEvent.alwaysUseFieldBuilders;
        }

        @Override
        public final Builder clear() {
            super.clear();
            this.serializedEvent = ByteString.EMPTY;
            return this;
        }

        @Override
        public final Descriptors.Descriptor getDescriptorForType() {
            return ConfigurationProto.serializedEventDescriptor;
        }

        @Override
        public final SerializedEvent getDefaultInstanceForType() {
            return SerializedEvent.getDefaultInstance();
        }

        @Override
        public final SerializedEvent build() {
            // isInitialized always returns true here, so build never throws and behaves like
            // buildPartial.
            final SerializedEvent result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public final SerializedEvent buildPartial() {
            final SerializedEvent result = new SerializedEvent(this);
            // ByteString is immutable, so the message and the builder can share the same value.
            result.serializedEvent = this.serializedEvent;
            // Lets the base class know a message was built, so later changes by a parent builder
            // are reported again.
            this.onBuilt();
            return result;
        }

        @Override
        public final Builder clone() {
            return super.clone();
        }

        @Override
        public final Builder setField(final Descriptors.FieldDescriptor field,
                                      final Object value) {
            return super.setField(field, value);
        }

        @Override
        public final Builder clearField(final Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        @Override
        public final Builder clearOneof(final Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        @Override
        public final Builder setRepeatedField(final Descriptors.FieldDescriptor field,
                                              final int index, final Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public final Builder addRepeatedField(final Descriptors.FieldDescriptor field,
                                              final Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public final Builder mergeFrom(final Message other) {
            // A SerializedEvent is merged directly; any other Message goes through the base
            // class's descriptor-based merge.
            if (other instanceof SerializedEvent) {
                return mergeFromEvent((SerializedEvent) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public final Builder mergeFromEvent(final SerializedEvent other) {
            // Merging the default instance would change nothing, so it returns early without
            // calling onChanged.
            if (other == SerializedEvent.getDefaultInstance()) {
                return this;
            }
            // This is a reference check against the shared EMPTY constant, so an empty payload
            // stored as a different ByteString object still overwrites the builder's value.
            if (other.getSerializedEvent() != ByteString.EMPTY) {
                this.setSerializedEvent(other.getSerializedEvent());
            }
            // Unknown fields are merged into the builder's existing ones rather than replacing
            // them.
            this.mergeUnknownFields(other.unknownFields);
            this.onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        @Override
        public final Builder mergeFrom(final CodedInputStream input,
                                       final ExtensionRegistryLite extensionRegistry)
                throws IOException {
            SerializedEvent parsedEvent = null;
            try {
                parsedEvent = SerializedEvent.PARSER.parsePartialFrom(input,
                        extensionRegistry);
            } catch (final InvalidProtocolBufferException e) {
                // Whatever was parsed before the error is kept so that the finally block can still
                // merge it before the exception reaches the caller.
                parsedEvent = (SerializedEvent) e.getUnfinishedMessage();
                // If the parse error wraps an IOException, that underlying exception is thrown
                // instead.
                throw e.unwrapIOException();
            } finally {
                // parsedEvent is null only if the parser threw before producing even a partial
                // message; then nothing is merged.
                if (parsedEvent != null) {
                    this.mergeFromEvent(parsedEvent);
                }
            }
            return this;
        }

        /**
         * Starts empty, matching the message's default, so a builder that is never set builds the
         * default payload.
         */
        private ByteString serializedEvent = ByteString.EMPTY;

        public final Builder setSerializedEvent(final ByteString value) {
            // Null is rejected; to go back to the default, pass ByteString.EMPTY or call clear.
            if (value == null) {
                throw new NullPointerException();
            }

            this.serializedEvent = value;
            // Tells any parent builder that this builder changed, so a cached parent message is
            // rebuilt.
            this.onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }
    }

    public static SerializedEvent getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Both constants are assigned in the static block at the end of the class.
     */
    private static final SerializedEvent DEFAULT_INSTANCE;
    private static final com.google.protobuf.Parser<SerializedEvent> PARSER;

    public static com.google.protobuf.Parser<SerializedEvent> parser() {
        return PARSER;
    }

    @Override
    public final com.google.protobuf.Parser<SerializedEvent> getParserForType() {
        return PARSER;
    }

    @Override
    public final SerializedEvent getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    static {
        // The default instance is created before PARSER, and getDefaultInstance, newBuilder and
        // toBuilder all refer to it.
        DEFAULT_INSTANCE = new SerializedEvent();
        // Every parseFrom variant ends up in parsePartialFrom, which only delegates to the
        // stream-reading constructor.
        PARSER = new AbstractParser<SerializedEvent>() {
            @Override
            public final SerializedEvent parsePartialFrom(final CodedInputStream input,
                                                          final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new SerializedEvent(input, extensionRegistry);
            }
        };
    }
}
