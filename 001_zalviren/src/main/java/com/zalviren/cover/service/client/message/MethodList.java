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
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;
import com.zalviren.cover.service.analyzer.errors.AnalysisResponseOrBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf message holding a list of method references.
 *
 */
public final class MethodList extends GeneratedMessageV3 implements
    AnalysisResponseOrBuilder {

  /**
   * Fields are left unset here; buildPartial assigns methods_ right after construction.
   */
  private MethodList(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  private MethodList() {
    // Starts with a shared empty read-only list. Both the default instance and the parsing
    // constructor begin from this state.
    methods_ = Collections.emptyList();
  }

  @Override
  protected final Object newInstance(UnusedPrivateParameter unused) {
    return new MethodList();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return unknownFields;
  }

  private MethodList(CodedInputStream input,
                     ExtensionRegistryLite extensions)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any input is read.
    if (extensions == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2 (length-delimited), since (1 << 3) | 2 = 10. It
          // must stay in step with METHODS_FIELD_NUMBER and the field number written in writeTo.
          case 10: {
            // Bit 0 records that methods_ has been replaced by a fresh ArrayList. Only the first
            // method entry allocates the list, and later entries append to it. A repeated field
            // may appear in several non-adjacent chunks and still forms one list.
            if ((mutable_bitField0_ & 0x00000001) == 0) {
              methods_ = new ArrayList<MethodReference>();
              mutable_bitField0_ |= 0x00000001;
            }
            methods_.add(input.readMessage(MethodReference.parser(), extensions));
            break;
          }
          default: {
            // Fields this type does not know are kept in unknownFields so that writeTo emits them
            // again. A false return means an end-group tag, which ends this message.
            if (!parseUnknownField(input, unknownFields,
                extensions, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly parsed message travels with the exception. The finally block still runs first,
      // so the unfinished message already has a read-only list and built unknown fields.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // The list is wrapped only if one was allocated. With no method entries, methods_ stays the
      // empty list set by this().
      if ((mutable_bitField0_ & 0x00000001) == 0x00000001) {
        methods_ = Collections.unmodifiableList(methods_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor getDescriptor() {
    return ClientCallbackProto.methodListDescriptor;
  }

  @Override
  protected final FieldAccessorTable
      internalGetFieldAccessorTable() {
    return ClientCallbackProto.methodListFieldAccessorTable
        .ensureFieldAccessorsInitialized(
            MethodList.class, MethodListBuilder.class);
  }

  private static final int METHODS_FIELD_NUMBER = 1;
  private List<MethodReference> methods_;

  /**
   * <pre>
   *Represents a list of methods as MethodReference objects.
   * </pre>
   */
  public final List<MethodReference> getMethodsList() {
    return methods_;
  }
  /**
   * <pre>
   *Represents a list of methods as MethodReference objects.
   * </pre>
   */
  public final List<? extends AnalysisResponseOrBuilder>
      getMethodsOrBuilderList() {
    return methods_;
  }
  /**
   * <pre>
   *Represents a list of methods as MethodReference objects.
   * </pre>
   */
  public final int getMethodsCount() {
    return methods_.size();
  }
  /**
   * <pre>
   *Represents a list of methods as MethodReference objects.
   * </pre>
   */
  public final MethodReference getMethods(int index) {
    return methods_.get(index);
  }
  /**
   * <pre>
   *Represents a list of methods as MethodReference objects.
   * </pre>
   */
  public final AnalysisResponseOrBuilder getMethodsOrBuilder(
      int index) {
    return methods_.get(index);
  }

  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    // The cached byte holds -1 for not yet checked, 0 for false and 1 for true. This type has no
    // required fields, so the check always settles on 1.
    if (isInitialized == 1) {return true;}
    if (isInitialized == 0) {return false;}

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public final void writeTo(CodedOutputStream output)
      throws java.io.IOException {
    // Entries are written in list order as field 1, and unknown fields are written after them.
    for (int i = 0; i < methods_.size(); i++) {
      output.writeMessage(1, methods_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public final int getSerializedSize() {
    // A cached size of -1 means not yet computed. Caching is sound only because a built message
    // does not change.
    int size = memoizedSize;
    if (size != -1) {return size;}

    size = 0;
    for (int i = 0; i < methods_.size(); i++) {
      // Each entry costs one tag byte, a varint length and the entry's own bytes. An entry of 5
      // bytes therefore adds 1 + 1 + 5 = 7.
      size += CodedOutputStream
        .computeMessageSize(1, methods_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    // Objects of other types are left to the base class comparison.
    if (!(obj instanceof MethodList)) {
      return super.equals(obj);
    }
    MethodList other = (MethodList) obj;

    boolean result = true;
    result = result && getMethodsList()
        .equals(other.getMethodsList());
    result = result && unknownFields.equals(other.unknownFields);
    return result;
  }

  @Override
  public final int hashCode() {
    // A cached value of 0 means not yet computed. A hash that really comes out as 0 is recomputed
    // on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // An empty list adds nothing to the hash, so an empty list and an absent field hash the same.
    if (getMethodsCount() > 0) {
      hash = (37 * hash) + METHODS_FIELD_NUMBER;
      hash = (53 * hash) + getMethodsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Parses an {@link MethodList} object from the provided byte buffer.
   * @param data - data
   * @return MethodList instance
   * @throws InvalidProtocolBufferException if the bytes cannot be parsed into
   * {@link MethodList}.
   */
  public static MethodList parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return parserInstance.parseFrom(data);
  }

  /**
   * Parses an {@link MethodList} object from the provided bytes and extension registry.
   * @param data - data
   * @param extensionRegistry - extension registry
   * @return MethodList instance
   * @throws InvalidProtocolBufferException if the bytes cannot be parsed into
   * {@link MethodList}.
   */
  public static MethodList parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parserInstance.parseFrom(data, extensionRegistry);
  }

  /**
   * Parses an {@link MethodList} object from the provided bytes.
   * @param data - data
   * @return MethodList instance
   * @throws InvalidProtocolBufferException if the bytes cannot be parsed into
   * {@link MethodList}.
   */
  public static MethodList parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return parserInstance.parseFrom(data);
  }

  /**
   * Parses an {@link MethodList} object from the provided bytes and extension registry.
   * @param data - data
   * @param extensionRegistry - extension registry
   * @return MethodList instance
   * @throws InvalidProtocolBufferException if the bytes cannot be parsed into
   * {@link MethodList}.
   */
  public static MethodList parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parserInstance.parseFrom(data, extensionRegistry);
  }

  /**
   * Parses an {@link MethodList} object from the provided bytes.
   * @param data - data
   * @return MethodList instance
   * @throws InvalidProtocolBufferException if the bytes cannot be parsed into
   * {@link MethodList}.
   */
  public static MethodList parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return parserInstance.parseFrom(data);
  }

  /**
   * Parses an {@link MethodList} object from the provided bytes and extension registry.
   * @param data - data
   * @param extensionRegistry - extension registry
   * @return MethodList instance
   * @throws InvalidProtocolBufferException if the bytes cannot be parsed into
   * {@link MethodList}.
   */
  public static MethodList parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parserInstance.parseFrom(data, extensionRegistry);
  }

  /**
   * Parses an {@link MethodList} object from the input stream.
   * @param input - input
   * @return MethodList instance
   * @throws IOException if reading the input fails.
   */
  public static MethodList parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(parserInstance, input);
  }

  /**
   * Parses an {@link MethodList} object from the input stream and extension registry.
   * @param input - input
   * @param extensionRegistry - extension registry
   * @return MethodList instance
   * @throws IOException if reading the input fails.
   */
  public static MethodList parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(parserInstance, input, extensionRegistry);
  }

  /**
   * Parses a delimited {@link MethodList} object from the input.
   * @param input - input
   * @return MethodList instance
   * @throws IOException if reading the input fails.
   */
  public static MethodList parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(parserInstance, input);
  }

  /**
   * Parses a delimited {@link MethodList} object from the input and extension registry.
   * @param input - input
   * @param extensionRegistry - extensionRegistry
   * @return MethodList instance
   * @throws IOException if reading the input fails.
   */
  public static MethodList parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(parserInstance, input, extensionRegistry);
  }

  /**
   * Parses an {@link MethodList} object from the provided coded input stream.
   * @param input - input
   * @return MethodList instance
   * @throws IOException if reading the input fails.
   */
  public static MethodList parseFrom(CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(parserInstance, input);
  }

  /**
   * Parses an {@link MethodList} object from the provided
   * coded input stream and extension registry.
   * @param input - input
   * @param extensionRegistry - extensionRegistry
   * @return MethodList instance
   * @throws IOException if reading the input fails.
   */
  public static MethodList parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(parserInstance, input, extensionRegistry);
  }

  @Override
  public final MethodList.MethodListBuilder newBuilderForType() {
    return newBuilder();
  }
  public static MethodList.MethodListBuilder newBuilder() {
    return defaultInstance.toBuilder();
  }
  public static MethodList.MethodListBuilder newBuilder(MethodList prototype) {
    return defaultInstance.toBuilder().mergeFromMethodList(prototype);
  }
  @Override
  public final MethodList.MethodListBuilder toBuilder() {
    // The default instance has nothing to copy, so it gets a bare builder without a merge.
    return (this == defaultInstance)
        ? new MethodList.MethodListBuilder()
            : new MethodList.MethodListBuilder().mergeFromMethodList(this);
  }

  @Override
  protected final MethodList.MethodListBuilder newBuilderForType(
      BuilderParent parent) {
    MethodList.MethodListBuilder builder = new MethodList.MethodListBuilder(parent);
    return builder;
  }
  public static final class MethodListBuilder extends
      GeneratedMessageV3.Builder<MethodListBuilder> implements AnalysisResponseOrBuilder {
    private int bitField0;

    @Override
    protected final FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ClientCallbackProto.methodListFieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MethodList.class, MethodList.MethodListBuilder.class);
    }

    // Construct using com.zalviren.cover.service.client.message.MethodList.newBuilder()
    private MethodListBuilder() {
      // Creates the field builder at once only when alwaysUseFieldBuilders is set. Otherwise the
      // plain list is used until a field builder is requested.
      maybeForceBuilderInitialization();
    }

    private MethodListBuilder(BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (MethodList.alwaysUseFieldBuilders) {
        getMethodsFieldBuilder();
      }
    }
    @Override
    public final MethodList.MethodListBuilder clear() {
      super.clear();
      if (methodsBuilder_ == null) {
        methods_ = Collections.emptyList();
        // The builder goes back to the shared empty list and gives up ownership, so the next write
        // allocates a new list.
        bitField0 = (bitField0 & ~0x00000001);
      } else {
        methodsBuilder_.clear();
      }
      return this;
    }

    @Override
    public final Descriptors.Descriptor
        getDescriptorForType() {
      return ClientCallbackProto.methodListDescriptor;
    }

    @Override
    public final MethodList getDefaultInstanceForType() {
      return MethodList.getDefaultInstance();
    }

    @Override
    public final MethodList build() {
      // This check never fails, because there are no required fields; it is kept for the Builder
      // contract.
      MethodList result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public final MethodList buildPartial() {
      MethodList result = new MethodList(this);
      if (methodsBuilder_ == null) {
        // The built message takes over this list. The bit is cleared so that the next edit on this
        // builder copies the list through ensureMethodsIsMutable instead of changing the list the
        // message now holds. For example: build a message, then add an entry; the builder gets a
        // new copy and the message still reports its old count.
        if (((bitField0 & 0x00000001) == 0x00000001)) {
          methods_ = Collections.unmodifiableList(methods_);
          bitField0 = (bitField0 & ~0x00000001);
        }
        result.methods_ = methods_;
      } else {
        result.methods_ = methodsBuilder_.build();
      }
      onBuilt();
      return result;
    }

    @Override
    public final MethodList.MethodListBuilder clone() {
      return super.clone();
    }
    @Override
    public final MethodList.MethodListBuilder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public final MethodList.MethodListBuilder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public final MethodList.MethodListBuilder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public final MethodList.MethodListBuilder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public final MethodList.MethodListBuilder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public final MethodList.MethodListBuilder mergeFrom(
        Message other) {
      if (other instanceof MethodList) {
        return mergeFromMethodList((MethodList)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merges of {@link MethodList} messages.
     *
     * @param other - other MethodList
     * @return MethodListBuilder instance
     */
    public final MethodList.MethodListBuilder mergeFromMethodList(MethodList other) {
      // Merging the shared default instance changes nothing, so it returns at once.
      if (other == MethodList.getDefaultInstance()) {
        return this;
      }
      if (methodsBuilder_ == null) {
        if (!other.methods_.isEmpty()) {
          // An empty builder list simply shares the other message's read-only list. The cleared
          // bit forces a copy before any later write.
          if (methods_.isEmpty()) {
            methods_ = other.methods_;
            bitField0 = (bitField0 & ~0x00000001);
          } else {
            ensureMethodsIsMutable();
            methods_.addAll(other.methods_);
          }
          onChanged();
        }
      } else {
        if (!other.methods_.isEmpty()) {
          if (methodsBuilder_.isEmpty()) {
            // An empty field builder is discarded so that the other list can be shared without
            // copying. The field builder is recreated only when alwaysUseFieldBuilders is set.
            methodsBuilder_.dispose();
            methodsBuilder_ = null;
            methods_ = other.methods_;
            bitField0 = (bitField0 & ~0x00000001);
            methodsBuilder_ = MethodList.alwaysUseFieldBuilders ?
                getMethodsFieldBuilder() : null;
          } else {
            methodsBuilder_.addAllMessages(other.methods_);
          }
        }
      }
      // Unknown fields are merged on every path, whether or not the other message had method
      // entries.
      mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * Appends the given method references to the list.
     *
     * @param values the references to add.
     * @return this builder.
     */
    public final MethodList.MethodListBuilder addAllMethods(Iterable<? extends MethodReference> values) {
      if (methodsBuilder_ == null) {
        ensureMethodsIsMutable();
        for (MethodReference value : values) {
          methods_.add(value);
        }
        onChanged();
      } else {
        methodsBuilder_.addAllMessages(values);
      }
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public final MethodList.MethodListBuilder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      MethodList parsedMessage = null;
      try {
        parsedMessage = parserInstance
            .parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Whatever was parsed before the failure is still merged in the finally block before the
        // exception is rethrown. This means the builder keeps the entries read up to the error.
        parsedMessage = (MethodList) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFromMethodList(parsedMessage);
        }
      }
      return this;
    }

    private List<MethodReference> methods_ =
      Collections.emptyList();

    private void ensureMethodsIsMutable() {
      // Bit 0 set means methods_ is an ArrayList owned only by this builder and safe to change.
      // Otherwise it may be shared or read-only and must be copied first.
      if (!((bitField0 & 0x00000001) == 0x00000001)) {
        methods_ = new ArrayList<MethodReference>(methods_);
          bitField0 |= 0x00000001;
       }
    }

    private RepeatedFieldBuilderV3<
        MethodReference, MethodReference.Builder,
        AnalysisResponseOrBuilder> methodsBuilder_;

    private RepeatedFieldBuilderV3<
        MethodReference, MethodReference.Builder,
        AnalysisResponseOrBuilder>
        getMethodsFieldBuilder() {
      // Once the field builder exists it owns the entries and methods_ becomes null. From then on
      // every access must go through methodsBuilder_. The bit tells the field builder whether the
      // list it receives may be changed in place.
      if (methodsBuilder_ == null) {
        methodsBuilder_ = new RepeatedFieldBuilderV3<
            MethodReference, MethodReference.Builder,
            AnalysisResponseOrBuilder>(
                methods_,
                ((bitField0 & 0x00000001) == 0x00000001),
                getParentForChildren(),
                isClean());
        methods_ = null;
      }
      return methodsBuilder_;
    }
    @Override
    public final MethodList.MethodListBuilder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final MethodList.MethodListBuilder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  /**
   * This is assigned in the static block at the end of the class and is shared by newBuilder and
   * getDefaultInstance.
   */
  private static final MethodList defaultInstance;

  private static final Parser<MethodList>
          parserInstance = new AbstractParser<MethodList>() {
    @Override
    public MethodList parsePartialFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse creates a new message, even for empty input.
      return new MethodList(input, extensionRegistry);
    }
  };

  @Override
  public final Parser<MethodList> getParserForType() {
    return parserInstance;
  }

  /**
   * Returns the parser for this type.
   *
   * @return Parser for MethodList.
   */
  public static Parser<MethodList> parser() {
    return parserInstance;
  }

  /**
   * Returns the default instance of Method list.
   *
   * @return The default instance of {@link MethodList}.
   */
  public static MethodList getDefaultInstance() {
    return defaultInstance;
  }

  @Override
  public final MethodList getDefaultInstanceForType() {
    return defaultInstance;
  }

  static {
    defaultInstance = new MethodList();
  }
}
