/*
 * Holds a protobuf message with an optional nested ConfigurationProto as field 1 and four proto3
 * string fields, dummy, logLevel, tracePath and module, as fields 2 to 5, and converts it to and
 * from the wire format. Bytes come in through the static parseFrom and parseDelimitedFrom methods,
 * which go through PARSER into the stream-reading constructor; that constructor fills the fields
 * tag by tag and keeps unrecognised fields in unknownFields. The nested Builder collects values,
 * merges other instances and copies its fields into a new message. String fields are converted
 * lazily between String and ByteString by their getters, and the serialized size and hash code are
 * cached after the first computation.
 */
package com.zalviren.cover.service.analyzer.errors;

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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Message type that implements AnalysisResponseOrBuilder; instances come from PARSER, from
 * Builder.buildMessage or from the private no-argument constructor used for DEFAULT_INSTANCE.
 */
public final class AnalyzerConfig extends
        GeneratedMessageV3 implements
        AnalysisResponseOrBuilder {
    /**
     * Null means field 1 is absent; getConfigurationProto then returns the ConfigurationProto
     * default instance, while hasConfigurationProto returns false.
     */
    private ConfigurationProto configurationProto;
    /**
     * This field and the next three each hold a String or a ByteString; the getters swap one form
     * for the other and store it, and volatile makes that stored value visible to other threads.
     */
    private volatile Object dummy;
    private volatile Object logLevel;
    private volatile Object tracePath;
    private volatile Object module;
    /**
     * Cache for isInitialized: -1 means not yet checked, 1 means initialized, 0 means not
     * initialized.
     */
    private byte memoizedIsInitialized = (byte) -1;

    /**
     * Used only by Builder.buildMessage, which assigns every field right after this call.
     */
    private AnalyzerConfig(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Gives each string field the proto3 default of an empty string; the stream constructor starts
     * from here through this(), so any field missing from the input stays empty.
     */
    private AnalyzerConfig() {
        dummy = "";
        logLevel = "";
        tracePath = "";
        module = "";
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Reads tags until end of input or an end-group tag and stores each known field; a field that
     * occurs more than once keeps the last string value, while repeated nested messages are
     * merged.
     */
    private AnalyzerConfig(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        boolean done = false;
        // Unrecognised fields are collected here instead of dropped, so writeTo can emit them
        // again unchanged.
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            while (!done) {
                // A tag is the field number shifted left by three bits, plus the wire type;
                // readTag returns 0 at end of input.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // parseUnknownFieldProto3 returns false on an end-group tag, which also
                        // ends this message.
                        if (!parseUnknownFieldProto3(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with wire type 2 (length-delimited): 1 << 3 | 2 = 10.
                    case 10: {
                        ConfigurationProto.Builder subBuilder = null;
                        // When field 1 was already read, the earlier value is kept in subBuilder
                        // so that the new occurrence is merged into it rather than replacing it.
                        if (configurationProto != null) {
                            subBuilder = configurationProto.toBuilder();
                        }
                        configurationProto = input.readMessage(ConfigurationProto.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(configurationProto);
                            configurationProto = subBuilder.buildPartial();
                        }

                        break;
                    }
                    // Tag 18 is field 2, length-delimited (2 << 3 | 2); readStringRequireUtf8
                    // rejects bytes that are not valid UTF-8.
                    case 18: {
                        String s = input.readStringRequireUtf8();

                        dummy = s;
                        break;
                    }
                    // Tag 26 is field 3 (3 << 3 | 2 = 26).
                    case 26: {
                        String s = input.readStringRequireUtf8();

                        logLevel = s;
                        break;
                    }
                    // Tag 34 is field 4 (4 << 3 | 2 = 34).
                    case 34: {
                        String s = input.readStringRequireUtf8();

                        tracePath = s;
                        break;
                    }
                    // Tag 42 is field 5 (5 << 3 | 2 = 42).
                    case 42: {
                        String s = input.readStringRequireUtf8();

                        module = s;
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception, so Builder.mergeFrom can still
            // merge what was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O errors are wrapped so callers see one exception type, with the partial
            // message attached in the same way.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so an unfinished message handed out with an
            // exception still has its unknown fields set.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return AnalyzerConfigProto.descriptor;
    }

    @Override
    protected final FieldAccessorTable internalGetFieldAccessorTable() {
        return AnalyzerConfigProto.fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        AnalyzerConfig.class, Builder.class);
    }

    public final boolean hasConfigurationProto() {
        return configurationProto != null;
    }

    /**
     * Never returns null: falls back to the shared default instance when field 1 is absent.
     */
    public final ConfigurationProto getConfigurationProto() {
        return configurationProto == null
                ? ConfigurationProto.getDefaultInstance() : configurationProto;
    }

    public final AnalysisResponseOrBuilder getConfigurationProtoOrBuilder() {
        return getConfigurationProto();
    }

    /**
     * If the field holds a ByteString from parsing, it is decoded as UTF-8 once and the String
     * replaces it, so later calls return it directly.
     */
    public final String getDummy() {
        Object ref = dummy;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            dummy = s;
            return s;
        }
    }

    /**
     * The reverse of getDummy: encodes the String as UTF-8 once and stores the ByteString, which
     * writeTo and getSerializedSize then use to test for emptiness.
     */
    public final ByteString getDummyBytes() {
        Object ref = dummy;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            dummy = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Same lazy String caching as getDummy, for field 3.
     */
    public final String getLogLevel() {
        Object ref = logLevel;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            logLevel = s;
            return s;
        }
    }

    /**
     * Same lazy ByteString caching as getDummyBytes, for field 3.
     */
    public final ByteString getLogLevelBytes() {
        Object ref = logLevel;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            logLevel = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Same lazy String caching as getDummy, for field 4.
     */
    public final String getTracePath() {
        Object ref = tracePath;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            tracePath = s;
            return s;
        }
    }

    /**
     * Same lazy ByteString caching as getDummyBytes, for field 4.
     */
    public final ByteString getTracePathBytes() {
        Object ref = tracePath;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            tracePath = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Same lazy String caching as getDummy, for field 5.
     */
    public final String getModule() {
        Object ref = module;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            module = s;
            return s;
        }
    }

    /**
     * Same lazy ByteString caching as getDummyBytes, for field 5.
     */
    public final ByteString getModuleBytes() {
        Object ref = module;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            module = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * No field here has a required check, so the first call stores 1 and every call returns true;
     * the branch for 0 is reached only if the cache already holds 0.
     */
    @Override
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

    /**
     * Writes fields in ascending number order, then the unknown fields; a string field equal to
     * the empty string is left out, so an all-default message with no unknown fields writes zero
     * bytes.
     */
    @Override
    public final void writeTo(CodedOutputStream output)
            throws IOException {
        if (configurationProto != null) {
            output.writeMessage(1, getConfigurationProto());
        }
        // getDummyBytes is called first so that dummy holds a ByteString before writeString reads
        // it.
        if (!getDummyBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 2, dummy);
        }
        if (!getLogLevelBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 3, logLevel);
        }
        if (!getTracePathBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 4, tracePath);
        }
        if (!getModuleBytes().isEmpty()) {
            com.google.protobuf.GeneratedMessageV3.writeString(output, 5, module);
        }
        unknownFields.writeTo(output);
    }

    /**
     * Must count exactly the fields that writeTo writes, under the same emptiness tests, or
     * length-prefixed output would not match what is written.
     */
    @Override
    public final int getSerializedSize() {
        // memoizedSize is -1 until the first call; after that the stored total is returned without
        // walking the fields.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (configurationProto != null) {
            size += CodedOutputStream
                    .computeMessageSize(1, getConfigurationProto());
        }
        if (!getDummyBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(2, dummy);
        }
        if (!getLogLevelBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(3, logLevel);
        }
        if (!getTracePathBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(4, tracePath);
        }
        if (!getModuleBytes().isEmpty()) {
            size += com.google.protobuf.GeneratedMessageV3.computeStringSize(5, module);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Compares field by field, including unknown fields; strings are compared through their String
     * getters, so a String in one instance and an equal ByteString in the other still match.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Objects of another type are handed to the inherited equals.
        if (!(obj instanceof AnalyzerConfig)) {
            return super.equals(obj);
        }
        AnalyzerConfig other = (AnalyzerConfig) obj;

        boolean result = true;
        // Presence of field 1 must match first; the values are compared only when both sides have
        // it.
        result = result && (hasConfigurationProto() == other.hasConfigurationProto());
        if (hasConfigurationProto()) {
            result = result && getConfigurationProto()
                    .equals(other.getConfigurationProto());
        }
        result = result && getDummy()
                .equals(other.getDummy());
        result = result && getLogLevel()
                .equals(other.getLogLevel());
        result = result && getTracePath()
                .equals(other.getTracePath());
        result = result && getModule()
                .equals(other.getModule());
        result = result && unknownFields.equals(other.unknownFields);
        return result;
    }

    /**
     * The result is stored in memoizedHashCode, where 0 means not yet computed; field 1 adds to
     * the hash only when present, matching equals.
     */
    @Override
    public final int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Starts from 41 and mixes in the descriptor hash, then for each field its number times 37
        // and its value times 53, and finally unknown fields times 29; int overflow simply wraps.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasConfigurationProto()) {
            hash = (37 * hash) + 1;
            hash = (53 * hash) + getConfigurationProto().hashCode();
        }
        hash = (37 * hash) + 2;
        hash = (53 * hash) + getDummy().hashCode();
        hash = (37 * hash) + 3;
        hash = (53 * hash) + getLogLevel().hashCode();
        hash = (37 * hash) + 4;
        hash = (53 * hash) + getTracePath().hashCode();
        hash = (37 * hash) + 5;
        hash = (53 * hash) + getModule().hashCode();
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * All parseFrom overloads hand the input to PARSER; the array and buffer forms throw
     * InvalidProtocolBufferException, the stream forms may also throw IOException.
     */
    public static AnalyzerConfig parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static AnalyzerConfig parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static AnalyzerConfig parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static AnalyzerConfig parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static AnalyzerConfig parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static AnalyzerConfig parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static AnalyzerConfig parseFrom(InputStream input)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static AnalyzerConfig parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length first and then exactly that many bytes, so several messages can follow
     * one another on one stream.
     */
    public static AnalyzerConfig parseDelimitedFrom(InputStream input)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static AnalyzerConfig parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static AnalyzerConfig parseFrom(
            CodedInputStream input)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static AnalyzerConfig parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return com.google.protobuf.GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public final Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Starts from the default instance, whose toBuilder returns a fresh empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(AnalyzerConfig prototype) {
        // Copies the prototype's non-empty fields into a fresh Builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFromConfig(prototype);
    }

    /**
     * The default instance has nothing to copy, so a fresh Builder is returned without calling
     * mergeFromConfig.
     */
    @Override
    public final Builder toBuilder() {
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFromConfig(this);
    }

    @Override
    protected final Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    public static AnalyzerConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Every static parse method ends in parsePartialFrom here, which runs the stream-reading
     * constructor.
     */
    private static final Parser<AnalyzerConfig> PARSER =
            new AbstractParser<AnalyzerConfig>() {
                @Override
                public AnalyzerConfig parsePartialFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new AnalyzerConfig(input, extensionRegistry);
                }
            };

    public static Parser<AnalyzerConfig> parser() {
        return PARSER;
    }

    @Override
    public final Parser<AnalyzerConfig> getParserForType() {
        return PARSER;
    }

    @Override
    public final AnalyzerConfig getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }


    /**
     * Mutable counterpart of the message; holds its own copies of the five fields and produces
     * messages through build or buildPartial.
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
            AnalysisResponseOrBuilder {
        /**
         * Defaults match the message's no-argument constructor: no nested message and empty
         * strings.
         */
        private ConfigurationProto configurationProto = null;
        private Object dummy = "";
        private Object logLevel = "";
        private Object tracePath = "";
        private Object module = "";

        @Override
        protected final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return AnalyzerConfigProto.fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AnalyzerConfig.class, Builder.class);
        }

        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (alwaysUseFieldBuilders) {
            }
        }

        /**
         * Resets every field to its default as well as the inherited state that super.clear()
         * resets.
         */
        private Builder resetBuilder() {
            super.clear();
            configurationProto = null;
            dummy = "";

            logLevel = "";

            tracePath = "";

            module = "";

            return this;
        }

        @Override
        public final Descriptors.Descriptor getDescriptorForType() {
            return AnalyzerConfigProto.descriptor;
        }

        /**
         * Builds and then checks isInitialized, throwing if it is false; since that check returns
         * true here, build gives the same result as buildPartial.
         */
        @Override
        public final AnalyzerConfig build() {
            AnalyzerConfig result = buildMessage();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        private AnalyzerConfig buildMessage() {
            // Field values are assigned to the new message as they are, so the message and this
            // Builder share the same String, ByteString and nested message objects.
            AnalyzerConfig result = new AnalyzerConfig(this);
            result.configurationProto = configurationProto;
            result.dummy = dummy;
            result.logLevel = logLevel;
            result.tracePath = tracePath;
            result.module = module;
            onBuilt();
            return result;
        }

        private Builder setFieldValue(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }

        private Builder clearFieldValue(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        private Builder clearOneofValue(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        private Builder setRepeatedFieldValue(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        private Builder addRepeatedFieldValue(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }

        /**
         * Instances of AnalyzerConfig take the typed path; any other Message goes through the
         * inherited descriptor-based merge.
         */
        private Builder mergeFromMessage(Message other) {
            if (other instanceof AnalyzerConfig) {
                return mergeFromConfig((AnalyzerConfig) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Merges the other message into this Builder: field 1 is merged, each string is copied
         * only when not empty, and unknown fields are merged. For example, merging a message whose
         * logLevel is "" leaves this Builder's logLevel unchanged.
         */
        public final Builder mergeFromConfig(AnalyzerConfig other) {
            // Merging the shared default instance changes nothing, so it returns at once without
            // calling onChanged.
            if (other == AnalyzerConfig.getDefaultInstance()) {
                return this;
            }
            if (other.hasConfigurationProto()) {
                mergeConfigurationProto(other.getConfigurationProto());
            }
            if (!other.getDummy().isEmpty()) {
                // The raw field is copied, whether it holds a String or a ByteString, so no
                // conversion happens here.
                dummy = other.dummy;
                onChanged();
            }
            if (!other.getLogLevel().isEmpty()) {
                logLevel = other.logLevel;
                onChanged();
            }
            if (!other.getTracePath().isEmpty()) {
                tracePath = other.tracePath;
                onChanged();
            }
            if (!other.getModule().isEmpty()) {
                module = other.module;
                onChanged();
            }
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Parses from the stream and merges the result; on a parse error the partly read message
         * is still merged in the finally block before the unwrapped exception is thrown.
         */
        @Override
        public final Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            AnalyzerConfig parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // getUnfinishedMessage returns the object the stream constructor attached; it may
                // be null if the exception carried none.
                parsedMessage = (AnalyzerConfig) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFromConfig(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Replaces field 1 outright, unlike mergeConfigurationProto; null is rejected with a
         * NullPointerException.
         */
        public final Builder setConfigurationProto(ConfigurationProto value) {
            if (value == null) {
                throw new NullPointerException();
            }
            configurationProto = value;

            onChanged();
            return this;
        }

        /**
         * If field 1 is already set, the new value is merged into a copy of it with buildPartial;
         * otherwise it is stored as given.
         */
        private Builder mergeConfigurationProto(ConfigurationProto value) {
            if (configurationProto != null) {
                configurationProto =
                        ConfigurationProto.newBuilder(configurationProto).mergeFrom(value).buildPartial();
            } else {
                configurationProto = value;
            }

            onChanged();
            return this;
        }

        /**
         * Null is rejected with a NullPointerException; an empty string is accepted and makes
         * writeTo leave the field out.
         */
        public final Builder setDummy(String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            dummy = value;
            onChanged();
            return this;
        }

        public final Builder setLogLevel(String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            logLevel = value;
            onChanged();
            return this;
        }

        public final Builder setModule(String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            module = value;
            onChanged();
            return this;
        }

        /**
         * Uses the proto3 variant of setting unknown fields from the base Builder.
         */
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.setUnknownFieldsProto3(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

        @Override
        public final Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return setFieldValue(field, value);
        }

        @Override
        public final Builder clearField(
                Descriptors.FieldDescriptor field) {
            return clearFieldValue(field);
        }

        @Override
        public final Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return clearOneofValue(oneof);
        }

        @Override
        public final Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return setRepeatedFieldValue(field, index, value);
        }

        @Override
        public final Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return addRepeatedFieldValue(field, value);
        }

        @Override
        public final Builder mergeFrom(Message other) {
            return mergeFromMessage(other);
        }

        @Override
        public final Builder clear() {
            return resetBuilder();
        }

        @Override
        public final Builder clone() {
            return super.clone();
        }

        @Override
        public final AnalyzerConfig buildPartial() {
            return buildMessage();
        }

        @Override
        public final AnalyzerConfig getDefaultInstanceForType() {
            return AnalyzerConfig.getDefaultInstance();
        }
    }

    /**
     * Shared instance with no nested message and all strings empty; newBuilder, toBuilder and the
     * getDefaultInstance methods compare against or return it.
     */
    private static final AnalyzerConfig DEFAULT_INSTANCE =
            new AnalyzerConfig();
}
