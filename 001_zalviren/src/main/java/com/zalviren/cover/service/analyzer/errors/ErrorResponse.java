package com.zalviren.cover.service.analyzer.errors;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Message with an int32 field, request_identifier (field 1), and a string field, error_json (field
 * 2): the id of an analysis request, or the error that refused it.
 */
public final class ErrorResponse extends GeneratedMessageV3 implements AnalysisResponseOrBuilder {
  private static final ErrorResponse DEFAULT_INSTANCE = new ErrorResponse();

  private static final Parser<ErrorResponse> PARSER = new AbstractParser<ErrorResponse>() {
    @Override
    public ErrorResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, registry);
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  private final int requestIdentifier;
  private final String errorJson;

  private ErrorResponse() {
    requestIdentifier = 0;
    errorJson = "";
  }

  private ErrorResponse(Builder builder) {
    super(builder);
    requestIdentifier = builder.requestIdentifier;
    errorJson = builder.errorJson;
  }

  public static Descriptors.Descriptor getDescriptor() {
    return AnalysisResultProto.errorResponseDescriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return AnalysisResultProto.errorResponseFieldAccessorTable
        .ensureFieldAccessorsInitialized(ErrorResponse.class, Builder.class);
  }

  public int getRequestIdentifier() {
    return requestIdentifier;
  }

  public String getErrorJson() {
    return errorJson;
  }

  /**
   * There are no required fields, so every message is complete.
   *
   * @return true.
   */
  @Override
  public boolean isInitialized() {
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output) throws IOException {
    // Proto3 defaults (0 and the empty text) are left off the wire.
    if (requestIdentifier != 0) {
      output.writeInt32(1, requestIdentifier);
    }
    if (!errorJson.isEmpty()) {
      output.writeString(2, errorJson);
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }
    size = 0;
    if (requestIdentifier != 0) {
      size += CodedOutputStream.computeInt32Size(1, requestIdentifier);
    }
    if (!errorJson.isEmpty()) {
      size += CodedOutputStream.computeStringSize(2, errorJson);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  public static ErrorResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public ErrorResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  public static Parser<ErrorResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<ErrorResponse> getParserForType() {
    return PARSER;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder newBuilder(ErrorResponse prototype) {
    return new Builder().mergeFrom(prototype);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  @Override
  public Builder toBuilder() {
    return newBuilder(this);
  }

  @Override
  protected Builder newBuilderForType(BuilderParent parent) {
    return new Builder(parent);
  }

  /** Builds ErrorResponse instances. */
  public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements AnalysisResponseOrBuilder {
    private int requestIdentifier;
    private String errorJson = "";

    private Builder() {}

    private Builder(BuilderParent parent) {
      super(parent);
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return AnalysisResultProto.errorResponseFieldAccessorTable
          .ensureFieldAccessorsInitialized(ErrorResponse.class, Builder.class);
    }

    @Override
    public boolean isInitialized() {
      return true;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return AnalysisResultProto.errorResponseDescriptor;
    }

    @Override
    public ErrorResponse getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    @Override
    public ErrorResponse build() {
      return buildPartial();
    }

    @Override
    public ErrorResponse buildPartial() {
      ErrorResponse result = new ErrorResponse(this);
      onBuilt();
      return result;
    }

    @Override
    public Builder mergeFrom(Message other) {
      return other instanceof ErrorResponse
          ? mergeFrom((ErrorResponse) other) : super.mergeFrom(other);
    }

    /**
     * Fields of other that are not at their default replace this builder's.
     *
     * @param other the message to merge.
     * @return this builder.
     */
    public Builder mergeFrom(ErrorResponse other) {
      if (other.getRequestIdentifier() != 0) {
        setRequestIdentifier(other.getRequestIdentifier());
      }
      if (!other.getErrorJson().isEmpty()) {
        setErrorJson(other.getErrorJson());
      }
      mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite registry)
        throws IOException {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        if (tag == 0) {
          done = true;
        } else if (tag == 8) {
          requestIdentifier = input.readInt32();
        } else if (tag == 18) {
          errorJson = input.readStringRequireUtf8();
        } else if (!parseUnknownField(input, registry, tag)) {
          done = true;
        }
      }
      onChanged();
      return this;
    }

    public int getRequestIdentifier() {
      return requestIdentifier;
    }

    public Builder setRequestIdentifier(int value) {
      requestIdentifier = value;
      onChanged();
      return this;
    }

    public String getErrorJson() {
      return errorJson;
    }

    /**
     * Null is rejected. An empty text means no error and is not serialized.
     *
     * @param value the error message as JSON.
     * @return this builder.
     */
    public Builder setErrorJson(String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      errorJson = value;
      onChanged();
      return this;
    }
  }
}
