package com.ralvidex.nbr.controller.office365.state;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class StoredStateProtocol extends GeneratedFile {
  private static final Descriptors.Descriptor
      internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
      internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable;

  public static final class ExecutionState extends
      GeneratedMessage implements
      ExecutionStateOrBuilder {
    private int bitField0_;

    /**
     * -1 means "not yet checked", 1 means initialized and 0 means not. The answer is cached
     * because a message does not change after it is built.
     */
    private byte memoizedIsInitialized = -1;
    private static final ExecutionState DEFAULT_INSTANCE;
    private static final Parser<ExecutionState> PARSER;

    public static final class ActiveState extends
        GeneratedMessage implements
        ActiveStateOrBuilder {
      private static final ActiveState DEFAULT_INSTANCE;
      private static final Parser<ActiveState> PARSER;

      /**
       * Returns one shared instance with every field unset. Callers can compare against it or
       * start a builder from it, but never change it.
       */
      public static ActiveState getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      public static Parser<ActiveState> parser() {
        return PARSER;
      }

      @Override
      public Parser<ActiveState> getParserForType() {
        return PARSER;
      }

      @Override
      public ActiveState getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }

    }

    /**
     * This is the read-only view shared by the message and its builder. Code written against it
     * works with either one.
     */
    public interface ActiveBackupStateOrBuilder extends
        MessageOrBuilder {

      boolean hasBackupId();
      String getBackupId();
      ByteString
          getBackupIdBytes();

      boolean hasPointId();
      String getPointId();
      ByteString
          getPointIdBytes();

      boolean hasConfig();
      String getConfig();
      ByteString
          getConfigBytes();

      boolean hasBackupType();
      int getBackupType();

      boolean hasSourceCartridgeUuid();
      String getSourceCartridgeUuid();
      ByteString
          getSourceCartridgeUuidBytes();

      boolean hasTargetCartridgeUuid();
      String getTargetCartridgeUuid();
      ByteString
          getTargetCartridgeUuidBytes();

      boolean hasStatistics();
      String getStatistics();
      ByteString
          getStatisticsBytes();

      /**
       * Metadata is raw bytes, not text, so it has no UTF-8 decoding step and no separate String
       * form.
       */
      boolean hasMetadata();
      ByteString getMetadata();

      boolean hasName();
      String getName();
      ByteString
          getNameBytes();

      boolean hasInstanceType();
      String getInstanceType();
      ByteString
          getInstanceTypeBytes();
    }
    /**
     * Protobuf type {@code StoredStateProtocol.ExecutionState.ActiveBackupState}
     */
    public static final class ActiveBackupState extends
        GeneratedMessage implements
        ActiveBackupStateOrBuilder {
      /**
       * The message supports Java serialization through its superclass. The stored form is the
       * protobuf encoding, not these fields.
       */
      private static final long serialVersionUID = 0L;
      // Use ActiveBackupState.newBuilder() to construct.
      private ActiveBackupState(GeneratedMessage.Builder<?> builder) {
        super(builder);
      }
      /**
       * Used for DEFAULT_INSTANCE. Every string starts as "" and metadata as empty bytes with no
       * presence bits set, so the default instance serializes to zero bytes of its own.
       */
      private ActiveBackupState() {
        backupId_ = "";
        pointId_ = "";
        config_ = "";
        sourceCartridgeUuid_ = "";
        targetCartridgeUuid_ = "";
        statistics_ = "";
        metadata_ = ByteString.EMPTY;
        name_ = "";
        instanceType_ = "";
      }

      public static final Descriptors.Descriptor
          getDescriptor() {
        return internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // Reflection accessors are bound the first time this is called and then shared by all
        // instances. The message and Builder classes given here must match the descriptor's
        // fields.
        return internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ActiveBackupState.class, Builder.class);
      }

      private int bitField0_;
      public static final int BACKUP_ID_FIELD_NUMBER = 1;
      @SuppressWarnings("serial")
      private volatile Object backupId_ = "";
      /**
       * <code>optional string backup_id = 1;</code>
       */
      @Override
      public boolean hasBackupId() {
        // Presence comes from one bit per field in bitField0_, assigned in declaration order
        // rather than by field number. Unset fields still return their defaults ("" or 0), so only
        // this tells "absent" from "set to empty".
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional string backup_id = 1;</code>
       */
      @Override
      public String getBackupId() {
        // A field parsed from the wire holds the raw ByteString until first read. The decoded
        // String replaces it only when the bytes are valid UTF-8. Invalid bytes stay stored as-is,
        // so every call decodes them again, with replacement characters, while getBackupIdBytes()
        // still returns the exact original bytes. The same rule holds for every string getter
        // below.
        Object ref = backupId_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            backupId_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string backup_id = 1;</code>
       */
      @Override
      public ByteString
          getBackupIdBytes() {
        // This caches the UTF-8 encoding in place of the String, so repeated serialization does
        // not encode again. The field is volatile and both forms carry the same text, so a race
        // between this and the String getter only repeats work.
        Object ref = backupId_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          backupId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int POINT_ID_FIELD_NUMBER = 2;
      @SuppressWarnings("serial")
      private volatile Object pointId_ = "";
      /**
       * <code>optional string point_id = 2;</code>
       */
      @Override
      public boolean hasPointId() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional string point_id = 2;</code>
       */
      @Override
      public String getPointId() {
        Object ref = pointId_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            pointId_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string point_id = 2;</code>
       */
      @Override
      public ByteString
          getPointIdBytes() {
        Object ref = pointId_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          pointId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int CONFIG_FIELD_NUMBER = 3;
      @SuppressWarnings("serial")
      private volatile Object config_ = "";
      /**
       * <code>optional string config = 3;</code>
       */
      @Override
      public boolean hasConfig() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional string config = 3;</code>
       */
      @Override
      public String getConfig() {
        Object ref = config_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            config_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string config = 3;</code>
       */
      @Override
      public ByteString
          getConfigBytes() {
        Object ref = config_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          config_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int BACKUP_TYPE_FIELD_NUMBER = 4;
      private int backupType_ = 0;
      /**
       * <code>optional uint32 backup_type = 4;</code>
       */
      @Override
      public boolean hasBackupType() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional uint32 backup_type = 4;</code>
       */
      @Override
      public int getBackupType() {
        // uint32 is held in a signed int, so wire values above 2147483647 read back as negative.
        // For example, 4294967295 comes back as -1. Comparisons and arithmetic on this value must
        // treat it as unsigned.
        return backupType_;
      }

      public static final int SOURCE_CARTRIDGE_UUID_FIELD_NUMBER = 5;
      @SuppressWarnings("serial")
      private volatile Object sourceCartridgeUuid_ = "";
      /**
       * <code>optional string source_cartridge_uuid = 5;</code>
       */
      @Override
      public boolean hasSourceCartridgeUuid() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional string source_cartridge_uuid = 5;</code>
       */
      @Override
      public String getSourceCartridgeUuid() {
        Object ref = sourceCartridgeUuid_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            sourceCartridgeUuid_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string source_cartridge_uuid = 5;</code>
       */
      @Override
      public ByteString
          getSourceCartridgeUuidBytes() {
        Object ref = sourceCartridgeUuid_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          sourceCartridgeUuid_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int TARGET_CARTRIDGE_UUID_FIELD_NUMBER = 6;
      @SuppressWarnings("serial")
      private volatile Object targetCartridgeUuid_ = "";
      /**
       * <code>optional string target_cartridge_uuid = 6;</code>
       */
      @Override
      public boolean hasTargetCartridgeUuid() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <code>optional string target_cartridge_uuid = 6;</code>
       */
      @Override
      public String getTargetCartridgeUuid() {
        Object ref = targetCartridgeUuid_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            targetCartridgeUuid_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string target_cartridge_uuid = 6;</code>
       */
      @Override
      public ByteString
          getTargetCartridgeUuidBytes() {
        Object ref = targetCartridgeUuid_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          targetCartridgeUuid_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int STATISTICS_FIELD_NUMBER = 7;
      @SuppressWarnings("serial")
      private volatile Object statistics_ = "";
      /**
       * <code>optional string statistics = 7;</code>
       */
      @Override
      public boolean hasStatistics() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>optional string statistics = 7;</code>
       */
      @Override
      public String getStatistics() {
        Object ref = statistics_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            statistics_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string statistics = 7;</code>
       */
      @Override
      public ByteString
          getStatisticsBytes() {
        Object ref = statistics_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          statistics_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int METADATA_FIELD_NUMBER = 10;
      private ByteString metadata_ = ByteString.EMPTY;
      /**
       * <code>optional bytes metadata = 10;</code>
       */
      @Override
      public boolean hasMetadata() {
        // Metadata is field 10 but uses bit 0x80, the eighth bit, because field numbers 8 and 9
        // are not declared. A new field needs a new bit, not one derived from its number.
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>optional bytes metadata = 10;</code>
       */
      @Override
      public ByteString getMetadata() {
        return metadata_;
      }

      public static final int NAME_FIELD_NUMBER = 11;
      @SuppressWarnings("serial")
      private volatile Object name_ = "";
      /**
       * <code>optional string name = 11;</code>
       */
      @Override
      public boolean hasName() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      /**
       * <code>optional string name = 11;</code>
       */
      @Override
      public String getName() {
        Object ref = name_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            name_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string name = 11;</code>
       */
      @Override
      public ByteString
          getNameBytes() {
        Object ref = name_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          name_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int INSTANCE_TYPE_FIELD_NUMBER = 12;
      @SuppressWarnings("serial")
      private volatile Object instanceType_ = "";
      /**
       * <code>optional string instance_type = 12;</code>
       */
      @Override
      public boolean hasInstanceType() {
        return ((bitField0_ & 0x00000200) != 0);
      }
      /**
       * <code>optional string instance_type = 12;</code>
       */
      @Override
      public String getInstanceType() {
        Object ref = instanceType_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            instanceType_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string instance_type = 12;</code>
       */
      @Override
      public ByteString
          getInstanceTypeBytes() {
        Object ref = instanceType_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          instanceType_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      private byte memoizedIsInitialized = -1;
      private static final ActiveBackupState DEFAULT_INSTANCE;
      private static final Parser<ActiveBackupState> PARSER;

      static {
        // The runtime version check runs first in the static block, so a protobuf runtime that
        // cannot serve this message fails class loading before any instance or parser exists.
        // DEFAULT_INSTANCE must be assigned before the parser is used, because newBuilder() starts
        // from it.
        RuntimeVersion.validateProtobufGencodeVersion(
            RuntimeVersion.RuntimeDomain.PUBLIC,
            4,
            36,
            2,
            "",
            "ActiveBackupState");
        DEFAULT_INSTANCE = new ActiveBackupState();
        PARSER = new AbstractParser<ActiveBackupState>() {
          @Override
          public ActiveBackupState parsePartialFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            // Parsing merges into a fresh builder. On any failure, the fields read so far are
            // attached to the thrown exception as an unfinished message.
            // UninitializedMessageException and plain IOException are both turned into
            // InvalidProtocolBufferException, so callers deal with one exception type.
            Builder builder = newBuilder();
            try {
              builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
              throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
              throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
              throw new InvalidProtocolBufferException(e)
                  .setUnfinishedMessage(builder.buildPartial());
            }
            // buildPartial() skips the required-field check. That is acceptable because every
            // field of this message is optional.
            return builder.buildPartial();
          }
        };
      }

      @Override
      public final boolean isInitialized() {
        // -1 means not yet checked, 1 initialized, 0 not. With no required fields, the first check
        // always stores and returns 1.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // Nothing can be missing here, so every instance, including the default one, reports
        // itself initialized.
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        // Only fields whose presence bit is set are written, in ascending field-number order. A
        // field explicitly set to "" or 0 is therefore still written. Unknown fields go last so
        // data from a newer schema survives a parse-and-write round trip.
        if (((bitField0_ & 0x00000001) != 0)) {
          GeneratedMessage.writeString(output, 1, backupId_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          GeneratedMessage.writeString(output, 2, pointId_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          GeneratedMessage.writeString(output, 3, config_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          output.writeUInt32(4, backupType_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          GeneratedMessage.writeString(output, 5, sourceCartridgeUuid_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          GeneratedMessage.writeString(output, 6, targetCartridgeUuid_);
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          GeneratedMessage.writeString(output, 7, statistics_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          output.writeBytes(10, metadata_);
        }
        if (((bitField0_ & 0x00000100) != 0)) {
          GeneratedMessage.writeString(output, 11, name_);
        }
        if (((bitField0_ & 0x00000200) != 0)) {
          GeneratedMessage.writeString(output, 12, instanceType_);
        }
        getUnknownFields().writeTo(output);
      }

      /**
       * This must count exactly the fields that writeTo() emits, under the same presence bits.
       * Otherwise the length prefix written for delimited or nested output disagrees with the
       * bytes that follow it.
       */
      private int computeSerializedSize_0() {
        int size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
          size += GeneratedMessage.computeStringSize(1, backupId_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          size += GeneratedMessage.computeStringSize(2, pointId_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          size += GeneratedMessage.computeStringSize(3, config_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          size += CodedOutputStream
            .computeUInt32Size(4, backupType_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          size += GeneratedMessage.computeStringSize(5, sourceCartridgeUuid_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          size += GeneratedMessage.computeStringSize(6, targetCartridgeUuid_);
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          size += GeneratedMessage.computeStringSize(7, statistics_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          size += CodedOutputStream
            .computeBytesSize(10, metadata_);
        }
        if (((bitField0_ & 0x00000100) != 0)) {
          size += GeneratedMessage.computeStringSize(11, name_);
        }
        if (((bitField0_ & 0x00000200) != 0)) {
          size += GeneratedMessage.computeStringSize(12, instanceType_);
        }
        return size;
      }

      @Override
      public int getSerializedSize() {
        // -1 marks "not yet computed". Caching is only sound because the message never changes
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
        // Any other type goes to the superclass comparison. Only ActiveBackupState instances get
        // the field-by-field check below.
        if (!(obj instanceof ActiveBackupState)) {
          return super.equals(obj);
        }
        ActiveBackupState other = (ActiveBackupState) obj;

        // Presence must match before values are compared, so an unset field never equals one
        // explicitly set to its default "". Unknown fields take part too, so two messages with the
        // same known fields can still differ.
        if (hasBackupId() != other.hasBackupId()) return false;
        if (hasBackupId()) {
          if (!getBackupId()
              .equals(other.getBackupId())) return false;
        }
        if (hasPointId() != other.hasPointId()) return false;
        if (hasPointId()) {
          if (!getPointId()
              .equals(other.getPointId())) return false;
        }
        if (hasConfig() != other.hasConfig()) return false;
        if (hasConfig()) {
          if (!getConfig()
              .equals(other.getConfig())) return false;
        }
        if (hasBackupType() != other.hasBackupType()) return false;
        if (hasBackupType()) {
          if (getBackupType()
              != other.getBackupType()) return false;
        }
        if (hasSourceCartridgeUuid() != other.hasSourceCartridgeUuid()) return false;
        if (hasSourceCartridgeUuid()) {
          if (!getSourceCartridgeUuid()
              .equals(other.getSourceCartridgeUuid())) return false;
        }
        if (hasTargetCartridgeUuid() != other.hasTargetCartridgeUuid()) return false;
        if (hasTargetCartridgeUuid()) {
          if (!getTargetCartridgeUuid()
              .equals(other.getTargetCartridgeUuid())) return false;
        }
        if (hasStatistics() != other.hasStatistics()) return false;
        if (hasStatistics()) {
          if (!getStatistics()
              .equals(other.getStatistics())) return false;
        }
        if (hasMetadata() != other.hasMetadata()) return false;
        if (hasMetadata()) {
          if (!getMetadata()
              .equals(other.getMetadata())) return false;
        }
        if (hasName() != other.hasName()) return false;
        if (hasName()) {
          if (!getName()
              .equals(other.getName())) return false;
        }
        if (hasInstanceType() != other.hasInstanceType()) return false;
        if (hasInstanceType()) {
          if (!getInstanceType()
              .equals(other.getInstanceType())) return false;
        }
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
      }

      @Override
      public int hashCode() {
        // 0 marks "not yet computed". A hash that really works out to 0 is therefore recomputed on
        // every call, which is slower but still correct.
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 41;
        // Each field number is mixed in before its value, so the same value in different fields
        // gives different hashes. Unset fields add nothing, which matches equals() ignoring them.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasBackupId()) {
          hash = (37 * hash) + BACKUP_ID_FIELD_NUMBER;
          hash = (53 * hash) + getBackupId().hashCode();
        }
        if (hasPointId()) {
          hash = (37 * hash) + POINT_ID_FIELD_NUMBER;
          hash = (53 * hash) + getPointId().hashCode();
        }
        if (hasConfig()) {
          hash = (37 * hash) + CONFIG_FIELD_NUMBER;
          hash = (53 * hash) + getConfig().hashCode();
        }
        if (hasBackupType()) {
          hash = (37 * hash) + BACKUP_TYPE_FIELD_NUMBER;
          hash = (53 * hash) + getBackupType();
        }
        if (hasSourceCartridgeUuid()) {
          hash = (37 * hash) + SOURCE_CARTRIDGE_UUID_FIELD_NUMBER;
          hash = (53 * hash) + getSourceCartridgeUuid().hashCode();
        }
        if (hasTargetCartridgeUuid()) {
          hash = (37 * hash) + TARGET_CARTRIDGE_UUID_FIELD_NUMBER;
          hash = (53 * hash) + getTargetCartridgeUuid().hashCode();
        }
        if (hasStatistics()) {
          hash = (37 * hash) + STATISTICS_FIELD_NUMBER;
          hash = (53 * hash) + getStatistics().hashCode();
        }
        if (hasMetadata()) {
          hash = (37 * hash) + METADATA_FIELD_NUMBER;
          hash = (53 * hash) + getMetadata().hashCode();
        }
        if (hasName()) {
          hash = (37 * hash) + NAME_FIELD_NUMBER;
          hash = (53 * hash) + getName().hashCode();
        }
        if (hasInstanceType()) {
          hash = (37 * hash) + INSTANCE_TYPE_FIELD_NUMBER;
          hash = (53 * hash) + getInstanceType().hashCode();
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      public static ActiveBackupState parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
        // The ByteBuffer, ByteString and byte[] overloads below all go through the same PARSER.
        // They differ only in input type and whether an extension registry is passed.
        return PARSER.parseFrom(data);
      }
      public static ActiveBackupState parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ActiveBackupState parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ActiveBackupState parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ActiveBackupState parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ActiveBackupState parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      /**
       * Reads to the end of the stream, so the stream cannot carry anything after this message.
       * Use parseDelimitedFrom for several messages in one stream.
       */
      public static ActiveBackupState parseFrom(InputStream input)
          throws IOException {
        // This variant surfaces stream failures as IOException rather than as the protocol-buffer
        // exception type.
        return GeneratedMessage.parseWithIOException(PARSER, input);
      }
      public static ActiveBackupState parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
      }

      /**
       * Expects a varint length prefix before the message bytes. If the stream is already at its
       * end, it returns null instead of throwing, so callers looping over a stream must check for
       * null.
       */
      public static ActiveBackupState parseDelimitedFrom(InputStream input)
          throws IOException {
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
      }

      public static ActiveBackupState parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }
      public static ActiveBackupState parseFrom(
          CodedInputStream input)
          throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input);
      }
      public static ActiveBackupState parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
      }

      @Override
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder() {
        // Every builder starts as a copy of the shared default instance. That instance is never
        // changed, since messages are immutable.
        return DEFAULT_INSTANCE.toBuilder();
      }
      public static Builder newBuilder(ActiveBackupState prototype) {
        // The prototype is merged in, so only fields that are set in it are copied, along with its
        // unknown fields.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
    }

  }

}
