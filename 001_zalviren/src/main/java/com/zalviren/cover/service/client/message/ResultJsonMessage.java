/*
 * A protobuf message with a single string field (number 1) that holds JSON result text, together
 * with its Builder, a shared empty default instance and a parser. Bytes come in through the static
 * parseFrom methods, which go to PARSER and then to the private stream constructor; that
 * constructor stores field 1 and keeps every other field as an unknown field. The field is stored
 * as a String or a ByteString and converted on demand, and the converted value is cached back.
 * Output writes field 1 only when it is non-empty and then appends the unknown fields; the
 * serialized size and the hash are computed once and memoized.
 */
package com.zalviren.cover.service.client.message;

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

import com.zalviren.cover.service.analyzer.errors.AnalysisResponseOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf message holding a single JSON result string.
 */
public final class ResultJsonMessage extends
        GeneratedMessageV3 implements
        AnalysisResponseOrBuilder {
    // Use ResultJsonMessage.newBuilder() to construct.
    private ResultJsonMessage(GeneratedMessageV3.Builder<?> builder) {
        // resultJson_ is not set here; buildPartial assigns it right after this constructor
        // returns.
        super(builder);
    }

    /**
     * Used for the default instance and as the starting state of a stream parse, so an absent
     * field 1 reads back as the empty string.
     */
    private ResultJsonMessage() {
        resultJson_ = "";
    }

    /**
     * The base class calls this to get a fresh empty message of this type.
     */
    @Override
    protected final Object newInstance(
            UnusedPrivateParameter unused) {
        return new ResultJsonMessage();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // For parsed messages this is set in the stream constructor's finally block; for built
        // messages it comes from the builder through super(builder).
        return this.unknownFields;
    }

    /**
     * Reads tags until tag 0 (end of input) or until parseUnknownField returns false. Tag 10 is (1
     * << 3) | 2, which is field 1 with wire type 2. If field 1 appears twice, the last value wins,
     * and invalid UTF-8 there raises InvalidProtocolBufferException.
     */
    private ResultJsonMessage(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected before any input is read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                // Java matches a switch by value, not by order, so tag 10 still reaches its case
                // even though default is written first.
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // field 1, length-delimited
                    case 10: {
                        String s = input.readStringRequireUtf8();

                        resultJson_ = s;
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaching the partly filled message lets Builder.mergeFrom keep the fields read
            // before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped so this constructor only throws
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so an unfinished message still carries the
            // unknown fields read so far.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return ConfigurationProto.resultJsonMessageDescriptor;
    }

    @Override
    protected final FieldAccessorTable
    internalGetFieldAccessorTable() {
        // The accessor table backs reflective access, such as the Builder's setField and
        // clearField.
        return ConfigurationProto.resultJsonMessageFieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ResultJsonMessage.class, Builder.class);
    }

    /**
     * Holds either a String or a ByteString, and each getter replaces it with the form it returns.
     * Because both forms carry the same text, two threads that race on the swap only repeat a
     * conversion.
     */
    private volatile Object resultJson_;

    /**
     * A ByteString appears here after getResultJsonBytes has run or after a merge copied one in;
     * it is decoded as UTF-8 once and the String is cached.
     */
    public final String getResultJson() {
        Object ref = resultJson_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            resultJson_ = s;
            return s;
        }
    }

    /**
     * writeTo and getSerializedSize call this method, so after the first serialization the field
     * holds bytes and is not encoded again.
     */
    public final ByteString
    getResultJsonBytes() {
        Object ref = resultJson_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            resultJson_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * -1 means not yet computed and 1 means true; with no required fields the check always settles
     * on 1.
     */
    private byte memoizedIsInitialized = -1;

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
     * An empty string is the proto3 default and is not written at all. Unknown fields are written
     * after field 1, so a parse followed by a write keeps them.
     */
    @Override
    public final void writeTo(CodedOutputStream output)
            throws IOException {
        if (!getResultJsonBytes().isEmpty()) {
            writeString(output, 1, resultJson_);
        }
        unknownFields.writeTo(output);
    }

    /**
     * -1 marks a size not yet computed. For example, "{}" costs 1 tag byte plus 1 length byte plus
     * 2 data bytes, which is 4, before the unknown fields are added.
     */
    @Override
    public final int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (!getResultJsonBytes().isEmpty()) {
            size += computeStringSize(1, resultJson_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Any object that is not a ResultJsonMessage goes to the base class's reflective comparison.
     * The fields are compared as decoded strings, so a String form and a ByteString form of the
     * same text are equal.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ResultJsonMessage)) {
            return super.equals(obj);
        }
        ResultJsonMessage other = (ResultJsonMessage) obj;

        boolean result = true;
        result = result && getResultJson()
                .equals(other.getResultJson());
        result = result && unknownFields.equals(other.unknownFields);
        return result;
    }

    @Override
    public final int hashCode() {
        // 0 means not yet computed; a hash that really works out to 0 is recomputed on each call,
        // with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        // The field number is mixed in even when the field is empty.
        hash = (37 * hash) + 1;
        hash = (53 * hash) + getResultJson().hashCode();
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each byte-source overload hands the work to PARSER, so every parse ends in the private
     * stream constructor.
     */
    public static ResultJsonMessage parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ResultJsonMessage parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ResultJsonMessage parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ResultJsonMessage parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ResultJsonMessage parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ResultJsonMessage parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * parseWithIOException passes on the underlying IOException instead of wrapping it, which is
     * why these overloads declare IOException.
     */
    public static ResultJsonMessage parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ResultJsonMessage parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then parses only that many bytes.
     */
    public static ResultJsonMessage parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static ResultJsonMessage parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ResultJsonMessage parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ResultJsonMessage parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public final Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // The default instance's toBuilder returns a plain new Builder whose field holds "".
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(ResultJsonMessage prototype) {
        // Copies the prototype's non-empty field and its unknown fields into a fresh builder.
        return DEFAULT_INSTANCE.toBuilder().mergeResultJsonMessage(prototype);
    }

    @Override
    public final Builder toBuilder() {
        // The default instance is empty, so merging it would copy nothing.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeResultJsonMessage(this);
    }

    @Override
    protected final Builder newBuilderForType(
            BuilderParent parent) {
        // A builder with a parent reports its changes to that parent through onChanged.
        Builder builder = new Builder(parent);
        return builder;
    }

    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            AnalysisResponseOrBuilder {
        @Override
        protected final FieldAccessorTable internalGetFieldAccessorTable() {
            return ConfigurationProto.resultJsonMessageFieldAccessorTable
                    .ensureFieldAccessorsInitialized(ResultJsonMessage.class,
                            Builder.class);
        }

        // Construct using ResultJsonMessage.newBuilder()
        private Builder() {
            boolean alwaysUseFieldBuilders = ResultJsonMessage.alwaysUseFieldBuilders;
        }

        private Builder(BuilderParent parent) {
            super(parent);
            boolean alwaysUseFieldBuilders = ResultJsonMessage.alwaysUseFieldBuilders;
        }

        @Override
        public final Builder clear() {
            // super.clear() resets the unknown fields; the line below resets the field to its
            // proto3 default.
            super.clear();
            resultJson_ = "";

            return this;
        }

        @Override
        public final Descriptors.Descriptor
        getDescriptorForType() {
            return ConfigurationProto.resultJsonMessageDescriptor;
        }

        @Override
        public final ResultJsonMessage getDefaultInstanceForType() {
            return ResultJsonMessage.getDefaultInstance();
        }

        @Override
        public final ResultJsonMessage build() {
            // Because isInitialized always holds for this type, build never throws and returns the
            // same result as buildPartial.
            ResultJsonMessage result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public final ResultJsonMessage buildPartial() {
            ResultJsonMessage result =
                    new ResultJsonMessage(this);
            // Shares the String or ByteString reference; both types are immutable, so later
            // builder changes cannot alter the built message.
            result.resultJson_ = resultJson_;
            onBuilt();
            return result;
        }

        @Override
        public final Builder clone() {
            return super.clone();
        }

        /**
         * These reflective mutators delegate to the base class and only narrow the return type to
         * Builder so that calls can be chained.
         */
        @Override
        public final Builder setField(Descriptors.FieldDescriptor field,
                                        Object value) {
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
        public final Builder setRepeatedField(Descriptors.FieldDescriptor field,
                                                int index,
                                                Object value) {
            return super.setRepeatedField(field, index, value);
        }

        @Override
        public final Builder addRepeatedField(Descriptors.FieldDescriptor field,
                                                Object value) {
            return super.addRepeatedField(field, value);
        }

        @Override
        public final Builder mergeFrom(Message other) {
            // A message of the same type takes the direct merge; any other Message is merged field
            // by field through its descriptor.
            if (other instanceof ResultJsonMessage) {
                return mergeResultJsonMessage((ResultJsonMessage) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Follows proto3 merge rules: an empty string in other never overwrites. For example, this
         * "a" merged with other "" stays "a", while other "b" gives "b". Unknown fields are always
         * merged.
         */
        public final Builder mergeResultJsonMessage(ResultJsonMessage other) {
            // Compared by identity; the default instance has nothing to merge.
            if (other == ResultJsonMessage.getDefaultInstance()) {
                return this;
            }
            if (!other.getResultJson().isEmpty()) {
                resultJson_ = other.resultJson_;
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

        @Override
        public final Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            ResultJsonMessage parsedMessage = null;
            try {
                // parsePartialFrom does not check initialization, which is harmless here.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The finally block below merges whatever was read before the error, and only then
                // is the original exception rethrown.
                parsedMessage = (ResultJsonMessage) e.getUnfinishedMessage();
                // unwrapIOException returns the wrapped IOException when there is one, and
                // otherwise this exception.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeResultJsonMessage(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Can hold a ByteString after mergeResultJsonMessage copies other.resultJson_ in directly.
         */
        private Object resultJson_ = "";

        public final Builder setResultJson(
                String value) {
            // Null is rejected so that getResultJson and the merge's isEmpty check never see null.
            if (value == null) {
                throw new NullPointerException();
            }

            resultJson_ = value;
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

    }

    /**
     * The shared empty instance, compared by identity in toBuilder and mergeResultJsonMessage.
     */
    private static final ResultJsonMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new ResultJsonMessage();
    }

    public static ResultJsonMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Stateless and shared; each call builds a new message through the stream constructor.
     */
    private static final Parser<ResultJsonMessage>
            PARSER = new AbstractParser<ResultJsonMessage>() {
        @Override
        public ResultJsonMessage parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new ResultJsonMessage(input, extensionRegistry);
        }
    };

    /**
     * Exposes the same parser that all the parseFrom methods use.
     */
    public static Parser<ResultJsonMessage> parser() {
        return PARSER;
    }

    @Override
    public final Parser<ResultJsonMessage> getParserForType() {
        return PARSER;
    }

    @Override
    public final ResultJsonMessage getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
