/*
 * Defines an immutable protocol-buffers message carrying one text field, errorJson (field number
 * 1), plus its builder. It also defines the parser, wire encoding, size, equality and hashing by
 * hand for that field and any unknown fields. Parsing goes through the shared parser into a
 * private stream constructor; building goes through ErrorReportBuilder, which copies its field
 * into a new message. The field is held as either a String or a ByteString and swapped in place to
 * whichever form was last requested, so repeated reads or writes convert only once. Serialized
 * size and hash code are computed once and cached on the instance.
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

public final class ErrorReport extends GeneratedMessageV3 implements AnalysisResponseOrBuilder {
    // Holds either a String or a ByteString; converted lazily on access.
    private volatile Object errorJson;
    /**
     * Tri-state cache for isInitialized: -1 means not yet checked, 1 means initialized.
     */
    private byte initialized = -1;
    /**
     * Shared empty message; toBuilder and mergeFromErrorReport compare against it by identity to
     * skip needless work.
     */
    private static final ErrorReport defaultInstance = new ErrorReport();
    /**
     * Single parser used by every static parseFrom overload and by the builder's stream merge.
     */
    private static final Parser<ErrorReport> parserInstance = new AbstractParser<ErrorReport>() {
        @Override
        public final ErrorReport parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Parsing is done entirely by the private stream constructor; "partial" means no
            // initialization check is applied here.
            return new ErrorReport(input, extensionRegistry);
        }
    };

    /**
     * Used only by the builder, which assigns errorJson right after this call.
     */
    private ErrorReport(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    private ErrorReport() {
        // Empty string is the proto3 default, so an unset field reads as "" rather than null.
        this.errorJson = "";
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    private ErrorReport(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Runs the no-arg constructor first so errorJson starts as "" when the input has no field
        // 1.
        this();
        UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

        try {
            boolean done = false;

            while(!done) {
                // readTag returns 0 at end of input, which ends the loop below.
                int tag = input.readTag();
                switch(tag) {
                case 0:
                    done = true;
                    break;
                // field 1 (error_json), length-delimited
                case 10:
                    // A tag of 10 is field 1 shifted left three bits (8) plus wire type 2 for
                    // length-delimited data. Bytes that are not valid UTF-8 raise
                    // InvalidProtocolBufferException here. A later occurrence of field 1
                    // overwrites an earlier one.
                    this.errorJson = input.readStringRequireUtf8();
                    break;
                default:
                    // Any other tag is kept in the unknown-field set so it survives
                    // re-serialization. A false return, as for an end-group tag, stops parsing.
                    if (!this.parseUnknownFieldProto3(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so callers such as mergeFromStream can recover
            // what was read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even the unfinished message attached to an
            // exception has its unknown fields set.
            this.unknownFields = unknownFieldsBuilder.build();
            this.makeExtensionsImmutable();
        }

    }

    public static final Descriptors.Descriptor getDescriptor() {
        return AnalysisResultProto.errorReportDescriptor;
    }

    @Override
    protected final GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        // Shares the accessor table with the builder; reflective field access depends on both
        // classes being registered.
        return AnalysisResultProto.errorReportFieldAccessorTable.ensureFieldAccessorsInitialized(ErrorReport.class, ErrorReport.ErrorReportBuilder.class);
    }

    /**
     * When the field holds bytes from parsing, decodes them once and stores the String so later
     * calls skip decoding.
     */
    public final String getErrorJson() {
        Object value;
        if ((value = this.errorJson) instanceof String) {
            return (String)value;
        } else {
            ByteString bytes;
            String text = (bytes = (ByteString)value).toStringUtf8();
            this.errorJson = text;
            return text;
        }
    }

    /**
     * Mirror of getErrorJson: encodes a String once and caches the ByteString, which writeTo and
     * getSerializedSize then reuse.
     */
    public final ByteString getErrorJsonBytes() {
        Object value;
        if ((value = this.errorJson) instanceof String) {
            ByteString bytes = ByteString.copyFromUtf8((String)value);
            this.errorJson = bytes;
            return bytes;
        } else {
            return (ByteString)value;
        }
    }

    @Override
    public final boolean isInitialized() {
        byte state;
        // Returns the cached answer; on first call the message has no required fields to check, so
        // 1 is stored and true returned.
        if ((state = this.initialized) == 1) {
            return true;
        } else if (state == 0) {
            return false;
        } else {
            this.initialized = 1;
            return true;
        }
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
        // An empty string is not written, matching proto3 default handling. The emptiness check
        // also leaves errorJson in ByteString form for writeString.
        if (!this.getErrorJsonBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, this.errorJson);
        }

        this.unknownFields.writeTo(output);
    }

    @Override
    public final int getSerializedSize() {
        int size;
        // memoizedSize is -1 until the first call; the message is immutable, so the cached value
        // stays valid.
        if ((size = this.memoizedSize) != -1) {
            return size;
        } else {
            size = 0;
            if (!this.getErrorJsonBytes().isEmpty()) {
                // For errorJson "{}", this is 1 tag byte + 1 length byte + 2 data bytes = 4,
                // before unknown fields are added.
                size = 0 + GeneratedMessageV3.computeStringSize(1, this.errorJson);
            }

            size += this.unknownFields.getSerializedSize();
            this.memoizedSize = size;
            return size;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ErrorReport)) {
            // A non-ErrorReport object is left to the superclass comparison.
            return super.equals(obj);
        } else {
            ErrorReport other = (ErrorReport)obj;
            boolean result;
            // Compares decoded strings, so a message holding bytes equals one holding the same
            // text as a String.
            return result = this.getErrorJson().equals(other.getErrorJson()) && this.unknownFields.equals(other.unknownFields);
        }
    }

    @Override
    public final int hashCode() {
        // Zero marks "not computed"; a hash that really comes out as 0 is simply recomputed on
        // each call.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        } else {
            int hash = 779 + getDescriptor().hashCode();
            // Mixes in the field number 1 before the field's string hash. Two messages that are
            // equal per equals therefore also hash equally.
            hash = (53 * (37 * hash + 1) + this.getErrorJson().hashCode()) * 29 + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }
    }

    /**
     * Every parseFrom overload delegates to the shared parser; byte-based forms throw
     * InvalidProtocolBufferException on malformed input.
     */
    public static ErrorReport parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return parserInstance.parseFrom(data);
    }

    public static ErrorReport parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parserInstance.parseFrom(data, extensionRegistry);
    }

    public static ErrorReport parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return parserInstance.parseFrom(data);
    }

    public static ErrorReport parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parserInstance.parseFrom(data, extensionRegistry);
    }

    public static ErrorReport parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return parserInstance.parseFrom(data);
    }

    public static ErrorReport parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return parserInstance.parseFrom(data, extensionRegistry);
    }

    /**
     * Stream forms wrap the parser so plain I/O failures surface as IOException rather than a
     * protocol-buffer exception.
     */
    public static ErrorReport parseFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(parserInstance, input);
    }

    public static ErrorReport parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(parserInstance, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first, then exactly that many bytes as one message.
     */
    public static ErrorReport parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(parserInstance, input);
    }

    public static ErrorReport parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(parserInstance, input, extensionRegistry);
    }

    public static ErrorReport parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageV3.parseWithIOException(parserInstance, input);
    }

    public static ErrorReport parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageV3.parseWithIOException(parserInstance, input, extensionRegistry);
    }

    @Override
    public final ErrorReport.ErrorReportBuilder newBuilderForType() {
        return newBuilder();
    }

    public static ErrorReport.ErrorReportBuilder newBuilder() {
        // Starts from the default instance, so the builder begins with errorJson "" and no unknown
        // fields.
        return defaultInstance.toBuilder();
    }

    public static ErrorReport.ErrorReportBuilder newBuilder(ErrorReport prototype) {
        return defaultInstance.toBuilder().mergeFromErrorReport(prototype);
    }

    @Override
    public final ErrorReport.ErrorReportBuilder toBuilder() {
        // The default instance has nothing to copy, so it gets a fresh builder without a merge.
        return this == defaultInstance ? new ErrorReport.ErrorReportBuilder() : (new ErrorReport.ErrorReportBuilder()).mergeFromErrorReport(this);
    }

    @Override
    protected final ErrorReport.ErrorReportBuilder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        ErrorReport.ErrorReportBuilder builder;
        // A builder tied to a parent, which the superclass notifies when this builder changes.
        return builder = new ErrorReport.ErrorReportBuilder(parent);
    }

    public static ErrorReport getDefaultInstance() {
        return defaultInstance;
    }

    public static Parser<ErrorReport> parser() {
        return parserInstance;
    }

    @Override
    public final Parser<ErrorReport> getParserForType() {
        return parserInstance;
    }

    @Override
    public final ErrorReport getDefaultInstanceForType() {
        return defaultInstance;
    }

    /**
     * Mutable counterpart of ErrorReport. Setters and merges update errorJson and unknown fields,
     * and build or buildPartial copy the current state into a new immutable message.
     */
    public static final class ErrorReportBuilder extends GeneratedMessageV3.Builder<ErrorReportBuilder> implements AnalysisResponseOrBuilder {
        /**
         * Like the message field, holds either a String or a ByteString.
         */
        private Object errorJson;

        @Override
        protected final GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return AnalysisResultProto.errorReportFieldAccessorTable.ensureFieldAccessorsInitialized(ErrorReport.class, ErrorReport.ErrorReportBuilder.class);
        }

        private ErrorReportBuilder() {
            super();
            this.errorJson = "";
            boolean forceBuilders = ErrorReport.alwaysUseFieldBuilders;
        }

        private ErrorReportBuilder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.errorJson = "";
            boolean forceBuilders = ErrorReport.alwaysUseFieldBuilders;
        }

        /**
         * Clears superclass state, including unknown fields, then resets the field to its proto3
         * default.
         */
        private ErrorReport.ErrorReportBuilder resetFields() {
            super.clear();
            this.errorJson = "";
            return this;
        }

        @Override
        public final Descriptors.Descriptor getDescriptorForType() {
            return AnalysisResultProto.errorReportDescriptor;
        }

        @Override
        public final ErrorReport build() {
            ErrorReport result;
            // Returns the message only if isInitialized passes; otherwise throws the library's
            // uninitialized-message exception.
            if (!(result = this.buildPartialInstance()).isInitialized()) {
                throw newUninitializedMessageException(result);
            } else {
                return result;
            }
        }

        /**
         * Copies the field reference as is, String or ByteString, so the new message shares its
         * current form. onBuilt then tells the superclass a message was produced.
         */
        private ErrorReport buildPartialInstance() {
            ErrorReport result;
            (result = new ErrorReport(this)).errorJson = this.errorJson;
            this.onBuilt();
            return result;
        }

        private ErrorReport.ErrorReportBuilder setFieldValue(Descriptors.FieldDescriptor field, Object value) {
            return super.setField(field, value);
        }

        private ErrorReport.ErrorReportBuilder clearFieldValue(Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        private ErrorReport.ErrorReportBuilder clearOneofValue(Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        private ErrorReport.ErrorReportBuilder setRepeatedFieldValue(Descriptors.FieldDescriptor field, int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        private ErrorReport.ErrorReportBuilder addRepeatedFieldValue(Descriptors.FieldDescriptor field, Object value) {
            return super.addRepeatedField(field, value);
        }

        /**
         * Uses the typed merge for ErrorReport input; other message types go through the
         * superclass's descriptor-based merge.
         */
        private ErrorReport.ErrorReportBuilder mergeFromMessage(Message other) {
            if (other instanceof ErrorReport) {
                return this.mergeFromErrorReport((ErrorReport)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public final ErrorReport.ErrorReportBuilder mergeFromErrorReport(ErrorReport other) {
            // Merging the default instance changes nothing, so it returns at once.
            if (other == ErrorReport.getDefaultInstance()) {
                return this;
            } else {
                // Only a non-empty value overwrites; merging a message whose errorJson is "" keeps
                // this builder's current value.
                if (!other.getErrorJson().isEmpty()) {
                    this.errorJson = other.errorJson;
                    this.onChanged();
                }

                // Unknown fields from the other message are merged in, not substituted, whatever
                // the errorJson outcome.
                this.mergeUnknownFieldsValue(other.unknownFields);
                this.onChanged();
                return this;
            }
        }

        @Override
        public final boolean isInitialized() {
            return true;
        }

        private ErrorReport.ErrorReportBuilder mergeFromStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            ErrorReport parsed = null;

            try {
                // Parses a complete message first and merges it afterwards, rather than filling
                // the builder field by field.
                parsed = ErrorReport.parserInstance.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Recovers the partial message so the finally block still merges whatever was read
                // before the error.
                parsed = (ErrorReport)e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                // parsed stays null only if neither parsing nor the exception produced a message.
                if (parsed != null) {
                    this.mergeFromErrorReport(parsed);
                }

            }

            return this;
        }

        public final ErrorReport.ErrorReportBuilder setErrorJson(String value) {
            // Null is rejected up front; unlike parsing, no UTF-8 check is made here.
            if (value == null) {
                throw new NullPointerException();
            } else {
                this.errorJson = value;
                this.onChanged();
                return this;
            }
        }

        private ErrorReport.ErrorReportBuilder setUnknownFieldsValue(UnknownFieldSet unknownFields) {
            return super.setUnknownFieldsProto3(unknownFields);
        }

        private ErrorReport.ErrorReportBuilder mergeUnknownFieldsValue(UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

        /**
         * Public overrides forward to private helpers that call the superclass, narrowing the
         * return type to this builder for chaining.
         */
        @Override
        public final ErrorReport.ErrorReportBuilder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return this.mergeUnknownFieldsValue(unknownFields);
        }

        @Override
        public final ErrorReport.ErrorReportBuilder setUnknownFields(UnknownFieldSet unknownFields) {
            return this.setUnknownFieldsValue(unknownFields);
        }

        @Override
        public final ErrorReport.ErrorReportBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return this.addRepeatedFieldValue(field, value);
        }

        @Override
        public final ErrorReport.ErrorReportBuilder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return this.setRepeatedFieldValue(field, index, value);
        }

        @Override
        public final ErrorReport.ErrorReportBuilder clearOneof(Descriptors.OneofDescriptor oneof) {
            return this.clearOneofValue(oneof);
        }

        @Override
        public final ErrorReport.ErrorReportBuilder clearField(Descriptors.FieldDescriptor field) {
            return this.clearFieldValue(field);
        }

        @Override
        public final ErrorReport.ErrorReportBuilder setField(Descriptors.FieldDescriptor field, Object value) {
            return this.setFieldValue(field, value);
        }

        /**
         * Clearing resets to the empty default state that a new builder starts with.
         */
        @Override
        public final ErrorReport.ErrorReportBuilder clear() {
            return this.resetFields();
        }

        /**
         * The superclass copy is returned as this builder type, so the clone can be changed
         * without affecting the original.
         */
        @Override
        public final ErrorReport.ErrorReportBuilder clone() {
            return super.clone();
        }

        @Override
        public final ErrorReport.ErrorReportBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return this.mergeFromStream(input, extensionRegistry);
        }

        @Override
        public final ErrorReport.ErrorReportBuilder mergeFrom(Message other) {
            return this.mergeFromMessage(other);
        }

        @Override
        public final ErrorReport buildPartial() {
            return this.buildPartialInstance();
        }

        @Override
        public final ErrorReport getDefaultInstanceForType() {
            return ErrorReport.getDefaultInstance();
        }
    }
}
