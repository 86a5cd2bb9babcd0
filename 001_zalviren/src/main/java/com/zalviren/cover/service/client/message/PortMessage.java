package com.zalviren.cover.service.client.message;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import com.zalviren.cover.service.analyzer.errors.AnalysisResponseOrBuilder;

import java.io.IOException;

/**
 * Message with a single int32 field, port (field 1): the port a started service listens on, sent
 * to the client callback service.
 */
public final class PortMessage extends GeneratedMessageV3 implements AnalysisResponseOrBuilder {
  private static final PortMessage DEFAULT_INSTANCE = new PortMessage();

  private static final Parser<PortMessage> PARSER = new AbstractParser<PortMessage>() {
    @Override
    public PortMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry)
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

  private final int port;

  private PortMessage() {
    port = 0;
  }

  private PortMessage(Builder builder) {
    super(builder);
    port = builder.port;
  }

  public static Descriptors.Descriptor getDescriptor() {
    return ClientCallbackProto.portMessageDescriptor;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return ClientCallbackProto.portMessageFieldAccessorTable
        .ensureFieldAccessorsInitialized(PortMessage.class, Builder.class);
  }

  public int getPort() {
    return port;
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
    // Zero is the proto3 default and is left off the wire.
    if (port != 0) {
      output.writeInt32(1, port);
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }
    size = port != 0 ? CodedOutputStream.computeInt32Size(1, port) : 0;
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  public static PortMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public PortMessage getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  public static Parser<PortMessage> parser() {
    return PARSER;
  }

  @Override
  public Parser<PortMessage> getParserForType() {
    return PARSER;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder newBuilder(PortMessage prototype) {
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

  /** Builds PortMessage instances. */
  public static final class Builder extends GeneratedMessageV3.Builder<Builder>
      implements AnalysisResponseOrBuilder {
    private int port;

    private Builder() {}

    private Builder(BuilderParent parent) {
      super(parent);
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return ClientCallbackProto.portMessageFieldAccessorTable
          .ensureFieldAccessorsInitialized(PortMessage.class, Builder.class);
    }

    @Override
    public boolean isInitialized() {
      return true;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return ClientCallbackProto.portMessageDescriptor;
    }

    @Override
    public PortMessage getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    @Override
    public PortMessage build() {
      return buildPartial();
    }

    @Override
    public PortMessage buildPartial() {
      PortMessage result = new PortMessage(this);
      onBuilt();
      return result;
    }

    @Override
    public Builder mergeFrom(Message other) {
      return other instanceof PortMessage ? mergeFrom((PortMessage) other) : super.mergeFrom(other);
    }

    /**
     * A non-default port in other replaces this builder's port.
     *
     * @param other the message to merge.
     * @return this builder.
     */
    public Builder mergeFrom(PortMessage other) {
      if (other.getPort() != 0) {
        setPort(other.getPort());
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
          port = input.readInt32();
        } else if (!parseUnknownField(input, registry, tag)) {
          done = true;
        }
      }
      onChanged();
      return this;
    }

    public int getPort() {
      return port;
    }

    public Builder setPort(int value) {
      port = value;
      onChanged();
      return this;
    }
  }
}
