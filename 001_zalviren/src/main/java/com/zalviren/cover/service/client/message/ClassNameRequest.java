/*
 * A protobuf message with one string field, className, at field number 1, together with its
 * Builder and parser. Parsing runs from a parseFrom overload through PARSER into the private
 * stream constructor, which reads tags until input ends. Building copies the builder's className_
 * into a new message. In both the message and the builder, className_ holds either a String or a
 * UTF-8 ByteString, and the accessors convert it lazily and cache the result. The serialized size
 * and the hash code are memoized in inherited fields. The descriptor and the field accessor table
 * come from ClientCallbackProto.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ClassNameRequest extends
    GeneratedMessageV3 implements com.zalviren.cover.service.analyzer.errors.AnalysisResponseOrBuilder {

  // Use ClassNameRequest.newBuilder() to construct.
  private ClassNameRequest(GeneratedMessageV3.Builder<?> builder) {
    // The superclass constructor takes the builder's unknown fields; the caller sets className_
    // afterwards.
    super(builder);
  }

  private ClassNameRequest() {
    // The empty string is the proto3 default, so an unset name and an empty name look the same,
    // and writeTo leaves both off the wire.
    className_ = "";
  }

  /**
   * Used by the protobuf runtime when it needs a fresh empty instance of this type.
   */
  @Override
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ClassNameRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Fills a new message from a coded stream by reading tag after tag. Tag 0 marks the end of
   * input.
   */
  private ClassNameRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Rejects a null registry up front instead of failing partway through parsing.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    boolean done = false;
    try {
      while (!done) {
        // A tag is (field number << 3) | wire type; className is field 1 with length-delimited
        // wire type 2, giving 1 << 3 | 2 = 10.
        int tag = input.readTag();
        switch (tag) {
          case 0 -> done = true;
          case 10 -> {
            // Throws InvalidProtocolBufferException on invalid UTF-8; if field 1 appears more than
            // once, the last value wins.
            String s = input.readStringRequireUtf8();

            className_ = s;
          }
          default -> {
            // Any other field is kept in unknownFields so it survives being written again; a false
            // return, as for an end-group tag, stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly read message so callers such as Builder.mergeFromStream can still
      // merge what was read.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs even when parsing fails, so the unfinished message handed out with the exception has
      // its unknown fields set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors.Descriptor
  getDescriptor() {
    return ClientCallbackProto.classNameRequestDescriptor;
  }

  @Override
  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
    return ClientCallbackProto.classNameRequestFieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ClassNameRequest.class, Builder.class);
  }

  /**
   * Holds either a String or a ByteString; the two getters below swap it for whichever form was
   * last asked for.
   */
  private volatile Object className_;

  /**
   * <code>string className = 1;</code>
   *
   * @return The className.
   */
  @SuppressWarnings("WeakerAccess")
  public String getClassName() {
    // Decodes the ByteString form on first access and caches the String, so later calls skip the
    // decoding.
    Object ref = this.className_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      this.className_ = s;
      return s;
    }
  }

  /**
   * <code>string className = 1;</code>
   *
   * @return The bytes for className.
   */
  public ByteString
  getClassNameBytes() {
    Object ref = this.className_;
    if (ref instanceof String) {
      // Encodes to UTF-8 once and caches the bytes; writeTo and getSerializedSize call this to
      // test for an empty name.
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      this.className_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet checked, 0 means false, 1 means true.
   */
  private byte memoizedIsInitialized = -1;

  @Override
  public final boolean isInitialized() {
    byte isInitialized = this.memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    // The message has no required fields, so the check always ends at true and stores 1.
    this.memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
      throws IOException {
    // An empty name is skipped, matching proto3 default handling; writeString accepts the field in
    // either its String or its ByteString form.
    if (!getClassNameBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 1, this.className_);
    }
    // Unknown fields go after the known field, so fields read but not understood are passed on
    // unchanged.
    this.unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size;
    // -1 means not yet computed; the message is immutable, so the size is worked out once and then
    // reused.
    size = this.memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (!getClassNameBytes().isEmpty()) {
      // For className "Foo" this adds 1 tag byte, 1 length byte and 3 data bytes, making 5.
      size += GeneratedMessageV3.computeStringSize(1, this.className_);
    }
    size += this.unknownFields.getSerializedSize();
    this.memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    // An object of another type goes to the superclass comparison instead of being rejected here.
    if (!(obj instanceof ClassNameRequest)) {
      return super.equals(obj);
    }
    ClassNameRequest other = (ClassNameRequest) obj;

    // Compares through getClassName, so a message holding a String and one holding the same text
    // as a ByteString are equal.
    if (!getClassName()
        .equals(other.getClassName())) {
      return false;
    }
    if (!this.unknownFields.equals(other.unknownFields)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed, so a hash that really works out to 0 is computed again on each
    // call.
    if (this.memoizedHashCode != 0) {
      return this.memoizedHashCode;
    }
    int hash = 41;
    // Mixes the descriptor, the field number 1, the name and the unknown fields with separate
    // multipliers; it covers the same fields as equals, so equal messages hash alike.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + 1;
    hash = (53 * hash) + getClassName().hashCode();
    hash = (29 * hash) + this.unknownFields.hashCode();
    this.memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload hands its input to PARSER, which checks initialization after the
   * stream constructor has run.
   */
  @SuppressWarnings("WeakerAccess")
  public static ClassNameRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ClassNameRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ClassNameRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ClassNameRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ClassNameRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static ClassNameRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static ClassNameRequest parseFrom(InputStream input)
      throws IOException {
    // The InputStream and CodedInputStream variants go through parseWithIOException, so stream
    // errors come out as IOException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }

  public static ClassNameRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static ClassNameRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // follow one another in one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static ClassNameRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static ClassNameRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }

  public static ClassNameRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    // Starts from the default instance, whose toBuilder gives an empty Builder.
    return ClassNameRequest.DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(ClassNameRequest prototype) {
    // Copies the prototype's non-empty className and its unknown fields into a fresh builder.
    return ClassNameRequest.DEFAULT_INSTANCE.toBuilder().mergeFromClassNameRequest(prototype);
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to merge, so a bare Builder is returned without the merge.
    return (this == ClassNameRequest.DEFAULT_INSTANCE)
        ? new Builder()
        : new Builder().mergeFromClassNameRequest(this);
  }

  @Override
  protected Builder newBuilderForType(BuilderParent parent) {
    // The parent is told of changes made through this builder.
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   * Its className is empty; getDefaultInstance returns it, and mergeFromClassNameRequest compares
   * against it by identity.
   */
  private static final ClassNameRequest DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new ClassNameRequest();
  }

  public static ClassNameRequest getDefaultInstance() {
    return ClassNameRequest.DEFAULT_INSTANCE;
  }

  /**
   * Every parse path ends here, in the private stream constructor; parsePartialFrom itself does
   * not check initialization.
   */
  private static final Parser<ClassNameRequest>
      PARSER = new AbstractParser<>() {
    @Override
    public ClassNameRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new ClassNameRequest(input, extensionRegistry);
    }
  };

  public static Parser<ClassNameRequest> parser() {
    return ClassNameRequest.PARSER;
  }

  @Override
  public Parser<ClassNameRequest> getParserForType() {
    return ClassNameRequest.PARSER;
  }

  @Override
  public ClassNameRequest getDefaultInstanceForType() {
    return ClassNameRequest.DEFAULT_INSTANCE;
  }

  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      com.zalviren.cover.service.analyzer.errors.AnalysisResponseOrBuilder {

    /**
     * Like the message field, this holds a String or a ByteString; build passes the reference on
     * as it is.
     */
    private Object className_ = "";

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      return ClientCallbackProto.classNameRequestFieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ClassNameRequest.class,
              Builder.class);
    }

    private Builder() {
      super();
      boolean useBuilders = GeneratedMessageV3.alwaysUseFieldBuilders;
    }

    private Builder(BuilderParent parent) {
      super(parent);
      boolean useBuilders = GeneratedMessageV3.alwaysUseFieldBuilders;
    }

    /**
     * super.clear() resets the inherited state, including unknown fields, and the name goes back
     * to the empty default.
     */
    private Builder resetFields() {
      super.clear();
      this.className_ = "";

      return this;
    }

    @Override
    public Descriptors.Descriptor
    getDescriptorForType() {
      return ClientCallbackProto.classNameRequestDescriptor;
    }

    public ClassNameRequest getDefaultInstanceForType() {
      return ClassNameRequest.getDefaultInstance();
    }

    /**
     * isInitialized on the message always returns true, so the exception branch is never reached.
     */
    public ClassNameRequest build() {
      ClassNameRequest result = buildPartialMessage();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    private ClassNameRequest buildPartialMessage() {
      ClassNameRequest result = new ClassNameRequest(this);
      // The built message gets the builder's current reference; a later setClassName replaces the
      // builder's reference and leaves this message alone.
      result.className_ = this.className_;
      // Tells the builder's parent, if it has one, that a message was built.
      onBuilt();
      return result;
    }

    @Override
    public ClassNameRequest buildPartial() {
      return buildPartialMessage();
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

    private Builder mergeFromMessage(Message other) {
      // A message of the same type takes the field-by-field path; any other message goes to the
      // superclass's descriptor-based merge.
      if (other instanceof ClassNameRequest) {
        return mergeFromClassNameRequest((ClassNameRequest) other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    @Override
    public Builder mergeFrom(Message other) {
      return mergeFromMessage(other);
    }

    public Builder mergeFromClassNameRequest(ClassNameRequest other) {
      // Merging the default instance changes nothing, so it returns at once.
      if (other == ClassNameRequest.getDefaultInstance()) {
        return this;
      }
      // An empty name in other leaves the current value: a builder holding "A" keeps "A" after
      // merging "" but holds "B" after merging "B".
      if (!other.getClassName().isEmpty()) {
        this.className_ = other.className_;
        onChanged();
      }
      // Unknown fields from other are added to this builder's own; onChanged is called even when
      // only these changed.
      mergeUnknownFieldsInternal(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    private Builder mergeFromStream(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ClassNameRequest parsedMessage = null;
      try {
        // Parses a whole message first and then merges it into this builder.
        parsedMessage = ClassNameRequest.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the fields read so far are still merged by the finally block;
        // unwrapIOException rethrows the underlying IOException when one caused the failure.
        parsedMessage = (ClassNameRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFromClassNameRequest(parsedMessage);
        }
      }
      return this;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return mergeFromStream(input, extensionRegistry);
    }

    /**
     * <code>string className = 1;</code>
     *
     * @param value The className to set.
     * @return This builder for chaining.
     */
    @SuppressWarnings("WeakerAccess")
    public Builder setClassName(
        String value) {
      // A null name is rejected, but an empty string is stored and then left out when written.
      if (value == null) {
        throw new NullPointerException();
      }

      this.className_ = value;
      onChanged();
      return this;
    }

    private Builder setUnknownFieldsInternal(
        UnknownFieldSet value) {
      // Replaces the builder's unknown fields outright, while mergeUnknownFieldsInternal combines
      // them with the ones already held.
      return super.setUnknownFields(value);
    }

    private Builder mergeUnknownFieldsInternal(
        UnknownFieldSet value) {
      return super.mergeUnknownFields(value);
    }

    @Override
    public final Builder setUnknownFields(
        UnknownFieldSet value) {
      return setUnknownFieldsInternal(value);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet value) {
      return mergeUnknownFieldsInternal(value);
    }

    @Override
    public final Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
      // These public overrides each hand off to a private helper that calls the superclass, so
      // reflective edits behave as in the base builder.
      return addRepeatedFieldValue(field, value);
    }

    @Override
    public final Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
      return setRepeatedFieldValue(field, index, value);
    }

    @Override
    public final Builder clearOneof(Descriptors.OneofDescriptor oneof) {
      return clearOneofValue(oneof);
    }

    @Override
    public final Builder clearField(Descriptors.FieldDescriptor field) {
      return clearFieldValue(field);
    }

    @Override
    public final Builder setField(Descriptors.FieldDescriptor field, Object value) {
      return setFieldValue(field, value);
    }

    @Override
    public final Builder clear() {
      // Clears the inherited state and resets className to the empty default.
      return resetFields();
    }

    @Override
    public final Builder clone() {
      return super.clone();
    }
  }

}
