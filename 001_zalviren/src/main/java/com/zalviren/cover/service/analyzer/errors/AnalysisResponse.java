/*
 * Holds an analysis result as a protocol-buffers message: two flags, a list of method identifiers,
 * a statistics string, nested test cases that each carry one JSON string, an error JSON string and
 * a list of warning JSON strings. Bytes come in through the static parseFrom methods, which hand a
 * CodedInputStream to PARSER; PARSER calls the stream constructor, which reads tagged fields one
 * by one and then freezes the lists. writeTo and getSerializedSize go the other way and skip
 * default values. Instances don't change once built, which is what lets the size and hash be
 * cached. All edits go through AnalysisResponseBuilder, which copies shared lists before its first
 * write and hands them to a new message in buildPartial.
 */
package com.zalviren.cover.service.analyzer.errors;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class AnalysisResponse extends
    GeneratedMessageV3 implements
    AnalysisResponseOrBuilder {
  // Use AnalysisResponse.newBuilder() to construct.
  private AnalysisResponse(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Sets every field to its proto3 default: false flags, empty strings and shared immutable empty
   * lists. Both DEFAULT_INSTANCE and the parsing constructor start from this state.
   */
  private AnalysisResponse() {
    present_ = false;
    success_ = false;
    methodIdentifiers_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    analysisStatistics_ = "";
    testCases_ = java.util.Collections.emptyList();
    errorJson_ = "";
    warningsJson_ = com.google.protobuf.LazyStringArrayList.EMPTY;
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parses one message. It reads tags until it gets tag 0 (end of input) or a tag that
   * parseUnknownFieldProto3 declines. A tag is the field number shifted left three bits, ORed with
   * the wire type, so field 3 as length-delimited (type 2) is 3<<3|2 = 26. Scalar and string
   * fields keep the last value seen, and repeated fields append.
   */
  private AnalysisResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // Marks which repeated lists have been swapped for a fresh mutable list during this parse:
    // 0x04 is method identifiers, 0x10 test cases and 0x40 warnings.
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
          // Field 1 as a varint: 1<<3|0 = 8. Field 2 likewise gives 16.
          case 8: {

            present_ = input.readBool();
            break;
          }
          case 16: {

            success_ = input.readBool();
            break;
          }
          // The first element replaces the shared unmodifiable EMPTY list with a new list and sets
          // bit 0x04. Later elements reuse that list.
          case 26: {
            java.lang.String s = input.readStringRequireUtf8();
            if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
              methodIdentifiers_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000004;
            }
            methodIdentifiers_.add(s);
            break;
          }
          // If field 4 appears more than once, the later value overwrites the earlier one rather
          // than causing a failure.
          case 34: {
            java.lang.String s = input.readStringRequireUtf8();

            analysisStatistics_ = s;
            break;
          }
          // Each field-5 entry is a length-delimited nested TestCase. It is read by TestCase's own
          // parser with the same extension registry.
          case 42: {
            if (!((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
              testCases_ = new java.util.ArrayList<TestCase>();
              mutable_bitField0_ |= 0x00000010;
            }
            testCases_.add(
                input.readMessage(TestCase.parser(), extensionRegistry));
            break;
          }
          case 50: {
            java.lang.String s = input.readStringRequireUtf8();

            errorJson_ = s;
            break;
          }
          // Warnings use the same lazy list setup as method identifiers, under bit 0x40.
          case 58: {
            java.lang.String s = input.readStringRequireUtf8();
            if (!((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
              warningsJson_ = new com.google.protobuf.LazyStringArrayList();
              mutable_bitField0_ |= 0x00000040;
            }
            warningsJson_.add(s);
            break;
          }
          // Unrecognised field numbers are kept in unknownFields so that writeTo can write them
          // out again. A false return stops the loop.
          default: {
            if (!parseUnknownFieldProto3(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly built message, so a caller such as the builder's mergeFrom can still
      // recover the fields read so far.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O errors are wrapped, so this constructor only ever throws
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so both finished and unfinished messages expose only
      // read-only lists. A list still at its EMPTY default is already read-only and needs no
      // wrapping.
      if (((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
        methodIdentifiers_ = methodIdentifiers_.getUnmodifiableView();
      }
      if (((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
        testCases_ = java.util.Collections.unmodifiableList(testCases_);
      }
      if (((mutable_bitField0_ & 0x00000040) == 0x00000040)) {
        warningsJson_ = warningsJson_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Schema descriptor held by AnalysisResultProto. hashCode mixes it in, and reflection uses it.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return AnalysisResultProto.analysisResponseDescriptor;
  }

  /**
   * Reflection table, initialized for this class and its builder on first use.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return AnalysisResultProto.analysisResponseFieldAccessorTable
        .ensureFieldAccessorsInitialized(
            AnalysisResponse.class, AnalysisResponse.AnalysisResponseBuilder.class);
  }

  public static final int PRESENT_FIELD_NUMBER = 1;
  private boolean present_;
  public boolean getPresent() {
    return present_;
  }

  public static final int SUCCESS_FIELD_NUMBER = 2;
  private boolean success_;
  public boolean getSuccess() {
    return success_;
  }

  public static final int METHOD_IDENTIFIERS_FIELD_NUMBER = 3;
  /**
   * Elements may be held as String or as UTF-8 ByteString. get and getByteString convert between
   * the two forms as needed.
   */
  private com.google.protobuf.LazyStringList methodIdentifiers_;
  public com.google.protobuf.ProtocolStringList
      getMethodIdentifiersList() {
    return methodIdentifiers_;
  }
  public int getMethodIdentifiersCount() {
    return methodIdentifiers_.size();
  }
  public String getMethodIdentifiers(int index) {
    return methodIdentifiers_.get(index);
  }
  public com.google.protobuf.ByteString
      getMethodIdentifiersBytes(int index) {
    return methodIdentifiers_.getByteString(index);
  }

  public static final int ANALYSIS_STATISTICS_FIELD_NUMBER = 4;
  /**
   * Holds either a String or a ByteString. It is volatile so that a converted form cached by one
   * thread is seen by others. Each getter leaves the field in the form it last produced, but the
   * text never changes.
   */
  private volatile Object analysisStatistics_;
  /**
   * On the first call, decodes the parser's bytes as UTF-8 and caches the String. The parser used
   * readStringRequireUtf8, so those bytes are valid UTF-8.
   */
  public String getAnalysisStatistics() {
    Object ref = analysisStatistics_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      analysisStatistics_ = s;
      return s;
    }
  }
  /**
   * Inverse of the getter: encodes a String once and caches the bytes. writeTo and
   * getSerializedSize call this to test for emptiness.
   */
  public com.google.protobuf.ByteString
      getAnalysisStatisticsBytes() {
    Object ref = analysisStatistics_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b =
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      analysisStatistics_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int TEST_CASES_FIELD_NUMBER = 5;
  /**
   * Either the EMPTY list or a read-only list, set by the parser or by buildPartial.
   */
  private List<TestCase> testCases_;
  public List<TestCase> getTestCasesList() {
    return testCases_;
  }
  /**
   * Returns the same list as getTestCasesList, seen through the interface that TestCase also
   * implements.
   */
  public List<? extends AnalysisResponseOrBuilder>
      getTestCasesOrBuilderList() {
    return testCases_;
  }
  public int getTestCasesCount() {
    return testCases_.size();
  }
  public TestCase getTestCases(int index) {
    return testCases_.get(index);
  }
  public AnalysisResponseOrBuilder getTestCasesOrBuilder(
      int index) {
    return testCases_.get(index);
  }

  public static final int ERROR_JSON_FIELD_NUMBER = 6;
  /**
   * Uses the same String/ByteString caching as analysisStatistics_.
   */
  private volatile Object errorJson_;
  public String getErrorJson() {
    Object ref = errorJson_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      errorJson_ = s;
      return s;
    }
  }
  public com.google.protobuf.ByteString
      getErrorJsonBytes() {
    Object ref = errorJson_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b =
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      errorJson_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int WARNINGS_JSON_FIELD_NUMBER = 7;
  /**
   * Warning JSON strings, one per element, with the same lazy conversion as methodIdentifiers_.
   */
  private com.google.protobuf.LazyStringList warningsJson_;
  public com.google.protobuf.ProtocolStringList
      getWarningsJsonList() {
    return warningsJson_;
  }
  public int getWarningsJsonCount() {
    return warningsJson_.size();
  }
  public String getWarningsJson(int index) {
    return warningsJson_.get(index);
  }
  public com.google.protobuf.ByteString
      getWarningsJsonBytes(int index) {
    return warningsJson_.getByteString(index);
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  /**
   * No field is required, so the check always records and returns true. For the same reason, build
   * never throws.
   */
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes fields in field-number order, skipping false flags and empty strings as proto3
   * defaults; a default message therefore writes only its unknown fields. Unknown fields go last,
   * so a parse-then-write round trip keeps them.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (present_ != false) {
      output.writeBool(1, present_);
    }
    if (success_ != false) {
      output.writeBool(2, success_);
    }
    // Each element is written separately with tag 26. getRaw returns the stored form, so no
    // conversion is forced.
    for (int i = 0; i < methodIdentifiers_.size(); i++) {
      GeneratedMessageV3.writeString(output, 3, methodIdentifiers_.getRaw(i));
    }
    // getAnalysisStatisticsBytes caches the ByteString, so the writeString that follows writes
    // those bytes without encoding them again.
    if (!getAnalysisStatisticsBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 4, analysisStatistics_);
    }
    // Each test case is written as tag 42, then a length prefix, then its own bytes.
    for (int i = 0; i < testCases_.size(); i++) {
      output.writeMessage(5, testCases_.get(i));
    }
    if (!getErrorJsonBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 6, errorJson_);
    }
    for (int i = 0; i < warningsJson_.size(); i++) {
      GeneratedMessageV3.writeString(output, 7, warningsJson_.getRaw(i));
    }
    unknownFields.writeTo(output);
  }

  /**
   * Caches the result in memoizedSize, where -1 means not yet computed; the cache holds because
   * the message never changes. The result must match writeTo field for field, because it is used
   * to size buffers and length prefixes.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (present_ != false) {
      size += CodedOutputStream
        .computeBoolSize(1, present_);
    }
    if (success_ != false) {
      size += CodedOutputStream
        .computeBoolSize(2, success_);
    }
    {
      // For repeated strings, adds each element's length prefix and bytes, then one tag byte per
      // element; tags 26 and 58 are below 128, so each fits in one varint byte. For identifiers
      // "ab" and "c": (1+2) + (1+1) = 5 data bytes, plus 2 tag bytes, gives 7.
      int dataSize = 0;
      for (int i = 0; i < methodIdentifiers_.size(); i++) {
        dataSize += computeStringSizeNoTag(methodIdentifiers_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getMethodIdentifiersList().size();
    }
    if (!getAnalysisStatisticsBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(4, analysisStatistics_);
    }
    // Each nested test case costs its tag, its length prefix and its own serialized size.
    for (int i = 0; i < testCases_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(5, testCases_.get(i));
    }
    if (!getErrorJsonBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(6, errorJson_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < warningsJson_.size(); i++) {
        dataSize += computeStringSizeNoTag(warningsJson_.getRaw(i));
      }
      size += dataSize;
      size += 1 * getWarningsJsonList().size();
    }
    // Unknown fields count toward the size, since writeTo writes them out.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares field by field through the getters, so a String and a ByteString holding the same
   * text compare equal. Unknown fields are compared too. Objects of any other type go to the
   * superclass comparison.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof AnalysisResponse)) {
      return super.equals(obj);
    }
    AnalysisResponse other = (AnalysisResponse) obj;

    if (getPresent()
        != other.getPresent()) return false;
    if (getSuccess()
        != other.getSuccess()) return false;
    if (!getMethodIdentifiersList()
        .equals(other.getMethodIdentifiersList())) return false;
    if (!getAnalysisStatistics()
        .equals(other.getAnalysisStatistics())) return false;
    if (!getTestCasesList()
        .equals(other.getTestCasesList())) return false;
    if (!getErrorJson()
        .equals(other.getErrorJson())) return false;
    if (!getWarningsJsonList()
        .equals(other.getWarningsJsonList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Combines the descriptor and each field number with its value using fixed multipliers. Repeated
   * fields contribute only when non-empty, while flags and strings always do. Zero means not yet
   * computed, so a hash that happens to be zero is recomputed on every call.
   */
  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + PRESENT_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getPresent());
    hash = (37 * hash) + SUCCESS_FIELD_NUMBER;
    hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(
        getSuccess());
    if (getMethodIdentifiersCount() > 0) {
      hash = (37 * hash) + METHOD_IDENTIFIERS_FIELD_NUMBER;
      hash = (53 * hash) + getMethodIdentifiersList().hashCode();
    }
    hash = (37 * hash) + ANALYSIS_STATISTICS_FIELD_NUMBER;
    hash = (53 * hash) + getAnalysisStatistics().hashCode();
    if (getTestCasesCount() > 0) {
      hash = (37 * hash) + TEST_CASES_FIELD_NUMBER;
      hash = (53 * hash) + getTestCasesList().hashCode();
    }
    hash = (37 * hash) + ERROR_JSON_FIELD_NUMBER;
    hash = (53 * hash) + getErrorJson().hashCode();
    if (getWarningsJsonCount() > 0) {
      hash = (37 * hash) + WARNINGS_JSON_FIELD_NUMBER;
      hash = (53 * hash) + getWarningsJsonList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Parsing entry points. Each one delegates to PARSER, which calls the stream constructor. The
   * ByteBuffer, ByteString and byte-array forms report bad input as
   * InvalidProtocolBufferException.
   */
  public static AnalysisResponse parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AnalysisResponse parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AnalysisResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AnalysisResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AnalysisResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AnalysisResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream forms let underlying I/O errors surface as IOException.
   */
  public static AnalysisResponse parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AnalysisResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix, then exactly that many bytes as one message, so several messages
   * can be read back to back from one stream.
   */
  public static AnalysisResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static AnalysisResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static AnalysisResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AnalysisResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public AnalysisResponseBuilder newBuilderForType() { return newBuilder(); }
  /**
   * Returns a new empty builder; toBuilder on DEFAULT_INSTANCE skips the merge.
   */
  public static AnalysisResponseBuilder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Returns a builder pre-filled from prototype through mergeFromResponse, which copies only the
   * prototype's non-default fields.
   */
  public static AnalysisResponseBuilder newBuilder(AnalysisResponse prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFromResponse(prototype);
  }
  /**
   * The default instance holds only defaults, so merging it would change nothing and is skipped.
   */
  @Override
  public AnalysisResponseBuilder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new AnalysisResponseBuilder() : new AnalysisResponseBuilder().mergeFromResponse(this);
  }

  /**
   * Returns a builder tied to a parent builder, used when this message is edited as a nested
   * field, so changes notify that parent.
   */
  @Override
  protected AnalysisResponseBuilder newBuilderForType(
      BuilderParent parent) {
    AnalysisResponseBuilder builder = new AnalysisResponseBuilder(parent);
    return builder;
  }
  /**
   * Mutable counterpart that collects field values and produces AnalysisResponse instances. A
   * repeated list may be shared with a message or with another builder until its first write, when
   * an ensure...IsMutable method makes a private copy and sets the matching bit in bitField0_.
   * Test cases can instead live in testCasesBuilder_; from then on testCases_ is null.
   */
  public static final class AnalysisResponseBuilder extends
      com.google.protobuf.GeneratedMessageV3.Builder<AnalysisResponseBuilder> implements
      AnalysisResponseOrBuilder {

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AnalysisResultProto.analysisResponseFieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AnalysisResponse.class, AnalysisResponse.AnalysisResponseBuilder.class);
    }

    // Construct using AnalysisResponse.newBuilder()
    private AnalysisResponseBuilder() {
      maybeForceBuilderInitialization();
    }

    private AnalysisResponseBuilder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the library flag alwaysUseFieldBuilders is on, creates the test-case field builder up
     * front. Otherwise it is created on first need.
     */
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
        getTestCasesFieldBuilder();
      }
    }
    /**
     * Resets every field to its default and clears the ownership bits, so the next list write
     * copies again instead of touching the shared EMPTY list. An existing test-case field builder
     * is emptied rather than dropped, so testCases_ stays null.
     */
    @Override
    public AnalysisResponseBuilder clear() {
      super.clear();
      present_ = false;

      success_ = false;

      methodIdentifiers_ = com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000004);
      analysisStatistics_ = "";

      if (testCasesBuilder_ == null) {
        testCases_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000010);
      } else {
        testCasesBuilder_.clear();
      }
      errorJson_ = "";

      warningsJson_ = com.google.protobuf.LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000040);
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return AnalysisResultProto.analysisResponseDescriptor;
    }

    @Override
    public AnalysisResponse getDefaultInstanceForType() {
      return AnalysisResponse.getDefaultInstance();
    }

    /**
     * isInitialized always returns true, so this never throws and behaves like buildPartial.
     */
    @Override
    public AnalysisResponse build() {
      AnalysisResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Copies each field into a new message. Each list this builder owns is first made read-only
     * and its bit is cleared, so the message and the builder share that list. Any later add
     * through the builder then copies it first and leaves the built message unchanged. Strings are
     * passed in whatever String or ByteString form they are held in.
     */
    @Override
    public AnalysisResponse buildPartial() {
      AnalysisResponse result = new AnalysisResponse(this);
      result.present_ = present_;
      result.success_ = success_;
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        methodIdentifiers_ = methodIdentifiers_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000004);
      }
      result.methodIdentifiers_ = methodIdentifiers_;
      result.analysisStatistics_ = analysisStatistics_;
      if (testCasesBuilder_ == null) {
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          testCases_ = java.util.Collections.unmodifiableList(testCases_);
          bitField0_ = (bitField0_ & ~0x00000010);
        }
        result.testCases_ = testCases_;
      } else {
        // With a field builder in use, the test-case list is built from it, and any open nested
        // builders are built with it.
        result.testCases_ = testCasesBuilder_.build();
      }
      result.errorJson_ = errorJson_;
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        warningsJson_ = warningsJson_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000040);
      }
      result.warningsJson_ = warningsJson_;
      { onBuilt(); }
      return result;
    }

    @Override
    public AnalysisResponseBuilder clone() {
      return super.clone();
    }
    /**
     * These overrides only narrow the return type for chaining; the behaviour comes from the
     * superclass.
     */
    @Override
    public AnalysisResponseBuilder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public AnalysisResponseBuilder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public AnalysisResponseBuilder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public AnalysisResponseBuilder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public AnalysisResponseBuilder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    /**
     * Uses the typed merge for AnalysisResponse. Any other message type goes through the
     * superclass's reflective merge.
     */
    @Override
    public AnalysisResponseBuilder mergeFrom(com.google.protobuf.Message other) {
      if (other instanceof AnalysisResponse) {
        return mergeFromResponse((AnalysisResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Flags and strings are copied only when other's value is non-default, so a merge can't reset
     * true to false or a string to empty. Repeated fields are appended, duplicates kept: ["a"]
     * merged with ["b","c"] gives ["a","b","c"]. When this builder's list is empty, it takes
     * other's list by reference with the bit cleared, so the first later write makes a copy.
     */
    public AnalysisResponseBuilder mergeFromResponse(AnalysisResponse other) {
      // The default instance holds only defaults, so merging it does nothing.
      if (other == AnalysisResponse.getDefaultInstance()) return this;
      if (other.getPresent() != false) {
        setPresent(other.getPresent());
      }
      if (other.getSuccess() != false) {
        setSuccess(other.getSuccess());
      }
      if (!other.methodIdentifiers_.isEmpty()) {
        if (methodIdentifiers_.isEmpty()) {
          methodIdentifiers_ = other.methodIdentifiers_;
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          ensureMethodIdentifiersIsMutable();
          methodIdentifiers_.addAll(other.methodIdentifiers_);
        }
        onChanged();
      }
      // Copies the stored form directly, so a ByteString from a parsed message is passed on as it
      // is.
      if (!other.getAnalysisStatistics().isEmpty()) {
        analysisStatistics_ = other.analysisStatistics_;
        onChanged();
      }
      if (testCasesBuilder_ == null) {
        if (!other.testCases_.isEmpty()) {
          if (testCases_.isEmpty()) {
            testCases_ = other.testCases_;
            bitField0_ = (bitField0_ & ~0x00000010);
          } else {
            ensureTestCasesIsMutable();
            testCases_.addAll(other.testCases_);
          }
          onChanged();
        }
      } else {
        // If a field builder exists but is empty, it is discarded and other's list is taken
        // directly. A new field builder is created only if alwaysUseFieldBuilders requires one.
        // Otherwise other's messages are appended to the existing field builder.
        if (!other.testCases_.isEmpty()) {
          if (testCasesBuilder_.isEmpty()) {
            testCasesBuilder_.dispose();
            testCasesBuilder_ = null;
            testCases_ = other.testCases_;
            bitField0_ = (bitField0_ & ~0x00000010);
            testCasesBuilder_ =
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getTestCasesFieldBuilder() : null;
          } else {
            testCasesBuilder_.addAllMessages(other.testCases_);
          }
        }
      }
      if (!other.getErrorJson().isEmpty()) {
        errorJson_ = other.errorJson_;
        onChanged();
      }
      if (!other.warningsJson_.isEmpty()) {
        if (warningsJson_.isEmpty()) {
          warningsJson_ = other.warningsJson_;
          bitField0_ = (bitField0_ & ~0x00000040);
        } else {
          ensureWarningsJsonIsMutable();
          warningsJson_.addAll(other.warningsJson_);
        }
        onChanged();
      }
      // Unknown fields are merged too, so unrecognised data survives a parse, merge and write.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * There are no required fields, so a builder is always complete.
     */
    @Override
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Parses one whole message from the stream and merges it in. If parsing fails, the finally
     * block still merges the partial message attached to the exception before it is rethrown, so
     * fields read before the error stay in this builder. unwrapIOException rethrows an underlying
     * I/O error as its own type.
     */
    @Override
    public AnalysisResponseBuilder mergeFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      AnalysisResponse parsedResponse = null;
      try {
        parsedResponse = AnalysisResponse.parser().parsePartialFrom(input, extensionRegistry);
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        parsedResponse = (AnalysisResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedResponse != null) {
          mergeFromResponse(parsedResponse);
        }
      }
      return this;
    }
    // Bits 0x04, 0x10 and 0x40 mark the repeated fields that hold a private mutable copy.
    private int bitField0_;

    private boolean present_ ;
    /**
     * False is stored like any value, but writeTo omits it, so false and unset look the same on
     * the wire.
     */
    public AnalysisResponseBuilder setPresent(boolean value) {

      present_ = value;
      onChanged();
      return this;
    }

    private boolean success_ ;
    public AnalysisResponseBuilder setSuccess(boolean value) {

      success_ = value;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared immutable EMPTY list, with bit 0x04 clear until a private copy exists.
     */
    private com.google.protobuf.LazyStringList methodIdentifiers_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    /**
     * Copy-on-write guard: before the first change made here, copies the current list, which may
     * be EMPTY, a built message's list or a list taken over by a merge.
     */
    private void ensureMethodIdentifiersIsMutable() {
      if (!((bitField0_ & 0x00000004) == 0x00000004)) {
        methodIdentifiers_ = new com.google.protobuf.LazyStringArrayList(methodIdentifiers_);
        bitField0_ |= 0x00000004;
      }
    }
    /**
     * Appends every value in order after making the list private. Duplicates are kept.
     */
    public AnalysisResponseBuilder addAllMethodIdentifiers(
        Iterable<String> values) {
      ensureMethodIdentifiersIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, methodIdentifiers_);
      onChanged();
      return this;
    }

    /**
     * Holds a String from the setter, or whichever form a merge copied from another message.
     */
    private Object analysisStatistics_ = "";
    /**
     * Throws on null. An empty string means no value, and writeTo then omits it.
     */
    public AnalysisResponseBuilder setAnalysisStatistics(
        String value) {
      if (value == null) { throw new NullPointerException(); }

      analysisStatistics_ = value;
      onChanged();
      return this;
    }

    /**
     * Read only while testCasesBuilder_ is null. Once the field builder exists, this is set to
     * null.
     */
    private List<TestCase> testCases_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write guard for testCases_ under bit 0x10, working the same way as for method
     * identifiers.
     */
    private void ensureTestCasesIsMutable() {
      if (!((bitField0_ & 0x00000010) == 0x00000010)) {
        testCases_ = new java.util.ArrayList<TestCase>(testCases_);
        bitField0_ |= 0x00000010;
       }
    }

    /**
     * Created lazily by getTestCasesFieldBuilder. Once it exists, it holds the test cases.
     */
    private com.google.protobuf.RepeatedFieldBuilderV3<
        TestCase, TestCase.TestCaseBuilder, AnalysisResponseOrBuilder> testCasesBuilder_;

    /**
     * Appends an empty TestCase and returns its builder; edits to that builder appear in the list
     * when this builder is built. Calling this switches the field into builder mode.
     */
    public TestCase.TestCaseBuilder addTestCasesBuilder() {
      return getTestCasesFieldBuilder().addBuilder(
          TestCase.getDefaultInstance());
    }
    /**
     * Moves testCases_ into a RepeatedFieldBuilderV3, passing the parent to notify and whether the
     * list is already a private copy, so it knows whether to copy before writing. Afterwards
     * testCases_ is null, so every later test-case path must go through testCasesBuilder_.
     */
    private com.google.protobuf.RepeatedFieldBuilderV3<
        TestCase, TestCase.TestCaseBuilder, AnalysisResponseOrBuilder>
        getTestCasesFieldBuilder() {
      if (testCasesBuilder_ == null) {
        testCasesBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
                TestCase, TestCase.TestCaseBuilder, AnalysisResponseOrBuilder>(
                testCases_,
                ((bitField0_ & 0x00000010) == 0x00000010),
                getParentForChildren(),
                isClean());
        testCases_ = null;
      }
      return testCasesBuilder_;
    }

    /**
     * Follows the same rules as analysisStatistics_: non-null on set, and an empty value is
     * omitted on write.
     */
    private Object errorJson_ = "";
    public AnalysisResponseBuilder setErrorJson(
        String value) {
      if (value == null) { throw new NullPointerException(); }

      errorJson_ = value;
      onChanged();
      return this;
    }

    /**
     * Warning list with its own copy-on-write guard under bit 0x40.
     */
    private com.google.protobuf.LazyStringList warningsJson_ = com.google.protobuf.LazyStringArrayList.EMPTY;
    private void ensureWarningsJsonIsMutable() {
      if (!((bitField0_ & 0x00000040) == 0x00000040)) {
        warningsJson_ = new com.google.protobuf.LazyStringArrayList(warningsJson_);
        bitField0_ |= 0x00000040;
      }
    }
    public AnalysisResponseBuilder addAllWarningsJson(
        Iterable<String> values) {
      ensureWarningsJsonIsMutable();
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, warningsJson_);
      onChanged();
      return this;
    }
    /**
     * Passes unknown fields to the superclass's proto3 setter.
     */
    @Override
    public final AnalysisResponseBuilder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFieldsProto3(unknownFields);
    }

    @Override
    public final AnalysisResponseBuilder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }

  }

  /**
   * Shared all-defaults instance, created once when the class loads. newBuilder, toBuilder and
   * mergeFromResponse compare against it by identity.
   */
  private static final AnalysisResponse DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new AnalysisResponse();
  }

  public static AnalysisResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parser shared by every parseFrom call. parsePartialFrom builds through the stream constructor;
   * the inherited parseFrom methods add the initialization check, which always passes here.
   */
  private static final com.google.protobuf.Parser<AnalysisResponse>
      PARSER = new com.google.protobuf.AbstractParser<AnalysisResponse>() {
    @Override
    public AnalysisResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new AnalysisResponse(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<AnalysisResponse> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<AnalysisResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public AnalysisResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Nested message with a single string field, json (field 1). It follows the same parse, write,
   * cache and builder patterns as the outer message.
   */
  public static final class TestCase extends
      GeneratedMessageV3 implements
      AnalysisResponseOrBuilder {
    // Use TestCase.newBuilder() to construct.
    private TestCase(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    private TestCase() {
      json_ = "";
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads tags until tag 0. Tag 10 is field 1, length-delimited (1<<3|2). If the field repeats,
     * the later string overwrites the earlier one, and everything else is kept as unknown fields.
     */
    private TestCase(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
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
            case 10: {
              java.lang.String s = input.readStringRequireUtf8();

              json_ = s;
              break;
            }
            default: {
              if (!parseUnknownFieldProto3(
                  input, unknownFields, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Runs on failure too, so the partial TestCase attached to the exception carries its
        // unknown fields.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return AnalysisResultProto.testCaseDescriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AnalysisResultProto.testCaseFieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AnalysisResponse.TestCase.class, AnalysisResponse.TestCase.TestCaseBuilder.class);
    }

    public static final int JSON_FIELD_NUMBER = 1;
    /**
     * Holds a String or a ByteString, converted and cached by the two getters below. It is
     * volatile so the cached form is visible across threads.
     */
    private volatile Object json_;
    public String getJson() {
      Object ref = json_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        com.google.protobuf.ByteString bs =
                (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        json_ = s;
        return s;
      }
    }
    public com.google.protobuf.ByteString
        getJsonBytes() {
      Object ref = json_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b =
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        json_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * Same -1/1/0 cache as in the outer class. With no required fields, it always ends at 1.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes json only when it is non-empty, then any unknown fields, so an empty TestCase writes
     * no bytes beyond its unknown fields.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (!getJsonBytes().isEmpty()) {
        GeneratedMessageV3.writeString(output, 1, json_);
      }
      unknownFields.writeTo(output);
    }

    /**
     * Cached like the outer size. For json "abc" it is 1 tag byte + 1 length byte + 3 bytes = 5.
     */
    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (!getJsonBytes().isEmpty()) {
        size += GeneratedMessageV3.computeStringSize(1, json_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Two test cases are equal when their json text and unknown fields match.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof TestCase)) {
        return super.equals(obj);
      }
      TestCase other = (TestCase) obj;

      if (!getJson()
          .equals(other.getJson())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Uses the same scheme as the outer hashCode, with json always included.
     */
    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      hash = (37 * hash) + JSON_FIELD_NUMBER;
      hash = (53 * hash) + getJson().hashCode();
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Parsing entry points, each delegating to TestCase's own PARSER.
     */
    public static TestCase parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TestCase parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TestCase parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TestCase parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TestCase parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static TestCase parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TestCase parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static TestCase parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static TestCase parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static TestCase parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static TestCase parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static TestCase parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public TestCaseBuilder newBuilderForType() { return newBuilder(); }
    public static TestCaseBuilder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static TestCaseBuilder newBuilder(AnalysisResponse.TestCase prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFromTestCase(prototype);
    }
    @Override
    public TestCaseBuilder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new TestCaseBuilder() : new TestCaseBuilder().mergeFromTestCase(this);
    }

    @Override
    protected TestCaseBuilder newBuilderForType(
        BuilderParent parent) {
      TestCaseBuilder builder = new TestCaseBuilder(parent);
      return builder;
    }
    /**
     * Builder for TestCase, holding one json value. build always succeeds, because isInitialized
     * returns true.
     */
    public static final class TestCaseBuilder extends
        com.google.protobuf.GeneratedMessageV3.Builder<TestCaseBuilder> implements
        AnalysisResponseOrBuilder {

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return AnalysisResultProto.testCaseFieldAccessorTable
            .ensureFieldAccessorsInitialized(
                AnalysisResponse.TestCase.class, AnalysisResponse.TestCase.TestCaseBuilder.class);
      }

      // Construct using AnalysisResponse.TestCase.newBuilder()
      private TestCaseBuilder() {
        maybeForceBuilderInitialization();
      }

      private TestCaseBuilder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * TestCase has no nested message fields, so nothing is created even when
       * alwaysUseFieldBuilders is set.
       */
      private void maybeForceBuilderInitialization() {
        if (com.google.protobuf.GeneratedMessageV3
                .alwaysUseFieldBuilders) {
        }
      }
      @Override
      public TestCaseBuilder clear() {
        super.clear();
        json_ = "";

        return this;
      }

      @Override
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return AnalysisResultProto.testCaseDescriptor;
      }

      @Override
      public TestCase getDefaultInstanceForType() {
        return AnalysisResponse.TestCase.getDefaultInstance();
      }

      @Override
      public AnalysisResponse.TestCase build() {
        AnalysisResponse.TestCase result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies json into a new TestCase in whatever String or ByteString form the builder holds.
       */
      @Override
      public AnalysisResponse.TestCase buildPartial() {
        AnalysisResponse.TestCase result = new AnalysisResponse.TestCase(this);
        result.json_ = json_;
        { onBuilt(); }
        return result;
      }

      @Override
      public TestCaseBuilder clone() {
        return super.clone();
      }
      @Override
      public TestCaseBuilder setField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public TestCaseBuilder clearField(
          com.google.protobuf.Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public TestCaseBuilder clearOneof(
          com.google.protobuf.Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public TestCaseBuilder setRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public TestCaseBuilder addRepeatedField(
          com.google.protobuf.Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public TestCaseBuilder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof AnalysisResponse.TestCase) {
          return mergeFromTestCase((AnalysisResponse.TestCase)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Copies json only when other's is non-empty, so a merge can't blank an existing value.
       * Unknown fields are merged afterwards.
       */
      public TestCaseBuilder mergeFromTestCase(AnalysisResponse.TestCase other) {
        if (other == AnalysisResponse.TestCase.getDefaultInstance()) return this;
        if (!other.getJson().isEmpty()) {
          json_ = other.json_;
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
       * As in the outer builder, a failed parse still merges the partial TestCase before the
       * exception is rethrown.
       */
      @Override
      public TestCaseBuilder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        AnalysisResponse.TestCase parsedResponse = null;
        try {
          parsedResponse = AnalysisResponse.TestCase.parser().parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedResponse = (AnalysisResponse.TestCase) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedResponse != null) {
            mergeFromTestCase(parsedResponse);
          }
        }
        return this;
      }

      private Object json_ = "";
      /**
       * Throws on null. Use the empty string to leave json unset, and writeTo then omits it.
       */
      public TestCaseBuilder setJson(
          String value) {
        if (value == null) { throw new NullPointerException(); }

        json_ = value;
        onChanged();
        return this;
      }
      @Override
      public final TestCaseBuilder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFieldsProto3(unknownFields);
      }

      @Override
      public final TestCaseBuilder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }

    }

    /**
     * Shared default TestCase, compared by identity in toBuilder and mergeFromTestCase.
     */
    private static final TestCase DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new TestCase();
    }

    public static TestCase getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Used by AnalysisResponse's stream constructor for each field-5 entry, as well as by the
     * parseFrom methods.
     */
    private static final com.google.protobuf.Parser<TestCase>
        PARSER = new com.google.protobuf.AbstractParser<TestCase>() {
      @Override
      public TestCase parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new TestCase(input, extensionRegistry);
      }
    };

    public static com.google.protobuf.Parser<TestCase> parser() {
      return PARSER;
    }

    @Override
    public com.google.protobuf.Parser<TestCase> getParserForType() {
      return PARSER;
    }

    @Override
    public TestCase getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

}
