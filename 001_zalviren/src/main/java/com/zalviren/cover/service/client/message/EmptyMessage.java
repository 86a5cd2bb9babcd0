/*
 * EmptyMessage is a protobuf message with no declared fields; ClientCallbackServiceGrpc uses it as
 * the response of sendPort and log and as both the request and the response of ping. Its only
 * content is the set of unknown fields kept while parsing, so its serialization, size, equality
 * and hash all depend on that set alone. Parsing goes through the static PARSER, which runs the
 * private stream constructor. The Builder makes instances through the builder constructor and
 * merges other instances by copying their unknown fields. Size, hash and initialization state are
 * computed once and cached in memo fields.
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

public final class EmptyMessage extends GeneratedMessageV3 implements AnalysisResponseOrBuilder {
  
  /**
   * @return whether all required fields are set, which is always the case for this message
   */
  @Override
  public final boolean isInitialized() {
    // memoizedIsInitialized starts at -1, meaning not yet computed. The message has no required
    // fields, so the first call stores 1, and every later call takes the first branch.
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
  
  @Override
  public void writeTo(final CodedOutputStream output) throws IOException {
    // With no declared fields, only unknown fields are written, so the default instance writes
    // zero bytes.
    this.unknownFields.writeTo(output);
  }
  
  @Override
  public int getSerializedSize() {
    int size;
    // A memoizedSize of -1 means the size has not been computed yet. Caching is sound because a
    // built message does not change. Example: a message parsed from the bytes 08 05 (field 1,
    // varint 5) has size 2, one tag byte plus one value byte, and writeTo emits those same two
    // bytes.
    if ((size = this.memoizedSize) != -1) {
      return size;
    } else {
      size = 0;
    }
    size += this.unknownFields.getSerializedSize();
    this.memoizedSize = size;
    return size;
  }
  
  @Override
  public boolean equals(final Object obj) {
    // Any object that is not an EmptyMessage goes to the superclass comparison. Two EmptyMessages
    // are equal exactly when their unknown fields are equal, so the default instance equals any
    // parsed message that carried no unknown fields.
    if (obj == this) {
      return true;
    } else if (!(obj instanceof EmptyMessage)) {
      return super.equals(obj);
    }
    final EmptyMessage other = (EmptyMessage) obj;
    if (!(this.unknownFields.equals(other.unknownFields))) {
      return false;
    }
    return true;
  }
  
  @Override
  public int hashCode() {
    // A cached value of 0 means not yet computed, so a hash that really is 0 is recomputed on each
    // call but is still correct. Mixing in the descriptor's hash separates this type from other
    // types that hold the same unknown fields. The arithmetic wraps on int overflow.
    if (this.memoizedHashCode != 0) {
      return this.memoizedHashCode;
    }
    int hash = 41;
    hash = 19 * hash + getDescriptor().hashCode();
    hash = 29 * hash + this.unknownFields.hashCode();
    this.memoizedHashCode = hash;
    return hash;
  }
  
  /**
   * Every parseFrom overload goes through PARSER. The buffer, ByteString and array forms throw
   * InvalidProtocolBufferException on malformed bytes, while the stream forms use
   * parseWithIOException so that a read failure surfaces as the stream's IOException.
   */
  public static EmptyMessage parseFrom(final ByteBuffer data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  
  public static EmptyMessage parseFrom(final ByteBuffer data, final ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  
  public static EmptyMessage parseFrom(final ByteString data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  
  public static EmptyMessage parseFrom(final ByteString data, final ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  
  public static EmptyMessage parseFrom(final byte[] data) throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  
  public static EmptyMessage parseFrom(final byte[] data, final ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  
  public static EmptyMessage parseFrom(final InputStream input) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  
  public static EmptyMessage parseFrom(final InputStream input,
                                                      final ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER,
                                                   input,
                                                   extensionRegistry);
        
  }
  
  /**
   * Reads a varint length prefix, then exactly that many bytes, so several messages can share one
   * stream. It returns null if the stream is already at its end.
   */
  public static EmptyMessage parseDelimitedFrom(final InputStream input) throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  
  public static EmptyMessage parseDelimitedFrom(final InputStream input,
                                                               final ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER,
                                                            input, extensionRegistry);
        
  }
  
  public static EmptyMessage parseFrom(final CodedInputStream input) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  
  public static EmptyMessage parseFrom(final CodedInputStream input,
                                                      final ExtensionRegistryLite extensionRegistry) throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER,
                                                   input,
                                                   extensionRegistry);
        
  }
  
  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }
  
  /**
   * @return a new builder for an empty message
   */
  public static Builder newBuilder() {
    // Starting from the default instance takes the toBuilder shortcut and returns a fresh empty
    // Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  
  public static Builder newBuilder(final EmptyMessage prototype) {
    // Copies the prototype's unknown fields into a new builder and leaves the prototype unchanged.
    return DEFAULT_INSTANCE.toBuilder().mergeFromInstance(prototype);
  }
  
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it skips the merge. Any other instance
    // contributes its unknown fields.
    return this == DEFAULT_INSTANCE
           ? new Builder()
           : new Builder().mergeFromInstance(this);
  }
  
  @Override
  protected Builder newBuilderForType(final BuilderParent parent) {
    // The new builder is attached to a parent builder, which onChanged notifies whenever something
    // is merged into this one.
    final Builder builder = new Builder(parent);
    return builder;
  }
  
  /**
   * @return an empty message
   */
  public static EmptyMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }
  
  public static Parser<EmptyMessage> parser() {
    return PARSER;
  }
  
  @Override
  public Parser<EmptyMessage> getParserForType() {
    return PARSER;
  }
  
  @Override
  public EmptyMessage getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }
  
  private EmptyMessage(final GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  
  private EmptyMessage() {
  }
  
  @Override
  protected Object newInstance(final UnusedPrivateParameter unused) {
    return new EmptyMessage();
  }
  
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  
  private EmptyMessage(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // this() runs first, so the instance exists and can be attached to an exception as the
    // unfinished message.
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      for (; !done; ) {
        // readTag returns 0 at the end of input, which ends the loop. Every other tag is a field
        // this message does not declare, so it is stored as unknown; parseUnknownField returns
        // false on an end-group tag, which also stops the loop. Example: for bytes 08 05 the tag 8
        // is kept as field 1 with value 5, then tag 0 ends the loop.
        final int tag = input.readTag();
        switch (tag) {
          case 0: {
            done = true;
            break;
          }
          default: {
            if (!parseUnknownField(
              input, unknownFields, extensionRegistry,
              tag)
            ) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (final InvalidProtocolBufferException e) {
      // The partly read message travels with the exception, so Builder.mergeFrom can keep what was
      // read. A plain IOException from the stream is wrapped the same way.
      throw e.setUnfinishedMessage(this);
    } catch (final IOException e) {
      throw new InvalidProtocolBufferException(
        e).setUnfinishedMessage(this);
    } finally {
      // This runs in the finally block, so unknown fields read before a failure are also kept on
      // the unfinished message.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  
  public static Descriptors.Descriptor getDescriptor() {
    return ClientCallbackProto.emptyMessageDescriptor;
  }
  
  @Override
  protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
    return ClientCallbackProto.emptyMessageFieldAccessorTable
      .ensureFieldAccessorsInitialized(
        EmptyMessage.class, Builder.class);
  }
  
  private byte memoizedIsInitialized = -1;
  /**
   * A shared, immutable empty instance. getDefaultInstance, toBuilder and mergeFromInstance all
   * compare against it by identity.
   */
  private static final EmptyMessage DEFAULT_INSTANCE = new EmptyMessage();
  /**
   * parsePartialFrom builds a message straight from the stream. AbstractParser's parseFrom methods
   * call it and then check isInitialized, which always passes for this type.
   */
  private static final Parser<EmptyMessage> PARSER = new AbstractParser<EmptyMessage>() {
    @Override
    public EmptyMessage parsePartialFrom(final CodedInputStream input,
                                         final ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new EmptyMessage(input, extensionRegistry);
    }
  };
  
  /**
   * Message Type Builder Class
   */
  public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements
      AnalysisResponseOrBuilder {
    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return ClientCallbackProto.emptyMessageFieldAccessorTable
        .ensureFieldAccessorsInitialized(
          EmptyMessage.class, Builder.class);
    }
    
    private Builder() {
      maybeForceBuilderInitialization();
    }
    
    private Builder(final GeneratedMessageV3.BuilderParent parent) {
      super(parent);
      
      maybeForceBuilderInitialization();
    }
    
    private void maybeForceBuilderInitialization() {
      // The message has no fields, so there are no nested field builders to create.
      if (GeneratedMessageV3.alwaysUseFieldBuilders) {
      }
    }
    
    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return ClientCallbackProto.emptyMessageDescriptor;
    }
    
    @Override
    public EmptyMessage getDefaultInstanceForType() {
      return EmptyMessage.getDefaultInstance();
    }
    
    @Override
    public EmptyMessage build() {
      // isInitialized is always true for this type, so build never throws here, and the work
      // happens in buildPartial.
      final EmptyMessage result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }
    
    @Override
    public EmptyMessage buildPartial() {
      // The new message takes the builder's unknown fields through the superclass constructor, and
      // onBuilt records that a message was produced from this builder.
      final EmptyMessage result = new EmptyMessage(this);
      onBuilt();
      return result;
    }
    
    @Override
    public Builder setField(final Descriptors.FieldDescriptor field, final Object value) {
      return super.setField(field, value);
    }
    
    @Override
    public Builder clearField(final Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    
    @Override
    public Builder clearOneof(final Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    
    @Override
    public Builder setRepeatedField(final Descriptors.FieldDescriptor field,
                                    final int index,
                                    final Object value) {
      return super.setRepeatedField(field, index, value);
    }
    
    @Override
    public Builder addRepeatedField(final Descriptors.FieldDescriptor field, final Object value) {
      return super.addRepeatedField(field, value);
    }
    
    @Override
    public Builder mergeFrom(final Message other) {
      // Another EmptyMessage is merged directly. Any other message type goes to the generic
      // reflective merge.
      if (other instanceof EmptyMessage) {
        return mergeFromInstance((EmptyMessage) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }
    
    public Builder mergeFromInstance(final EmptyMessage other) {
      // Merging the default instance adds nothing, so the builder returns without being marked as
      // changed.
      if (other == EmptyMessage.getDefaultInstance()) {
        return this;
      }
      // UnknownFieldSet combines entries that share a field number, so repeated merges add values
      // rather than replace them.
      mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }
    
    @Override
    public boolean isInitialized() {
      return true;
    }
    
    @Override
    public Builder mergeFrom(
      final CodedInputStream input,
      final ExtensionRegistryLite extensionRegistry) throws IOException {
      EmptyMessage parsedMessage = null;
      try {
        // On malformed input the exception still carries the partly parsed message. The finally
        // block merges that message before the underlying IOException is rethrown, so the builder
        // keeps whatever was read before the failure.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (final InvalidProtocolBufferException e) {
        parsedMessage = (EmptyMessage) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFromInstance(parsedMessage);
        }
      }
      return this;
    }
  }
}
