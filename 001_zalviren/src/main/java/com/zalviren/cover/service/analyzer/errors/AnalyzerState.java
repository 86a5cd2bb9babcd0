/*
 * Defines a protocol buffers message that carries one boolean, stored as field number 1, together
 * with its builder. All parseFrom and parseDelimitedFrom calls go through the shared PARSER, which
 * runs the stream constructor; that loop reads tags until the input ends and keeps any field it
 * does not recognise in an unknown-field set. Builders start from DEFAULT_INSTANCE, collect the
 * flag and unknown fields, and buildInternal copies them into a new message. Size and hash are
 * computed once and cached in inherited fields, and a false flag is never written, as the proto3
 * default.
 */
package com.zalviren.cover.service.analyzer.errors;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class AnalyzerState extends GeneratedMessageV3 implements AnalysisResponseOrBuilder {

  private boolean state;
  /**
   * Tri-state cache: -1 means not yet checked, 1 means initialized, 0 means not initialized; with
   * no required fields the first check stores 1.
   */
  private byte memoizedIsInitialized = -1;

  private AnalyzerState(com.google.protobuf.GeneratedMessageV3.Builder builder) {
    super(builder);
  }

  private AnalyzerState() {
    this.state = false;
  }

  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Calls this() first, so a message with no field-1 tag on the wire keeps the false default.
   */
  private AnalyzerState(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
    this();
    try {
      com.google.protobuf.UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

      try {
        boolean done = false;

        while (!done) {
          // readTag returns 0 at end of input; tag 8 is (1 << 3) | 0, that is, field 1 with varint
          // wire type, so it is read as a bool.
          int tag = input.readTag();
          switch (tag) {
          case 0:
            done = true;
            break;
          case 8:
            this.state = input.readBool();
            break;
          default:
            // parseUnknownFieldProto3 stores the field in unknownFields and returns false only on
            // an end-group tag, which ends the loop.
            if (!this.parseUnknownFieldProto3(input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaching the partly read message lets mergeFromStream still merge whatever was parsed
        // before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
      } finally {
        // Runs on success and failure alike, so the unfinished message attached to an exception
        // also carries the unknown fields read so far.
        this.unknownFields = unknownFields.build();
        this.makeExtensionsImmutable();
      }
    } catch (Throwable throwable) {
      // The caught exception leaves unchanged, so callers of PARSER still see an
      // InvalidProtocolBufferException even though this constructor declares none.
      throw rethrow(throwable);
    }
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return AnalysisResultProto.descriptor;
  }

  /**
   * Binds the message and builder classes to the descriptor for reflective field access; the table
   * is set up on first use.
   */
  protected final FieldAccessorTable internalGetFieldAccessorTable() {
    return AnalysisResultProto.internalFieldAccessorTable.ensureFieldAccessorsInitialized(
        AnalyzerState.class, StateBuilder.class);
  }

  public final boolean getState() {
    return this.state;
  }

  public final boolean isInitialized() {
    byte isInitialized = this.memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    } else if (isInitialized == 0) {
      return false;
    } else {
      this.memoizedIsInitialized = 1;
      return true;
    }
  }

  public final void writeTo(CodedOutputStream output) throws IOException {
    // Only true is written: a true flag adds two bytes (0x08, 0x01), and false adds nothing, so a
    // default message serialises to its unknown fields alone.
    if (this.state) {
      output.writeBool(1, this.state);
    }

    this.unknownFields.writeTo(output);
  }

  public final int getSerializedSize() {
    // -1 marks the size as not yet computed; the cached value stays valid because the flag and
    // unknown fields are only set during construction or buildInternal.
    int size = this.memoizedSize;
    if (size != -1) {
      return size;
    } else {
      size = 0;
      if (this.state) {
        // computeBoolSize(1, true) is 2: one tag byte plus one value byte.
        size += CodedOutputStream.computeBoolSize(1, this.state);
      }

      size += this.unknownFields.getSerializedSize();
      this.memoizedSize = size;
      return size;
    }
  }

  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof AnalyzerState)) {
      // Objects of other types go to the inherited comparison rather than returning false
      // directly.
      return super.equals(obj);
    } else {
      AnalyzerState other = (AnalyzerState) obj;
      boolean result = true;
      // Two messages are equal only when both the flag and the unknown fields match.
      result = result && this.getState() == other.getState();
      result = result && this.unknownFields.equals(other.unknownFields);
      return result;
    }
  }

  public final int hashCode() {
    // 0 doubles as "not computed", so a hash that really is 0 is just recomputed on every call.
    if (this.memoizedHashCode != 0) {
      return this.memoizedHashCode;
    } else {
      // The seed is mixed with the descriptor hash, then the field number 1, then the flag's hash,
      // then the unknown fields; each step uses its own multiplier.
      int hash = 779;
      hash += getDescriptor().hashCode();
      hash = 37 * hash + 1;
      hash = 53 * hash + Internal.hashBoolean(this.getState());
      hash = 29 * hash + this.unknownFields.hashCode();
      this.memoizedHashCode = hash;
      return hash;
    }
  }

  /**
   * Overloads taking bytes, ByteString or ByteBuffer report errors as
   * InvalidProtocolBufferException, while the stream overloads below go through
   * parseWithIOException and can throw a plain IOException.
   */
  public static AnalyzerState parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static AnalyzerState parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static AnalyzerState parseFrom(ByteString data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static AnalyzerState parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static AnalyzerState parseFrom(byte[] data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static AnalyzerState parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static AnalyzerState parseFrom(InputStream input) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static AnalyzerState parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first and parses only that many bytes, so several messages can
   * share one stream.
   */
  public static AnalyzerState parseDelimitedFrom(InputStream input) throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }

  public static AnalyzerState parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static AnalyzerState parseFrom(CodedInputStream input) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }

  public static AnalyzerState parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  public final StateBuilder newBuilderForType() {
    return newBuilder();
  }

  public static StateBuilder newBuilder() {
    // The default instance's toBuilder takes the no-merge branch, so this returns a fresh builder
    // holding false.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static StateBuilder newBuilder(AnalyzerState prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeState(prototype);
  }

  public final StateBuilder toBuilder() {
    // Merging the default instance would copy nothing, so that case skips mergeState.
    return this == DEFAULT_INSTANCE ? new StateBuilder() : (new StateBuilder()).mergeState(this);
  }

  protected final StateBuilder newBuilderForType(BuilderParent parent) {
    StateBuilder builder = new StateBuilder(parent);
    return builder;
  }

  public static AnalyzerState getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static Parser<AnalyzerState> parser() {
    return PARSER;
  }

  public final Parser<AnalyzerState> getParserForType() {
    return PARSER;
  }

  public final AnalyzerState getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Declared before PARSER and created during class initialisation, so newBuilder and
   * getDefaultInstance always find it set.
   */
  private static final AnalyzerState DEFAULT_INSTANCE = new AnalyzerState();
  private static final Parser<AnalyzerState> PARSER = new AbstractParser() {
    // AbstractParser's public parse methods call this and then check isInitialized on the result.
    public final AnalyzerState parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
      return new AnalyzerState(input, extensionRegistry);
    }
  };

  // Rethrows any throwable, including checked ones, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Mutable counterpart of the message; it can be attached to a parent builder, which it notifies
   * through onChanged.
   */
  public static final class StateBuilder extends GeneratedMessageV3.Builder<StateBuilder>
      implements AnalysisResponseOrBuilder {

    private boolean state;

    protected final FieldAccessorTable internalGetFieldAccessorTable() {
      return AnalysisResultProto.internalFieldAccessorTable.ensureFieldAccessorsInitialized(
          AnalyzerState.class, StateBuilder.class);
    }

    private StateBuilder() {
      boolean alwaysUseFieldBuilders = AnalyzerState.alwaysUseFieldBuilders;
    }

    private StateBuilder(BuilderParent parent) {
      super(parent);
      boolean alwaysUseFieldBuilders = AnalyzerState.alwaysUseFieldBuilders;
    }

    private StateBuilder resetState() {
      // The superclass clear also drops the unknown fields collected so far.
      super.clear();
      this.state = false;
      return this;
    }

    public final Descriptors.Descriptor getDescriptorForType() {
      return AnalysisResultProto.descriptor;
    }

    /**
     * The message's isInitialized only ever returns true, so in practice this returns the same
     * result as buildPartial.
     */
    public final AnalyzerState build() {
      com.zalviren.cover.service.analyzer.errors.AnalyzerState result = this.buildInternal();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      } else {
        return result;
      }
    }

    private AnalyzerState buildInternal() {
      // The builder-taking constructor takes the unknown fields from this builder; the flag is
      // copied on the next line.
      com.zalviren.cover.service.analyzer.errors.AnalyzerState result = new com.zalviren.cover.service.analyzer.errors.AnalyzerState(this);
      result.state = this.state;
      // onBuilt resets the change-tracking state so that later edits notify a parent builder
      // again.
      this.onBuilt();
      return result;
    }

    private StateBuilder setFieldValue(Descriptors.FieldDescriptor field, Object value) {
      return super.setField(field, value);
    }

    private StateBuilder clearFieldValue(Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }

    private StateBuilder clearOneofValue(Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }

    private StateBuilder setRepeatedFieldValue(Descriptors.FieldDescriptor field, int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }

    private StateBuilder addRepeatedFieldValue(Descriptors.FieldDescriptor field, Object value) {
      return super.addRepeatedField(field, value);
    }

    private StateBuilder mergeFromMessage(Message other) {
      // Other message types fall back to the superclass merge, which copies fields by descriptor.
      return other instanceof AnalyzerState ? this.mergeState((AnalyzerState) other) : super.mergeFrom(other);
    }

    public final StateBuilder mergeState(AnalyzerState other) {
      // The identity check skips the work when there is nothing to copy.
      if (other == AnalyzerState.getDefaultInstance()) {
        return this;
      } else {
        // Only a true flag is copied: merging a false message into a builder holding true leaves
        // true, because false is indistinguishable from unset.
        if (other.getState()) {
          this.setState(other.getState());
        }

        this.mergeUnknownFieldsInternal(other.unknownFields);
        this.onChanged();
        return this;
      }
    }

    public final boolean isInitialized() {
      return true;
    }

    private StateBuilder mergeFromStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
      try {
        com.zalviren.cover.service.analyzer.errors.AnalyzerState parsedMessage = null;

        try {
          // parsePartialFrom does not check initialization, so a successfully parsed message is
          // merged as is.
          parsedMessage = AnalyzerState.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On failure, the part read so far is kept for the finally block to merge, and
          // unwrapIOException rethrows the underlying IOException when the error came from a
          // wrapped one.
          parsedMessage = (com.zalviren.cover.service.analyzer.errors.AnalyzerState) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            this.mergeState(parsedMessage);
          }

        }

        return this;
      } catch (Throwable throwable) {
        throw rethrow(throwable);
      }
    }

    public final StateBuilder setState(boolean value) {
      this.state = value;
      // onChanged lets a parent builder know that this builder's content changed.
      this.onChanged();
      return this;
    }

    private StateBuilder setUnknownFieldsInternal(UnknownFieldSet unknownFields) {
      // Replaces, rather than merges, the stored unknown fields, following proto3 rules.
      return super.setUnknownFieldsProto3(unknownFields);
    }

    private StateBuilder mergeUnknownFieldsInternal(UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

    public final StateBuilder mergeUnknownFields(UnknownFieldSet unknownFields) {
      return this.mergeUnknownFieldsInternal(unknownFields);
    }

    public final StateBuilder setUnknownFields(UnknownFieldSet unknownFields) {
      return this.setUnknownFieldsInternal(unknownFields);
    }

    /**
     * The public overrides below delegate to the private helpers and narrow the return type to
     * StateBuilder, so calls can be chained.
     */
    public final StateBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
      return this.addRepeatedFieldValue(field, value);
    }

    public final StateBuilder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
      return this.setRepeatedFieldValue(field, index, value);
    }

    public final StateBuilder clearOneof(Descriptors.OneofDescriptor oneof) {
      return this.clearOneofValue(oneof);
    }

    public final StateBuilder clearField(Descriptors.FieldDescriptor field) {
      return this.clearFieldValue(field);
    }

    public final StateBuilder setField(Descriptors.FieldDescriptor field, Object value) {
      return this.setFieldValue(field, value);
    }

    public final StateBuilder clone() {
      // Produces an independent builder carrying the same flag and unknown fields.
      return super.clone();
    }

    public final AnalyzerState buildPartial() {
      // Skips the initialization check that build performs.
      return this.buildInternal();
    }

    public final StateBuilder mergeFrom(Message other) {
      return this.mergeFromMessage(other);
    }

    public final StateBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
      return this.mergeFromStream(input, extensionRegistry);
    }

    public final StateBuilder clear() {
      // After this, the builder holds false and no unknown fields, matching a fresh builder.
      return this.resetState();
    }

    public final AnalyzerState getDefaultInstanceForType() {
      return AnalyzerState.getDefaultInstance();
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
