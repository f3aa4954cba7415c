package com.ralvidex.nbr.controller.nas.state;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class StoredStateProtocol extends GeneratedFile {
  /**
   * Each hasX method tells an unset field apart from one set to its default value. For example,
   * getCount returns 0 in both cases, but hasCount is true only in the second.
   */
  public interface FolderStateOrBuilder extends MessageOrBuilder {

    // string uuid = 1;
    boolean hasUuid();
    String getUuid();
    ByteString getUuidBytes();

    // string source_base = 2;
    boolean hasSourceBase();
    String getSourceBase();
    ByteString getSourceBaseBytes();

    // string target_base = 3;
    boolean hasTargetBase();
    String getTargetBase();
    ByteString getTargetBaseBytes();

    // ActiveState active = 5;
    boolean hasActive();
    FolderState.ActiveState getActive();
    FolderState.ActiveStateOrBuilder getActiveOrBuilder();

    // BaseAction folder_base_action = 6;
    boolean hasFolderBaseAction();
    FolderState.BaseAction getFolderBaseAction();

    // string folder_base_id = 7;
    boolean hasFolderBaseId();
    String getFolderBaseId();
    ByteString getFolderBaseIdBytes();

    // int64 count = 8;
    boolean hasCount();
    long getCount();

    // int64 capacity = 9;
    boolean hasCapacity();
    long getCapacity();

    // int64 full_count = 10;
    boolean hasFullCount();
    long getFullCount();

    // int64 full_capacity = 11;
    boolean hasFullCapacity();
    long getFullCapacity();
  }

  public static final class FolderState extends GeneratedMessage
      implements FolderStateOrBuilder {
    /**
     * Presence bits for the set fields, in field order. 0x01 is uuid, 0x02 source_base, 0x04
     * target_base, 0x08 active, 0x10 folder_base_action, 0x20 folder_base_id, 0x40 count, 0x80
     * capacity, 0x100 full_count and 0x200 full_capacity. There is no field number 4, so no bit
     * stands for it.
     */
    private int bitField0_;
    /**
     * Holds either a String or a ByteString. writeString and computeStringSize accept both.
     */
    private volatile Object uuid_ = "";
    private volatile Object sourceBase_ = "";
    private volatile Object targetBase_ = "";
    /**
     * Holds the raw enum number. equals and hashCode compare this int, not the enum object.
     */
    private int folderBaseAction_ = 0;
    private volatile Object folderBaseId_ = "";
    private long count_ = 0L;
    private long capacity_ = 0L;
    private long fullCount_ = 0L;
    private long fullCapacity_ = 0L;

    private byte memoizedIsInitialized = -1;
    private static final FolderState DEFAULT_INSTANCE;
    private static final Parser<FolderState> PARSER;

    static {
      // Class initialisation fails if the protobuf runtime does not meet the version this class
      // expects. Every other static use depends on that check passing.
      RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "",
          "FolderState");
      DEFAULT_INSTANCE = new FolderState();
      PARSER = new AbstractParser<FolderState>() {
        @Override
        public FolderState parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          FolderState.Builder builder = FolderState.newBuilder();
          try {
            // On any failure, the partly read message is attached to the exception, so callers can
            // still see what was decoded before the error.
            builder.mergeFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
          }
          // buildPartial skips the required-field check, so a missing uuid is not rejected here.
          // The parseFrom wrappers apply that check after this returns.
          return builder.buildPartial();
        }
      };
    }

    /**
     * Answers from a tri-state cache: -1 means not yet computed, 0 means false and 1 means true.
     * Because the message is immutable, the first answer stays valid.
     */
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // uuid is the only required field, so a message without it is uninitialized even when every
      // other field is set. The active submessage is not checked here.
      if (!hasUuid()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Fields are written in field-number order, and only when their presence bit is set. Any
     * change here must be mirrored in computeSerializedSize_0, or the cached size will disagree
     * with the bytes written.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        writeString(output, 1, uuid_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        writeString(output, 2, sourceBase_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        writeString(output, 3, targetBase_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeMessage(5, getActive());
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        output.writeEnum(6, folderBaseAction_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        writeString(output, 7, folderBaseId_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        output.writeInt64(8, count_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        output.writeInt64(9, capacity_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        output.writeInt64(10, fullCount_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        output.writeInt64(11, fullCapacity_);
      }
      // Fields not known to this schema are written back unchanged, so a round trip keeps data
      // added by newer senders.
      getUnknownFields().writeTo(output);
    }

    private int computeSerializedSize_0() {
      int size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += computeStringSize(1, uuid_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += computeStringSize(2, sourceBase_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += computeStringSize(3, targetBase_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream
          .computeMessageSize(5, getActive());
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += CodedOutputStream
          .computeEnumSize(6, folderBaseAction_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += computeStringSize(7, folderBaseId_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += CodedOutputStream
          .computeInt64Size(8, count_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        size += CodedOutputStream
          .computeInt64Size(9, capacity_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        size += CodedOutputStream
          .computeInt64Size(10, fullCount_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        size += CodedOutputStream
          .computeInt64Size(11, fullCapacity_);
      }
      return size;
    }

    @Override
    public int getSerializedSize() {
      // -1 marks a size that has not been computed yet. After the first call, the memoized value
      // is returned.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      size += computeSerializedSize_0();
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) return true;
      // A message of any other type is left to the superclass comparison.
      if (!(obj instanceof FolderState)) {
        return super.equals(obj);
      }
      FolderState other = (FolderState) obj;

      // Presence is compared before value. An unset field and a field explicitly set to its
      // default value are therefore not equal.
      if (hasUuid() != other.hasUuid()) return false;
      if (hasUuid()) {
        if (!getUuid()
            .equals(other.getUuid())) return false;
      }
      if (hasSourceBase() != other.hasSourceBase()) return false;
      if (hasSourceBase()) {
        if (!getSourceBase()
            .equals(other.getSourceBase())) return false;
      }
      if (hasTargetBase() != other.hasTargetBase()) return false;
      if (hasTargetBase()) {
        if (!getTargetBase()
            .equals(other.getTargetBase())) return false;
      }
      if (hasActive() != other.hasActive()) return false;
      if (hasActive()) {
        if (!getActive()
            .equals(other.getActive())) return false;
      }
      if (hasFolderBaseAction() != other.hasFolderBaseAction()) return false;
      if (hasFolderBaseAction()) {
        if (folderBaseAction_ != other.folderBaseAction_) return false;
      }
      if (hasFolderBaseId() != other.hasFolderBaseId()) return false;
      if (hasFolderBaseId()) {
        if (!getFolderBaseId()
            .equals(other.getFolderBaseId())) return false;
      }
      if (hasCount() != other.hasCount()) return false;
      if (hasCount()) {
        if (getCount()
            != other.getCount()) return false;
      }
      if (hasCapacity() != other.hasCapacity()) return false;
      if (hasCapacity()) {
        if (getCapacity()
            != other.getCapacity()) return false;
      }
      if (hasFullCount() != other.hasFullCount()) return false;
      if (hasFullCount()) {
        if (getFullCount()
            != other.getFullCount()) return false;
      }
      if (hasFullCapacity() != other.hasFullCapacity()) return false;
      if (hasFullCapacity()) {
        if (getFullCapacity()
            != other.getFullCapacity()) return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // 0 means the hash has not been computed yet. A hash that really comes out as 0 is
      // recomputed on every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // The descriptor is mixed in so that messages of different types with the same content hash
      // apart.
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasUuid()) {
        // The field number goes in before the value, so the same value in two different fields
        // gives different hashes.
        hash = (37 * hash) + 1;
        hash = (53 * hash) + getUuid().hashCode();
      }
      if (hasSourceBase()) {
        hash = (37 * hash) + 2;
        hash = (53 * hash) + getSourceBase().hashCode();
      }
      if (hasTargetBase()) {
        hash = (37 * hash) + 3;
        hash = (53 * hash) + getTargetBase().hashCode();
      }
      if (hasActive()) {
        hash = (37 * hash) + 5;
        hash = (53 * hash) + getActive().hashCode();
      }
      if (hasFolderBaseAction()) {
        hash = (37 * hash) + 6;
        hash = (53 * hash) + folderBaseAction_;
      }
      if (hasFolderBaseId()) {
        hash = (37 * hash) + 7;
        hash = (53 * hash) + getFolderBaseId().hashCode();
      }
      if (hasCount()) {
        hash = (37 * hash) + 8;
        hash = (53 * hash) + Internal.hashLong(
            getCount());
      }
      if (hasCapacity()) {
        hash = (37 * hash) + 9;
        hash = (53 * hash) + Internal.hashLong(
            getCapacity());
      }
      if (hasFullCount()) {
        hash = (37 * hash) + 10;
        hash = (53 * hash) + Internal.hashLong(
            getFullCount());
      }
      if (hasFullCapacity()) {
        hash = (37 * hash) + 11;
        hash = (53 * hash) + Internal.hashLong(
            getFullCapacity());
      }
      // Unknown fields take part in the hash, just as they do in equals.
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static FolderState parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static FolderState parseFrom(ByteBuffer data,
                                        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static FolderState parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static FolderState parseFrom(ByteString data,
                                        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static FolderState parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static FolderState parseFrom(byte[] data,
                                        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }

    public static FolderState parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input);
    }

    public static FolderState parseFrom(InputStream input,
                                        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can share
     * one stream.
     */
    public static FolderState parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
    }

    public static FolderState parseDelimitedFrom(InputStream input,
                                                 ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static FolderState parseFrom(CodedInputStream input)
        throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input);
    }

    public static FolderState parseFrom(CodedInputStream input,
                                        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public FolderState.Builder newBuilderForType() {
      return newBuilder();
    }

    public static FolderState.Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    public static FolderState.Builder newBuilder(FolderState prototype) {
      // The builder starts empty and takes a copy of every set field of the prototype.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public FolderState.Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a plain empty builder with no merge
      // step.
      return this == DEFAULT_INSTANCE
          ? new FolderState.Builder() : new FolderState.Builder().mergeFrom(this);
    }

    @Override
    protected FolderState.Builder newBuilderForType(
        AbstractMessage.BuilderParent parent) {
      FolderState.Builder builder = new FolderState.Builder(parent);
      return builder;
    }
  }
}
