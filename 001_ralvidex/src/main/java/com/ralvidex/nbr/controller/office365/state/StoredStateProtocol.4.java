package com.ralvidex.nbr.controller.office365.state;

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
   * Read access shared by the message and its builder; each field has a has* method so an unset
   * field can be told apart from one set to its default.
   */
  public interface DiskStateOrBuilder extends
      MessageOrBuilder {

    /**
     * @return Whether the uuid field is set.
     */
    boolean hasUuid();
    /**
     * @return The uuid.
     */
    String getUuid();
    /**
     * @return The bytes for uuid.
     */
    ByteString
        getUuidBytes();

    /**
     * @return Whether the sourceBase field is set.
     */
    boolean hasSourceBase();
    /**
     * @return The sourceBase.
     */
    String getSourceBase();
    /**
     * @return The bytes for sourceBase.
     */
    ByteString
        getSourceBaseBytes();

    /**
     * @return Whether the targetBase field is set.
     */
    boolean hasTargetBase();
    /**
     * @return The targetBase.
     */
    String getTargetBase();
    /**
     * @return The bytes for targetBase.
     */
    ByteString
        getTargetBaseBytes();

    /**
     * @return Whether the diskBaseId field is set.
     */
    boolean hasDiskBaseId();
    /**
     * @return The diskBaseId.
     */
    String getDiskBaseId();
    /**
     * @return The bytes for diskBaseId.
     */
    ByteString
        getDiskBaseIdBytes();

    /**
     * @return Whether the diskBaseAction field is set.
     */
    boolean hasDiskBaseAction();
    /**
     * @return The diskBaseAction.
     */
    DiskState.BaseAction getDiskBaseAction();

    /**
     * @return Whether the count field is set.
     */
    boolean hasCount();
    /**
     * @return The count.
     */
    long getCount();

    /**
     * @return Whether the capacity field is set.
     */
    boolean hasCapacity();
    /**
     * @return The capacity.
     */
    long getCapacity();

    /**
     * @return Whether the fullCount field is set.
     */
    boolean hasFullCount();
    /**
     * @return The fullCount.
     */
    long getFullCount();

    /**
     * @return Whether the fullCapacity field is set.
     */
    boolean hasFullCapacity();
    /**
     * @return The fullCapacity.
     */
    long getFullCapacity();

    /**
     * @return Whether the active field is set.
     */
    boolean hasActive();
    /**
     * @return The active.
     */
    DiskState.ActiveState getActive();

    DiskState.ActiveStateOrBuilder getActiveOrBuilder();
  }

  /**
   * Immutable message describing one disk's stored state; build or change copies through Builder.
   */
  public static final class DiskState extends
      GeneratedMessage implements
      DiskStateOrBuilder {
    static {
      // Class loading fails here if the protobuf runtime on the classpath is not compatible with
      // 4.36.2.
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 36,
        /* patch= */ 2,
        /* suffix= */ "",
        "DiskState");
    }

    /**
     * Presence bits in field-number order: 0x1 is uuid (field 1) through 0x200 for active (field
     * 10). A message with only uuid and count set holds 0x21.
     */
    private int bitField0_;
    /**
     * Holds either a String or a ByteString; the default "" only applies while bit 0x1 is clear.
     */
    @SuppressWarnings("serial")
    private volatile Object uuid_ = "";

    @SuppressWarnings("serial")
    private volatile Object sourceBase_ = "";

    @SuppressWarnings("serial")
    private volatile Object targetBase_ = "";

    @SuppressWarnings("serial")
    private volatile Object diskBaseId_ = "";

    /**
     * Kept as the raw enum number, so a value this side does not know is still stored and written
     * back unchanged.
     */
    private int diskBaseAction_ = 0;

    private long count_ = 0L;

    private long capacity_ = 0L;

    private long fullCount_ = 0L;

    private long fullCapacity_ = 0L;

    /**
     * Cached result of isInitialized: -1 not yet checked, 0 missing a required field, 1 complete.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // Only uuid is required; every other field may be absent and the message still counts as
      // complete.
      if (!hasUuid()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fields go out in ascending field number and only when their presence bit is set; the same
      // bits must gate computeSerializedSize_0 or the memoized size will not match the bytes
      // written.
      if (((bitField0_ & 0x00000001) != 0)) {
        GeneratedMessage.writeString(output, 1, uuid_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        GeneratedMessage.writeString(output, 2, sourceBase_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        GeneratedMessage.writeString(output, 3, targetBase_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        GeneratedMessage.writeString(output, 4, diskBaseId_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        output.writeEnum(5, diskBaseAction_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        output.writeInt64(6, count_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        output.writeInt64(7, capacity_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        output.writeInt64(8, fullCount_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        output.writeInt64(9, fullCapacity_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        output.writeMessage(10, getActive());
      }
      // Unknown fields are written last so data from newer writers survives a read and rewrite.
      getUnknownFields().writeTo(output);
    }

    private int computeSerializedSize_0() {
      int size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += GeneratedMessage.computeStringSize(1, uuid_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += GeneratedMessage.computeStringSize(2, sourceBase_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += GeneratedMessage.computeStringSize(3, targetBase_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += GeneratedMessage.computeStringSize(4, diskBaseId_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += CodedOutputStream.computeEnumSize(5, diskBaseAction_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        // int64 is a plain varint, so a negative count costs 10 bytes plus the tag, while 300
        // costs 2.
        size += CodedOutputStream
          .computeInt64Size(6, count_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += CodedOutputStream
          .computeInt64Size(7, capacity_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        size += CodedOutputStream
          .computeInt64Size(8, fullCount_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        size += CodedOutputStream
          .computeInt64Size(9, fullCapacity_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        size += CodedOutputStream.computeMessageSize(10, getActive());
      }
      return size;
    }

    @Override
    public int getSerializedSize() {
      // -1 means not yet computed; the size is cached per instance, as the message does not change
      // after it is built.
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
      if (obj == this) {
       return true;
      }
      // Other message types fall back to the base comparison instead of returning false outright.
      if (!(obj instanceof DiskState)) {
        return super.equals(obj);
      }
      DiskState other = (DiskState) obj;

      // Presence is compared before value, so a field set to "" or 0 is not equal to the same
      // field left unset.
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
      if (hasDiskBaseId() != other.hasDiskBaseId()) return false;
      if (hasDiskBaseId()) {
        if (!getDiskBaseId()
            .equals(other.getDiskBaseId())) return false;
      }
      if (hasDiskBaseAction() != other.hasDiskBaseAction()) return false;
      if (hasDiskBaseAction()) {
        // Compares raw numbers so unrecognized enum values still take part in equality.
        if (diskBaseAction_ != other.diskBaseAction_) return false;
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
      if (hasActive() != other.hasActive()) return false;
      if (hasActive()) {
        if (!getActive()
            .equals(other.getActive())) return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // 0 marks "not computed"; a hash that really comes out as 0 is recomputed on every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasUuid()) {
        // Mixing in the field number makes the same value in different fields hash differently.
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
      if (hasDiskBaseId()) {
        hash = (37 * hash) + 4;
        hash = (53 * hash) + getDiskBaseId().hashCode();
      }
      if (hasDiskBaseAction()) {
        hash = (37 * hash) + 5;
        hash = (53 * hash) + diskBaseAction_;
      }
      if (hasCount()) {
        hash = (37 * hash) + 6;
        hash = (53 * hash) + Internal.hashLong(
            getCount());
      }
      if (hasCapacity()) {
        hash = (37 * hash) + 7;
        hash = (53 * hash) + Internal.hashLong(
            getCapacity());
      }
      if (hasFullCount()) {
        hash = (37 * hash) + 8;
        hash = (53 * hash) + Internal.hashLong(
            getFullCount());
      }
      if (hasFullCapacity()) {
        hash = (37 * hash) + 9;
        hash = (53 * hash) + Internal.hashLong(
            getFullCapacity());
      }
      if (hasActive()) {
        hash = (37 * hash) + 10;
        hash = (53 * hash) + getActive().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static DiskState parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static DiskState parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DiskState parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static DiskState parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Rejects input that lacks uuid, because the parser's parseFrom checks completeness after
     * parsePartialFrom.
     */
    public static DiskState parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static DiskState parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Reads the stream to its end, so it cannot be used where more data follows the message.
     */
    public static DiskState parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input);
    }
    public static DiskState parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length first, which lets several messages share one stream; returns null if
     * the stream is already at its end.
     */
    public static DiskState parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
    }

    public static DiskState parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static DiskState parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input);
    }
    public static DiskState parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(DiskState prototype) {
      // Copies only the fields set on the prototype, since merging skips unset fields.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets an empty builder without a merge.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        AbstractMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }

    private static final DiskState DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new DiskState();
    }

    private static final Parser<DiskState>
        PARSER = new AbstractParser<DiskState>() {
      @Override
      public DiskState parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Parses into a builder so that fields read before a failure can be attached to the
        // exception.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          // Turned into InvalidProtocolBufferException so callers deal with one checked parse
          // error type.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          // Other I/O failures are wrapped the same way, keeping the partial message.
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial does not demand uuid here; completeness is checked by the caller of
        // parsePartialFrom.
        return builder.buildPartial();
      }
    };
  }
}
