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
 * Message with a single string field, json_content (field 1): the analyzer settings as one JSON
 * text, carried inside AnalyzerConfig.
 */
public final class ConfigurationProto extends GeneratedMessageV3
    implements AnalysisResponseOrBuilder {
  private static final ConfigurationProto DEFAULT_INSTANCE = new ConfigurationProto();

  private static final Parser<ConfigurationProto> PARSER = new AbstractParser<ConfigurationProto>() {
    @Override
    public ConfigurationProto parsePartialFrom(
        CodedInputStream input, ExtensionRegistryLite registry)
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

  private final String jsonContent;

  private ConfigurationProto() {
    jsonContent = "";
  }

  private ConfigurationProto(Builder builder) {
    super(builder);
    jsonContent = builder.jsonContent;
  }

  public static Descriptors.Descriptor getDescriptor() {
    return AnalyzerConfigProto.configurationProtoDescriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return AnalyzerConfigProto.configurationProtoFieldAccessorTable
        .ensureFieldAccessorsInitialized(ConfigurationProto.class, Builder.class);
  }

  public String getJsonContent() {
    return jsonContent;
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
    // The empty text is the proto3 default and is left off the wire.
    if (!jsonContent.isEmpty()) {
      output.writeString(1, jsonContent);
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }
    size = jsonContent.isEmpty() ? 0 : CodedOutputStream.computeStringSize(1, jsonContent);
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  public static ConfigurationProto getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public ConfigurationProto getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  public static Parser<ConfigurationProto> parser() {
    return PARSER;
  }

  @Override
  public Parser<ConfigurationProto> getParserForType() {
    return PARSER;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder newBuilder(ConfigurationProto prototype) {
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

  /** Builds ConfigurationProto instances. */
  public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements AnalysisResponseOrBuilder {
    private String jsonContent = "";

    private Builder() {}

    private Builder(BuilderParent parent) {
      super(parent);
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return AnalyzerConfigProto.configurationProtoFieldAccessorTable
          .ensureFieldAccessorsInitialized(ConfigurationProto.class, Builder.class);
    }

    @Override
    public boolean isInitialized() {
      return true;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return AnalyzerConfigProto.configurationProtoDescriptor;
    }

    @Override
    public ConfigurationProto getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    @Override
    public ConfigurationProto build() {
      return buildPartial();
    }

    @Override
    public ConfigurationProto buildPartial() {
      ConfigurationProto result = new ConfigurationProto(this);
      onBuilt();
      return result;
    }

    @Override
    public Builder mergeFrom(Message other) {
      return other instanceof ConfigurationProto
          ? mergeFrom((ConfigurationProto) other) : super.mergeFrom(other);
    }

    /**
     * A non-empty text in other replaces this builder's text.
     *
     * @param other the message to merge.
     * @return this builder.
     */
    public Builder mergeFrom(ConfigurationProto other) {
      if (!other.getJsonContent().isEmpty()) {
        setJsonContent(other.getJsonContent());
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
        } else if (tag == 10) {
          jsonContent = input.readStringRequireUtf8();
        } else if (!parseUnknownField(input, registry, tag)) {
          done = true;
        }
      }
      onChanged();
      return this;
    }

    public String getJsonContent() {
      return jsonContent;
    }

    /**
     * Null is rejected. An empty text is the unset value and is not serialized.
     *
     * @param value the JSON text.
     * @return this builder.
     */
    public Builder setJsonContent(String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      jsonContent = value;
      onChanged();
      return this;
    }
  }
}
