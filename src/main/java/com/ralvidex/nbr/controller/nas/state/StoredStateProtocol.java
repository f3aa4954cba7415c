package com.ralvidex.nbr.controller.nas.state;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class StoredStateProtocol extends GeneratedFile {
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_FolderState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_FolderState_fieldAccessorTable;


    /**
     * Read access to an execution state: a repeated list of FolderState entries plus its own
     * ActiveState and ActiveBackupState messages and several scalar settings.
     */
    public interface ExecutionStateOrBuilder extends
            // @@protoc_insertion_point(interface_extends:StoredStateProtocol.ExecutionState)
            MessageOrBuilder {

        List<FolderState>
        getFoldersList();

        FolderState getFolders(int index);

        int getFoldersCount();

        List<? extends FolderStateOrBuilder>
        getFoldersOrBuilderList();

        FolderStateOrBuilder getFoldersOrBuilder(
                int index);

        /**
         * @return Whether the active field is set.
         */
        boolean hasActive();
        /**
         * @return The active.
         */
        ExecutionState.ActiveState getActive();

        ExecutionState.ActiveStateOrBuilder getActiveOrBuilder();

        /**
         * @return Whether the backup field is set.
         */
        boolean hasBackup();
        /**
         * @return The backup.
         */
        ExecutionState.ActiveBackupState getBackup();

        ExecutionState.ActiveBackupStateOrBuilder getBackupOrBuilder();

        /**
         * @return Whether the reverseConnectMode field is set.
         */
        boolean hasReverseConnectMode();
        /**
         * @return The reverseConnectMode.
         */
        boolean getReverseConnectMode();

        /**
         * @return Whether the persistentHash field is set.
         */
        boolean hasPersistentHash();
        /**
         * @return The persistentHash.
         */
        ByteString getPersistentHash();

        /**
         * @return Whether the previousRecoveryPoint field is set.
         */
        boolean hasPreviousRecoveryPoint();
        /**
         * @return The previousRecoveryPoint.
         */
        String getPreviousRecoveryPoint();
        /**
         * @return The bytes for previousRecoveryPoint.
         */
        ByteString
        getPreviousRecoveryPointBytes();

        /**
         * @return Whether the previousBlockSize field is set.
         */
        boolean hasPreviousBlockSize();
        /**
         * @return The previousBlockSize.
         */
        int getPreviousBlockSize();

        /**
         * @return Whether the allowRetainCompression field is set.
         */
        boolean hasAllowRetainCompression();
        /**
         * @return The allowRetainCompression.
         */
        boolean getAllowRetainCompression();}
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_FolderState_ActiveState_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_ExecutionState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable;
  private static final Descriptors.FileDescriptor
    descriptor;

  private StoredStateProtocol() {}
  static {
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "StoredStateProtocol");
    // Serialized descriptor of StoredStateProtocol.proto
    String[] descriptorData = {
      "\n\u0019StoredStateProtocol.proto\u0012\u0013StoredStateProtocol\"\u009d\u0004\n\u000bFolderState\u0012\f\n\u0004uuid\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bsource_base\u0018\u0002 \u0001(\t\u0012\u0013\n\u000btarget_base\u0018\u0003 \u0001(\t\u0012<\n\u0006active\u0018\u0005 \u0001(\u000b2,.StoredStateProtocol.FolderState.ActiveState\u0012G\n\u0012folder_base_action\u0018\u0006 \u0001(\u000e2+.StoredStateProtocol.FolderState.BaseAction\u0012\u0016\n\u000efolder_base_id\u0018\u0007 \u0001(\t\u0012\r\n\u0005count\u0018\b \u0001(\u0003\u0012\u0010\n\bcapacity\u0018\t \u0001(\u0003\u0012\u0012\n\nfull_count\u0018\n \u0001(\u0003\u0012\u0015\n\rfull_capacity\u0018\u000b \u0001(\u0003\u001a\u00af\u0001\n\u000bActiveState\u0012\u000b\n\u0003tag\u0018\u0001 \u0001(\r\u0012\u0017\n\u000flast_good_point\u0018\u0002 \u0001(\u0004\u0012\u0016\n\u000esource_current\u0018\u0003 \u0001(\t\u0012\u0016\n\u000etarget_current\u0018\u0004 \u0001(\t\u0012\r\n\u0005label\u0018\u0005 \u0001(\t\u0012\u0013\n\u000bhas_changes\u0018\u0006 \u0001(\b\u0012\u0013\n\u000bshould_skip\u0018\u0007 \u0001(\b\u0012\u0011\n\tprocessed\u0018\b \u0001(\b\"9\n\nBaseAction\u0012\b\n\u0004NONE\u0010\0\u0012\u0007\n\u0003USE\u0010\u0001\u0012\u000b\n\u0007REBUILD\u0010\u0002\u0012\u000b\n\u0007DISCARD\u0010\u0003\"\u00a2\u0006\n\u000eExecutionState\u00121\n\u0007folders\u0018\u0001 \u0003(\u000b2 .StoredStateProtocol.FolderState\u0012?\n\u0006active\u0018\u0002 \u0001(\u000b2/.StoredStateProtocol.ExecutionState.ActiveState\u0012E\n\u0006backup\u0018\u0003 \u0001(\u000b25.StoredStateProtocol.ExecutionState.ActiveBackupState\u0012\u001c\n\u0014reverse_connect_mode\u0018\u0004 \u0001(\b\u0012\u0017\n\u000fpersistent_hash\u0018\u0005 \u0001(\f\u0012\u001f\n\u0017previous_recovery_point\u0018\u0006 \u0001(\t\u0012\u001b\n\u0013previous_block_size\u0018\u0007 \u0001(\r\u0012 \n\u0018allow_retain_compression\u0018\b \u0001(\b\u001a\u008c\u0002\n\u000bActiveState\u0012\f\n\u0004step\u0018\u0001 \u0001(\r\u0012\u0011\n\tfirst_run\u0018\u0002 \u0001(\b\u0012\u0019\n\u0011mapping_completed\u0018\u0003 \u0001(\b\u0012\u0019\n\u0011remote_call_index\u0018\u0004 \u0001(\r\u0012\u0016\n\u000erecovery_point\u0018\u0005 \u0001(\t\u0012\u0016\n\u000erollback_point\u0018\u0006 \u0001(\t\u00129\n\u000fcurrent_folders\u0018\u0007 \u0003(\u000b2 .StoredStateProtocol.FolderState\u0012\u001a\n\u0012current_block_size\u0018\b \u0001(\r\u0012\u001f\n\u0017created_snapshot_millis\u0018\t \u0001(\u0003\u001a\u00ae\u0001\n\u0011ActiveBackupState\u0012\u0011\n\tbackup_id\u0018\u0001 \u0001(\t\u0012\u0011\n\thost_name\u0018\u0002 \u0001(\t\u0012\u000e\n\u0006config\u0018\u0003 \u0001(\t\u0012\u0013\n\u000bbackup_type\u0018\u0004 \u0001(\r\u0012\u0010\n\bmetadata\u0018\u0005 \u0001(\f\u0012\u001d\n\u0015source_cartridge_uuid\u0018\u0006 \u0001(\t\u0012\u001d\n\u0015target_cartridge_uuid\u0018\u0007 \u0001(\tB<\n#com.nakivo.nbr.controller.nas.stateB\u0013StoredStateProtocolH\u0003"
    };
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    internal_static_StoredStateProtocol_FolderState_descriptor =
      getDescriptor().getMessageType(0);
    internal_static_StoredStateProtocol_FolderState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_FolderState_descriptor,
        new String[] { "Uuid", "SourceBase", "TargetBase", "Active", "FolderBaseAction", "FolderBaseId", "Count", "Capacity", "FullCount", "FullCapacity", });
    internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor =
      internal_static_StoredStateProtocol_FolderState_descriptor.getNestedType(0);
    internal_static_StoredStateProtocol_FolderState_ActiveState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor,
        new String[] { "Tag", "LastGoodPoint", "SourceCurrent", "TargetCurrent", "Label", "HasChanges", "ShouldSkip", "Processed", });
    internal_static_StoredStateProtocol_ExecutionState_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_ExecutionState_descriptor,
        new String[] { "Folders", "Active", "Backup", "ReverseConnectMode", "PersistentHash", "PreviousRecoveryPoint", "PreviousBlockSize", "AllowRetainCompression", });
    internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor =
      internal_static_StoredStateProtocol_ExecutionState_descriptor.getNestedType(0);
    internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor,
        new String[] { "Step", "FirstRun", "MappingCompleted", "RemoteCallIndex", "RecoveryPoint", "RollbackPoint", "CurrentFolders", "CurrentBlockSize", "CreatedSnapshotMillis", });
    internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor =
      internal_static_StoredStateProtocol_ExecutionState_descriptor.getNestedType(1);
    internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor,
        new String[] { "BackupId", "HostName", "Config", "BackupType", "Metadata", "SourceCartridgeUuid", "TargetCartridgeUuid", });
    descriptor.resolveAllFeaturesImmutable();
  }
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }
  public interface FolderStateOrBuilder extends
      MessageOrBuilder {

    /**
     * <code>required string uuid = 1;</code>
     * @return Whether the uuid field is set.
     */
    boolean hasUuid();
    /**
     * <code>required string uuid = 1;</code>
     * @return The uuid.
     */
    String getUuid();
    /**
     * <code>required string uuid = 1;</code>
     * @return The bytes for uuid.
     */
    ByteString
        getUuidBytes();

    /**
     * <code>optional string source_base = 2;</code>
     * @return Whether the sourceBase field is set.
     */
    boolean hasSourceBase();
    /**
     * <code>optional string source_base = 2;</code>
     * @return The sourceBase.
     */
    String getSourceBase();
    /**
     * <code>optional string source_base = 2;</code>
     * @return The bytes for sourceBase.
     */
    ByteString
        getSourceBaseBytes();

    /**
     * <code>optional string target_base = 3;</code>
     * @return Whether the targetBase field is set.
     */
    boolean hasTargetBase();
    /**
     * <code>optional string target_base = 3;</code>
     * @return The targetBase.
     */
    String getTargetBase();
    /**
     * <code>optional string target_base = 3;</code>
     * @return The bytes for targetBase.
     */
    ByteString
        getTargetBaseBytes();

    /**
     * <code>optional .StoredStateProtocol.FolderState.ActiveState active = 5;</code>
     * @return Whether the active field is set.
     */
    boolean hasActive();
    /**
     * <code>optional .StoredStateProtocol.FolderState.ActiveState active = 5;</code>
     * @return The active.
     */
    FolderState.ActiveState getActive();
    /**
     * <code>optional .StoredStateProtocol.FolderState.ActiveState active = 5;</code>
     */
    FolderState.ActiveStateOrBuilder getActiveOrBuilder();

    /**
     * <code>optional .StoredStateProtocol.FolderState.BaseAction folder_base_action = 6;</code>
     * @return Whether the folderBaseAction field is set.
     */
    boolean hasFolderBaseAction();
    /**
     * <code>optional .StoredStateProtocol.FolderState.BaseAction folder_base_action = 6;</code>
     * @return The folderBaseAction.
     */
    FolderState.BaseAction getFolderBaseAction();

    /**
     * <code>optional string folder_base_id = 7;</code>
     * @return Whether the folderBaseId field is set.
     */
    boolean hasFolderBaseId();
    /**
     * <code>optional string folder_base_id = 7;</code>
     * @return The folderBaseId.
     */
    String getFolderBaseId();
    /**
     * <code>optional string folder_base_id = 7;</code>
     * @return The bytes for folderBaseId.
     */
    ByteString
        getFolderBaseIdBytes();

    /**
     * <code>optional int64 count = 8;</code>
     * @return Whether the count field is set.
     */
    boolean hasCount();
    /**
     * <code>optional int64 count = 8;</code>
     * @return The count.
     */
    long getCount();

    /**
     * <code>optional int64 capacity = 9;</code>
     * @return Whether the capacity field is set.
     */
    boolean hasCapacity();
    /**
     * <code>optional int64 capacity = 9;</code>
     * @return The capacity.
     */
    long getCapacity();

    /**
     * <code>optional int64 full_count = 10;</code>
     * @return Whether the fullCount field is set.
     */
    boolean hasFullCount();
    /**
     * <code>optional int64 full_count = 10;</code>
     * @return The fullCount.
     */
    long getFullCount();

    /**
     * <code>optional int64 full_capacity = 11;</code>
     * @return Whether the fullCapacity field is set.
     */
    boolean hasFullCapacity();
    /**
     * <code>optional int64 full_capacity = 11;</code>
     * @return The fullCapacity.
     */
    long getFullCapacity();}
    public static final class ExecutionState extends GeneratedMessage implements ExecutionStateOrBuilder {
        private int bitField0_;
    public static final int FOLDERS_FIELD_NUMBER = 1;
    private List<FolderState> folders_;
    private ActiveState active_;
    private ActiveBackupState backup_;

        private byte memoizedIsInitialized = -1;

        /**
         * Only folders and the active sub-message are checked for initialization; backup is never
         * inspected here. The result is cached after the first call.
         */
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            for (int i = 0; i < getFoldersCount(); i++) {
                if (!getFolders(i).isInitialized()) {
                    this.memoizedIsInitialized = 0;
                    return false;
                }
            }
            if (hasActive() && !getActive().isInitialized()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Fields are written in ascending field-number order with unknown fields last. Any change
         * here must be mirrored in computeSerializedSize_0, or the size reported to callers will
         * disagree with the bytes written.
         */
        public void writeTo(CodedOutputStream output) throws IOException {
            for (int i = 0; i < this.folders_.size(); i++) {
                output.writeMessage(1, this.folders_.get(i));
            }
            if ((this.bitField0_ & 0x1) != 0) {
                output.writeMessage(2, getActive());
            }
            if ((this.bitField0_ & 0x2) != 0) {
                output.writeMessage(3, getBackup());
            }
            if ((this.bitField0_ & 0x4) != 0) {
                output.writeBool(4, this.reverseConnectMode_);
            }
            if ((this.bitField0_ & 0x8) != 0) {
                output.writeBytes(5, this.persistentHash_);
            }
            if ((this.bitField0_ & 0x10) != 0) {
                GeneratedMessage.writeString(output, 6, this.previousRecoveryPoint_);
            }
            if ((this.bitField0_ & 0x20) != 0) {
                // Written as unsigned 32-bit; a negative int such as -1 goes out as 4294967295 and
                // reads back as -1.
                output.writeUInt32(7, this.previousBlockSize_);
            }
            if ((this.bitField0_ & 0x40) != 0) {
                output.writeBool(8, this.allowRetainCompression_);
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * Covers only the known fields. Each present field counts its tag, plus a length prefix
         * for messages, bytes and strings.
         */
        private int computeSerializedSize_0() {
            int size = 0;
            int count = this.folders_.size();
            for (int i = 0; i < count; i++) {
                size += CodedOutputStream.computeMessageSizeNoTag(this.folders_.get(i));
            }
            // Adds one tag byte per folder: field 1 with wire type 2 encodes as tag 10, which fits
            // in a single byte. For example, 3 folders add 3 bytes.
            size += 1 * count;
            if ((this.bitField0_ & 1) != 0) {
                size += CodedOutputStream.computeMessageSize(2, getActive());
            }
            if ((this.bitField0_ & 2) != 0) {
                size += CodedOutputStream.computeMessageSize(3, getBackup());
            }
            if ((this.bitField0_ & 4) != 0) {
                size += CodedOutputStream.computeBoolSize(4, this.reverseConnectMode_);
            }
            if ((this.bitField0_ & 8) != 0) {
                size += CodedOutputStream.computeBytesSize(5, this.persistentHash_);
            }
            if ((this.bitField0_ & 16) != 0) {
                size += GeneratedMessage.computeStringSize(6, this.previousRecoveryPoint_);
            }
            if ((this.bitField0_ & 32) != 0) {
                size += CodedOutputStream.computeUInt32Size(7, this.previousBlockSize_);
            }
            if ((this.bitField0_ & 64) != 0) {
                size += CodedOutputStream.computeBoolSize(8, this.allowRetainCompression_);
            }
            return size;
        }

        /**
         * Caches the result in memoizedSize, where -1 means not computed; this is valid only
         * because the message is immutable.
         */
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            size += computeSerializedSize_0();
            size += getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            // Other message types go to the generic descriptor-based comparison.
            if (!(obj instanceof ExecutionState other)) {
                return super.equals(obj);
            }
            if (!getFoldersList().equals(other.getFoldersList())) {
                return false;
            }
            // Presence is compared before value, so a field explicitly set to its default is
            // unequal to an unset one. For example, reverseConnectMode set to false does not equal
            // reverseConnectMode unset.
            if (hasActive() != other.hasActive()) {
                return false;
            }
            if (hasActive() && !getActive().equals(other.getActive())) {
                return false;
            }
            if (hasBackup() != other.hasBackup()) {
                return false;
            }
            if (hasBackup() && !getBackup().equals(other.getBackup())) {
                return false;
            }
            if (hasReverseConnectMode() != other.hasReverseConnectMode()) {
                return false;
            }
            if (hasReverseConnectMode() && getReverseConnectMode() != other.getReverseConnectMode()) {
                return false;
            }
            if (hasPersistentHash() != other.hasPersistentHash()) {
                return false;
            }
            if (hasPersistentHash() && !getPersistentHash().equals(other.getPersistentHash())) {
                return false;
            }
            if (hasPreviousRecoveryPoint() != other.hasPreviousRecoveryPoint()) {
                return false;
            }
            if (hasPreviousRecoveryPoint() && !getPreviousRecoveryPoint().equals(other.getPreviousRecoveryPoint())) {
                return false;
            }
            if (hasPreviousBlockSize() != other.hasPreviousBlockSize()) {
                return false;
            }
            if (hasPreviousBlockSize() && getPreviousBlockSize() != other.getPreviousBlockSize()) {
                return false;
            }
            if (hasAllowRetainCompression() != other.hasAllowRetainCompression()) {
                return false;
            }
            if (hasAllowRetainCompression() && getAllowRetainCompression() != other.getAllowRetainCompression()) {
                return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        /**
         * Mixes each present field's number with its value, so the same value in a different field
         * hashes differently. Zero marks "not computed", so a hash that happens to be 0 is
         * recomputed on every call.
         */
        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (getFoldersCount() > 0) {
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getFoldersList().hashCode();
            }
            if (hasActive()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getActive().hashCode();
            }
            if (hasBackup()) {
                hash = (37 * hash) + 3;
                hash = (53 * hash) + getBackup().hashCode();
            }
            if (hasReverseConnectMode()) {
                hash = (37 * hash) + 4;
                hash = (53 * hash) + Internal.hashBoolean(getReverseConnectMode());
            }
            if (hasPersistentHash()) {
                hash = (37 * hash) + 5;
                hash = (53 * hash) + getPersistentHash().hashCode();
            }
            if (hasPreviousRecoveryPoint()) {
                hash = (37 * hash) + 6;
                hash = (53 * hash) + getPreviousRecoveryPoint().hashCode();
            }
            if (hasPreviousBlockSize()) {
                hash = (37 * hash) + 7;
                hash = (53 * hash) + getPreviousBlockSize();
            }
            if (hasAllowRetainCompression()) {
                hash = (37 * hash) + 8;
                hash = (53 * hash) + Internal.hashBoolean(getAllowRetainCompression());
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        /**
         * All parseFrom overloads reject input that leaves folders or active uninitialized,
         * throwing InvalidProtocolBufferException.
         */
        public static ExecutionState parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExecutionState parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExecutionState parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExecutionState parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExecutionState parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExecutionState parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ExecutionState parseFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static ExecutionState parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first, then exactly that many bytes, so several messages
         * can be read one after another from the same stream.
         */
        public static ExecutionState parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
        }

        public static ExecutionState parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ExecutionState parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input);
        }

        public static ExecutionState parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public ExecutionState.Builder newBuilderForType() {
            return newBuilder();
        }

        public static ExecutionState.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static ExecutionState.Builder newBuilder(ExecutionState prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * The default instance has nothing to copy, so it gets an empty builder without a merge.
         */
        public ExecutionState.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new ExecutionState.Builder() : new ExecutionState.Builder().mergeFrom(this);
        }

        protected ExecutionState.Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
            ExecutionState.Builder builder = new ExecutionState.Builder(parent);
            return builder;
        }

        /**
         * Mutable builder. Its bitField0_ layout differs from the message's (see the field
         * declarations), and buildPartial0 translates between the two.
         */
        public static final class Builder extends GeneratedMessage.Builder<ExecutionState.Builder> implements ExecutionStateOrBuilder {
            public static final Descriptors.Descriptor getDescriptor() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_descriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable.ensureFieldAccessorsInitialized(ExecutionState.class, ExecutionState.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(AbstractMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When alwaysUseFieldBuilders is set, the nested builders are created up front instead
             * of lazily.
             */
            private void maybeForceBuilderInitialization() {
                if (ExecutionState.alwaysUseFieldBuilders) {
                    internalGetFoldersFieldBuilder();
                    internalGetActiveFieldBuilder();
                    internalGetBackupFieldBuilder();
                }
            }

            /**
             * Resets every field to its default and releases nested builders, so later edits
             * cannot reach a message built earlier.
             */
            public ExecutionState.Builder clear() {
                super.clear();
                bitField0_ = 0;
                if (foldersBuilder_ == null) {
                    folders_ = Collections.emptyList();
                } else {
                    folders_ = null;
                    foldersBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x1);
                active_ = null;
                if (activeBuilder_ != null) {
                    activeBuilder_.dispose();
                    activeBuilder_ = null;
                }
                backup_ = null;
                if (backupBuilder_ != null) {
                    backupBuilder_.dispose();
                    backupBuilder_ = null;
                }
                reverseConnectMode_ = false;
                persistentHash_ = ByteString.EMPTY;
                previousRecoveryPoint_ = "";
                previousBlockSize_ = 0;
                allowRetainCompression_ = false;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_descriptor;
            }

            public ExecutionState getDefaultInstanceForType() {
                return ExecutionState.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException if a folder or the active sub-message is
             * uninitialized; use buildPartial to skip this check.
             */
            public ExecutionState build() {
                ExecutionState result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public ExecutionState buildPartial() {
                ExecutionState result = new ExecutionState(this);
                buildPartialRepeatedFields(result);
                // When no optional field was set, the bit translation is skipped.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Freezes the list and clears the owned bit, so the builder and the new message share
             * one list. Any later add through the builder has to copy it first.
             */
            private void buildPartialRepeatedFields(ExecutionState result) {
                if (foldersBuilder_ == null) {
                    if ((bitField0_ & 0x1) != 0) {
                        folders_ = Collections.unmodifiableList(folders_);
                        bitField0_ = (bitField0_ & ~0x1);
                    }
                    result.folders_ = folders_;
                } else {
                    result.folders_ = foldersBuilder_.build();
                }
            }

            /**
             * Builder bit N+1 maps to message bit N, because builder bit 0x1 tracks folders
             * ownership. For example, builder 0x2 (active) becomes message 0x1.
             */
            private void buildPartial0(ExecutionState result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x2) != 0) {
                    result.active_ = activeBuilder_ == null ? active_ : activeBuilder_.build();
                    to_bitField0_ |= 0x1;
                }
                if ((from_bitField0_ & 0x4) != 0) {
                    result.backup_ = backupBuilder_ == null ? backup_ : backupBuilder_.build();
                    to_bitField0_ |= 0x2;
                }
                if ((from_bitField0_ & 0x8) != 0) {
                    result.reverseConnectMode_ = reverseConnectMode_;
                    to_bitField0_ |= 0x4;
                }
                if ((from_bitField0_ & 0x10) != 0) {
                    result.persistentHash_ = persistentHash_;
                    to_bitField0_ |= 0x8;
                }
                if ((from_bitField0_ & 0x20) != 0) {
                    result.previousRecoveryPoint_ = previousRecoveryPoint_;
                    to_bitField0_ |= 0x10;
                }
                if ((from_bitField0_ & 0x40) != 0) {
                    result.previousBlockSize_ = previousBlockSize_;
                    to_bitField0_ |= 0x20;
                }
                if ((from_bitField0_ & 0x80) != 0) {
                    result.allowRetainCompression_ = allowRetainCompression_;
                    to_bitField0_ |= 0x40;
                }
                result.bitField0_ |= to_bitField0_;
            }

            public ExecutionState.Builder mergeFrom(Message other) {
                if (other instanceof ExecutionState) {
                    return mergeFrom((ExecutionState)other);
                }
                super.mergeFrom(other);
                return this;
            }

            /**
             * Scalars and bytes from other overwrite this builder's values; sub-messages merge
             * field by field; folders are appended.
             */
            public ExecutionState.Builder mergeFrom(ExecutionState other) {
                // Merging the default instance would change nothing, so it returns at once.
                if (other == ExecutionState.getDefaultInstance()) {
                    return this;
                }
                if (foldersBuilder_ == null) {
                    if (!other.folders_.isEmpty()) {
                        // While empty, this builder borrows other's immutable list instead of
                        // copying it. The owned bit stays clear, so the shared list is never
                        // changed in place.
                        if (folders_.isEmpty()) {
                            folders_ = other.folders_;
                            bitField0_ = (bitField0_ & ~0x1);
                        } else {
                            ensureFoldersIsMutable();
                            folders_.addAll(other.folders_);
                        }
                        onChanged();
                    }
                } else if (!other.folders_.isEmpty()) {
                    // An empty field builder is dropped and replaced by other's list, avoiding a
                    // copy of every element.
                    if (foldersBuilder_.isEmpty()) {
                        foldersBuilder_.dispose();
                        foldersBuilder_ = null;
                        folders_ = other.folders_;
                        bitField0_ = (bitField0_ & ~0x1);
                        foldersBuilder_ = ExecutionState.alwaysUseFieldBuilders ? internalGetFoldersFieldBuilder()
                                                                                 : null;
                    } else {
                        foldersBuilder_.addAllMessages(other.folders_);
                    }
                }
                if (other.hasActive()) {
                    mergeActive(other.getActive());
                }
                if (other.hasBackup()) {
                    mergeBackup(other.getBackup());
                }
                if (other.hasReverseConnectMode()) {
                    setReverseConnectMode(other.getReverseConnectMode());
                }
                if (other.hasPersistentHash()) {
                    setPersistentHash(other.getPersistentHash());
                }
                if (other.hasPreviousRecoveryPoint()) {
                    // Copies the stored String or ByteString as is, so the bytes are not decoded
                    // just to merge.
                    previousRecoveryPoint_ = other.previousRecoveryPoint_;
                    bitField0_ |= 0x20;
                    onChanged();
                }
                if (other.hasPreviousBlockSize()) {
                    setPreviousBlockSize(other.getPreviousBlockSize());
                }
                if (other.hasAllowRetainCompression()) {
                    setAllowRetainCompression(other.getAllowRetainCompression());
                }
                // Unknown fields from other are kept, so data from newer writers survives a merge.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            /**
             * Unlike the message's version, this one is not cached, because the builder can still
             * change.
             */
            public final boolean isInitialized() {
                for (int i = 0; i < getFoldersCount(); i++) {
                    if (!getFolders(i).isInitialized()) {
                        return false;
                    }
                }
                if (hasActive() && !getActive().isInitialized()) {
                    return false;
                }
                return true;
            }

            public ExecutionState.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                Objects.requireNonNull(extensionRegistry);
                boolean done = false;
                try {
                    while (!done) {
                        // Tag = field number << 3 | wire type. For example, 10 = field 1
                        // length-delimited, 32 = field 4 varint, 56 = field 7 varint.
                        int tag = input.readTag();
                        switch (tag) {
                            // Tag 0 means the end of the input.
                            case 0:
                                done = true;
                                break;
                            // Each occurrence appends one folder, so folders keep their wire
                            // order.
                            case 10: {
                                FolderState m = input.readMessage(FolderState.parser(), extensionRegistry);
                                if (foldersBuilder_ == null) {
                                    ensureFoldersIsMutable();
                                    folders_.add(m);
                                } else {
                                    foldersBuilder_.addMessage(m);
                                }
                                break;
                            }
                            // A repeated occurrence merges into the same active builder instead of
                            // replacing it.
                            case 18: {
                                input.readMessage(internalGetActiveFieldBuilder().getBuilder(), extensionRegistry);
                                bitField0_ |= 0x2;
                                break;
                            }
                            case 26: {
                                input.readMessage(internalGetBackupFieldBuilder().getBuilder(), extensionRegistry);
                                bitField0_ |= 0x4;
                                break;
                            }
                            case 32: {
                                reverseConnectMode_ = input.readBool();
                                bitField0_ |= 0x8;
                                break;
                            }
                            case 42: {
                                persistentHash_ = input.readBytes();
                                bitField0_ |= 0x10;
                                break;
                            }
                            case 50: {
                                // Stored undecoded; no UTF-8 check happens during parsing.
                                previousRecoveryPoint_ = input.readBytes();
                                bitField0_ |= 0x20;
                                break;
                            }
                            case 56: {
                                // Values above 2147483647 on the wire become negative ints here.
                                previousBlockSize_ = input.readUInt32();
                                bitField0_ |= 0x40;
                                break;
                            }
                            case 64: {
                                allowRetainCompression_ = input.readBool();
                                bitField0_ |= 0x80;
                                break;
                            }
                            // Unknown fields are kept. A false return (an end-group tag) stops
                            // parsing without an error.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // An IOException that was wrapped during parsing is rethrown in its original
                    // form.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on failure too, so listeners see the fields that were partially merged.
                    onChanged();
                }
                return this;
            }

            /**
             * Bit 0x1: this builder owns a mutable folders list. Bits 0x2 to 0x80 mark the
             * presence of fields 2 to 8.
             */
            private int bitField0_;
            private List<FolderState> folders_ = Collections.emptyList();

            private RepeatedFieldBuilder<FolderState, FolderState.Builder, FolderStateOrBuilder> foldersBuilder_;

            private ActiveState active_;
            private SingleFieldBuilder<ActiveState, ActiveState.Builder, ActiveStateOrBuilder> activeBuilder_;

            private ActiveBackupState backup_;
            private SingleFieldBuilder<ActiveBackupState, ActiveBackupState.Builder, ActiveBackupStateOrBuilder> backupBuilder_;
            private boolean reverseConnectMode_;

            // Copies the shared empty or immutable list before the first local change.
            private void ensureFoldersIsMutable() {
                // Copies only once. The bit stays set until clearFolders, so later edits go to the
                // same private list.
                if ((bitField0_ & 0x00000001) == 0) {
                    folders_ = new ArrayList<>(folders_);
                    bitField0_ |= 0x00000001;
                }
            }

            @Override
            public List<FolderState> getFoldersList() {
                // The folder list works in one of two modes. Until a nested builder is requested,
                // folders_ holds the elements. After that, foldersBuilder_ owns them and folders_
                // is null. Every accessor has to branch the same way.
                if (foldersBuilder_ == null) {
                    return Collections.unmodifiableList(folders_);
                } else {
                    return foldersBuilder_.getMessageList();
                }
            }

            @Override
            public int getFoldersCount() {
                if (foldersBuilder_ == null) {
                    return folders_.size();
                } else {
                    return foldersBuilder_.getCount();
                }
            }

            @Override
            public FolderState getFolders(int index) {
                if (foldersBuilder_ == null) {
                    return folders_.get(index);
                } else {
                    return foldersBuilder_.getMessage(index);
                }
            }

            public ExecutionState.Builder setFolders(int index, FolderState value) {
                if (foldersBuilder_ == null) {
                    // In list mode null is rejected here, before the list is copied. A null
                    // therefore leaves the builder unchanged.
                    Objects.requireNonNull(value);
                    ensureFoldersIsMutable();
                    folders_.set(index, value);
                    onChanged();
                } else {
                    foldersBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * build() takes a snapshot. Later changes to builderForValue do not show up in this
             * list.
             */
            public ExecutionState.Builder setFolders(int index, FolderState.Builder builderForValue) {
                if (foldersBuilder_ == null) {
                    ensureFoldersIsMutable();
                    folders_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    foldersBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            public ExecutionState.Builder addFolders(FolderState value) {
                if (foldersBuilder_ == null) {
                    Objects.requireNonNull(value);
                    ensureFoldersIsMutable();
                    folders_.add(value);
                    onChanged();
                } else {
                    foldersBuilder_.addMessage(value);
                }
                return this;
            }

            public ExecutionState.Builder addFolders(int index, FolderState value) {
                if (foldersBuilder_ == null) {
                    Objects.requireNonNull(value);
                    ensureFoldersIsMutable();
                    folders_.add(index, value);
                    onChanged();
                } else {
                    foldersBuilder_.addMessage(index, value);
                }
                return this;
            }

            public ExecutionState.Builder addFolders(FolderState.Builder builderForValue) {
                if (foldersBuilder_ == null) {
                    ensureFoldersIsMutable();
                    folders_.add(builderForValue.build());
                    onChanged();
                } else {
                    foldersBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public ExecutionState.Builder addFolders(int index, FolderState.Builder builderForValue) {
                if (foldersBuilder_ == null) {
                    ensureFoldersIsMutable();
                    folders_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    foldersBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            public ExecutionState.Builder addAllFolders(Iterable<? extends FolderState> values) {
                if (foldersBuilder_ == null) {
                    ensureFoldersIsMutable();
                    // The list is made private first, so the helper never adds into the shared
                    // empty list or a list that came from another message.
                    AbstractMessageLite.Builder.addAll(values, folders_);
                    onChanged();
                } else {
                    foldersBuilder_.addAllMessages(values);
                }
                return this;
            }

            public ExecutionState.Builder clearFolders() {
                if (foldersBuilder_ == null) {
                    // Goes back to the shared empty list and drops the copy bit, so the next edit
                    // makes a fresh copy instead of writing into the shared list.
                    folders_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    foldersBuilder_.clear();
                }
                return this;
            }

            public ExecutionState.Builder removeFolders(int index) {
                if (foldersBuilder_ == null) {
                    ensureFoldersIsMutable();
                    folders_.remove(index);
                    onChanged();
                } else {
                    foldersBuilder_.remove(index);
                }
                return this;
            }

            /**
             * Calling this moves the list into builder mode for good, even if the returned builder
             * is never changed.
             */
            public FolderState.Builder getFoldersBuilder(int index) {
                return internalGetFoldersFieldBuilder().getBuilder(index);
            }

            @Override
            public FolderStateOrBuilder getFoldersOrBuilder(int index) {
                if (foldersBuilder_ == null) {
                    return folders_.get(index);
                } else {
                    return foldersBuilder_.getMessageOrBuilder(index);
                }
            }

            @Override
            public List<? extends FolderStateOrBuilder> getFoldersOrBuilderList() {
                if (foldersBuilder_ != null) {
                    return foldersBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(folders_);
                }
            }

            public FolderState.Builder addFoldersBuilder() {
                return internalGetFoldersFieldBuilder()
                        .addBuilder(FolderState.getDefaultInstance());
            }

            public FolderState.Builder addFoldersBuilder(int index) {
                return internalGetFoldersFieldBuilder()
                        .addBuilder(index, FolderState.getDefaultInstance());
            }

            public List<FolderState.Builder> getFoldersBuilderList() {
                return internalGetFoldersFieldBuilder().getBuilderList();
            }

            /**
             * Switching to builder mode is one-way. Nothing here sets foldersBuilder_ back to
             * null, so all later folder calls take the foldersBuilder_ branch.
             */
            private RepeatedFieldBuilder<FolderState, FolderState.Builder, FolderStateOrBuilder> internalGetFoldersFieldBuilder() {
                if (foldersBuilder_ == null) {
                    foldersBuilder_ = new RepeatedFieldBuilder<>(
                            folders_,
                            ((bitField0_ & 0x00000001) != 0),
                            getParentForChildren(),
                            isClean());
                    // Cleared so the list has a single owner. Any code that reads folders_
                    // directly after this point would get null.
                    folders_ = null;
                }
                return foldersBuilder_;
            }

            /**
             * Presence comes only from the bit. Once activeBuilder_ exists, active_ is null while
             * the field may still be present.
             */
            @Override
            public boolean hasActive() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            @Override
            public ActiveState getActive() {
                if (activeBuilder_ == null) {
                    // Never returns null. An unset field reads as the shared default instance.
                    return active_ == null ? ActiveState.getDefaultInstance() : active_;
                } else {
                    return activeBuilder_.getMessage();
                }
            }

            public ExecutionState.Builder setActive(ActiveState value) {
                if (activeBuilder_ == null) {
                    Objects.requireNonNull(value);
                    active_ = value;
                } else {
                    activeBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            public ExecutionState.Builder setActive(ActiveState.Builder builderForValue) {
                if (activeBuilder_ == null) {
                    active_ = builderForValue.build();
                } else {
                    activeBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * Merges field by field only when a non-default value is already set. Otherwise the
             * given message is stored as it is, replacing the unset or default value.
             */
            public ExecutionState.Builder mergeActive(ActiveState value) {
                if (activeBuilder_ == null) {
                    if (((bitField0_ & 0x00000002) != 0)
                            && active_ != null
                            && active_ != ActiveState.getDefaultInstance()) {
                        // Switches the field to builder mode before merging into it.
                        getActiveBuilder().mergeFrom(value);
                    } else {
                        active_ = value;
                    }
                } else {
                    activeBuilder_.mergeFrom(value);
                }
                if (active_ != null) {
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                return this;
            }

            /**
             * Clearing drops both the value and the nested builder, so the next setter or
             * getActiveBuilder starts fresh.
             */
            public ExecutionState.Builder clearActive() {
                bitField0_ = (bitField0_ & ~0x00000002);
                active_ = null;
                if (activeBuilder_ != null) {
                    // Detaches the old nested builder, so changes still made through a builder
                    // handed out earlier no longer reach this one.
                    activeBuilder_.dispose();
                    activeBuilder_ = null;
                }
                onChanged();
                return this;
            }

            /**
             * Marks the field present as soon as the builder is handed out. hasActive() is then
             * true even if nothing is changed through it.
             */
            public ActiveState.Builder getActiveBuilder() {
                bitField0_ |= 0x00000002;
                onChanged();
                return internalGetActiveFieldBuilder().getBuilder();
            }

            @Override
            public ActiveStateOrBuilder getActiveOrBuilder() {
                if (activeBuilder_ != null) {
                    return activeBuilder_.getMessageOrBuilder();
                } else {
                    return active_ == null ? ActiveState.getDefaultInstance() : active_;
                }
            }

            private SingleFieldBuilder<ActiveState, ActiveState.Builder,
                    ActiveStateOrBuilder> internalGetActiveFieldBuilder() {
                if (activeBuilder_ == null) {
                    // Starts from the current value, or the default instance when unset, so
                    // earlier setActive data carries over into the nested builder.
                    activeBuilder_ = new SingleFieldBuilder<>(
                            getActive(),
                            getParentForChildren(),
                            isClean());
                    // From here on the nested builder is the only holder of the value.
                    active_ = null;
                }
                return activeBuilder_;
            }

            /**
             * Uses the same presence and mode rules as the active field, on bit 0x4.
             */
            @Override
            public boolean hasBackup() {
                return ((bitField0_ & 0x00000004) != 0);
            }

            @Override
            public ActiveBackupState getBackup() {
                if (backupBuilder_ == null) {
                    return backup_ == null ? ActiveBackupState.getDefaultInstance() : backup_;
                } else {
                    return backupBuilder_.getMessage();
                }
            }

            public ExecutionState.Builder setBackup(ActiveBackupState value) {
                if (backupBuilder_ == null) {
                    Objects.requireNonNull(value);
                    backup_ = value;
                } else {
                    backupBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            public ExecutionState.Builder setBackup(ActiveBackupState.Builder builderForValue) {
                if (backupBuilder_ == null) {
                    backup_ = builderForValue.build();
                } else {
                    backupBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            public ExecutionState.Builder mergeBackup(ActiveBackupState value) {
                if (backupBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0)
                            && backup_ != null
                            && backup_ != ActiveBackupState.getDefaultInstance()) {
                        getBackupBuilder().mergeFrom(value);
                    } else {
                        backup_ = value;
                    }
                } else {
                    backupBuilder_.mergeFrom(value);
                }
                if (backup_ != null) {
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                return this;
            }

            public ExecutionState.Builder clearBackup() {
                bitField0_ = (bitField0_ & ~0x00000004);
                backup_ = null;
                if (backupBuilder_ != null) {
                    backupBuilder_.dispose();
                    backupBuilder_ = null;
                }
                onChanged();
                return this;
            }

            public ActiveBackupState.Builder getBackupBuilder() {
                bitField0_ |= 0x00000004;
                onChanged();
                return internalGetBackupFieldBuilder().getBuilder();
            }

            @Override
            public ActiveBackupStateOrBuilder getBackupOrBuilder() {
                if (backupBuilder_ != null) {
                    return backupBuilder_.getMessageOrBuilder();
                } else {
                    return backup_ == null ? ActiveBackupState.getDefaultInstance() : backup_;
                }
            }

            private SingleFieldBuilder<ActiveBackupState, ActiveBackupState.Builder,
                    ActiveBackupStateOrBuilder> internalGetBackupFieldBuilder() {
                if (backupBuilder_ == null) {
                    backupBuilder_ = new SingleFieldBuilder<>(
                            getBackup(),
                            getParentForChildren(),
                            isClean());
                    backup_ = null;
                }
                return backupBuilder_;
            }

            @Override
            public boolean hasReverseConnectMode() {
                return ((bitField0_ & 0x00000008) != 0);
            }

            @Override
            public boolean getReverseConnectMode() {
                return reverseConnectMode_;
            }

            /**
             * Setting false still marks the field present. hasReverseConnectMode() is what tells
             * an explicit false apart from unset.
             */
            public ExecutionState.Builder setReverseConnectMode(boolean value) {

                reverseConnectMode_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            public ExecutionState.Builder clearReverseConnectMode() {
                bitField0_ = (bitField0_ & ~0x00000008);
                reverseConnectMode_ = false;
                onChanged();
                return this;
            }
            private ByteString persistentHash_ = ByteString.EMPTY;

            @Override
            public boolean hasPersistentHash() {
                return ((bitField0_ & 0x00000010) != 0);
            }

            @Override
            public ByteString getPersistentHash() {
                return persistentHash_;
            }

            public ExecutionState.Builder setPersistentHash(ByteString value) {
                Objects.requireNonNull(value);
                persistentHash_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            public ExecutionState.Builder clearPersistentHash() {
                bitField0_ = (bitField0_ & ~0x00000010);
                // Resets to the default instance's value, which is ByteString.EMPTY, and marks the
                // field absent.
                persistentHash_ = getDefaultInstance().getPersistentHash();
                onChanged();
                return this;
            }
            private Object previousRecoveryPoint_ = "";
            private int previousBlockSize_;
            private boolean allowRetainCompression_;

            @Override
            public boolean hasPreviousRecoveryPoint() {
                return ((bitField0_ & 0x00000020) != 0);
            }

            @Override
            public String getPreviousRecoveryPoint() {
                // Keeps the decoded String only when the bytes are valid UTF-8. Invalid bytes stay
                // stored so getPreviousRecoveryPointBytes still returns them unchanged. Each call
                // then decodes again, with invalid sequences replaced.
                Object ref = previousRecoveryPoint_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        previousRecoveryPoint_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getPreviousRecoveryPointBytes() {
                Object ref = previousRecoveryPoint_;
                // Encodes once and keeps the bytes. Repeated calls return the same ByteString
                // until a setter replaces it.
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    previousRecoveryPoint_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ExecutionState.Builder setPreviousRecoveryPoint(String value) {
                Objects.requireNonNull(value);
                previousRecoveryPoint_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            public ExecutionState.Builder clearPreviousRecoveryPoint() {
                // The default is the empty string, taken from the default instance.
                previousRecoveryPoint_ = getDefaultInstance().getPreviousRecoveryPoint();
                bitField0_ = (bitField0_ & ~0x00000020);
                onChanged();
                return this;
            }

            /**
             * The bytes are stored without a UTF-8 check. An invalid value is only noticed when
             * the String getter decodes it.
             */
            public ExecutionState.Builder setPreviousRecoveryPointBytes(ByteString value) {
                Objects.requireNonNull(value);
                previousRecoveryPoint_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            @Override
            public boolean hasPreviousBlockSize() {
                return ((bitField0_ & 0x00000040) != 0);
            }

            @Override
            public int getPreviousBlockSize() {
                return previousBlockSize_;
            }

            /**
             * Any int is accepted, including 0 and negative values, and the field is marked
             * present. Use hasPreviousBlockSize() to tell an explicit 0 from unset.
             */
            public ExecutionState.Builder setPreviousBlockSize(int value) {

                previousBlockSize_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }

            public ExecutionState.Builder clearPreviousBlockSize() {
                bitField0_ = (bitField0_ & ~0x00000040);
                previousBlockSize_ = 0;
                onChanged();
                return this;
            }

            @Override
            public boolean hasAllowRetainCompression() {
                return ((bitField0_ & 0x00000080) != 0);
            }

            @Override
            public boolean getAllowRetainCompression() {
                return allowRetainCompression_;
            }

            /**
             * An explicit false counts as present, as with reverseConnectMode.
             */
            public ExecutionState.Builder setAllowRetainCompression(boolean value) {

                allowRetainCompression_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }

            public ExecutionState.Builder clearAllowRetainCompression() {
                bitField0_ = (bitField0_ & ~0x00000080);
                allowRetainCompression_ = false;
                onChanged();
                return this;
            }}

        /**
         * Shared instance with every field unset. Its getters return defaults: empty list, empty
         * string, empty bytes, 0 and false.
         */
        public static ExecutionState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * The one shared parser for this message type, the same one getParserForType returns.
         */
        public static Parser<ExecutionState> parser() {
            return PARSER;
        }

        @Override
        public Parser<ExecutionState> getParserForType() {
            return PARSER;
        }

        @Override
        public ExecutionState getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
        private static final ExecutionState DEFAULT_INSTANCE;
        private static final Parser<ExecutionState> PARSER;
  private static final long serialVersionUID = 0L;

        static {
            // Runs at class load and fails initialization if the protobuf runtime is incompatible
            // with the generated code version given here.
            RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "", "ExecutionState");
            DEFAULT_INSTANCE = new ExecutionState();
            // Builds partially, so the parser returns messages even when they are uninitialized;
            // only build() enforces initialization.
            PARSER = new AbstractParser<ExecutionState>() {
                @Override
                public ExecutionState parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    ExecutionState.Builder builder = ExecutionState.newBuilder();
                    try {
                        builder.mergeFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        // Whatever was read before the failure is attached to the exception and
                        // can be recovered by the caller.
                        throw e.setUnfinishedMessage(builder.buildPartial());
                    } catch (UninitializedMessageException e) {
                        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                    }
                    return builder.buildPartial();
                }
            };
        }
    // Use ExecutionState.newBuilder() to construct.
    private ExecutionState(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    private ExecutionState() {
      folders_ = Collections.emptyList();
      persistentHash_ = ByteString.EMPTY;
      previousRecoveryPoint_ = "";
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return internal_static_StoredStateProtocol_ExecutionState_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ExecutionState.class, ExecutionState.Builder.class);
    }

    public interface ActiveStateOrBuilder extends
        // @@protoc_insertion_point(interface_extends:StoredStateProtocol.ExecutionState.ActiveState)
        MessageOrBuilder {

      /**
       * <code>optional uint32 step = 1;</code>
       * @return Whether the step field is set.
       */
      boolean hasStep();
      /**
       * <code>optional uint32 step = 1;</code>
       * @return The step.
       */
      int getStep();

      /**
       * <code>optional bool first_run = 2;</code>
       * @return Whether the firstRun field is set.
       */
      boolean hasFirstRun();
      /**
       * <code>optional bool first_run = 2;</code>
       * @return The firstRun.
       */
      boolean getFirstRun();

      /**
       * <code>optional bool mapping_completed = 3;</code>
       * @return Whether the mappingCompleted field is set.
       */
      boolean hasMappingCompleted();
      /**
       * <code>optional bool mapping_completed = 3;</code>
       * @return The mappingCompleted.
       */
      boolean getMappingCompleted();

      /**
       * <code>optional uint32 remote_call_index = 4;</code>
       * @return Whether the remoteCallIndex field is set.
       */
      boolean hasRemoteCallIndex();
      /**
       * <code>optional uint32 remote_call_index = 4;</code>
       * @return The remoteCallIndex.
       */
      int getRemoteCallIndex();

      /**
       * <code>optional string recovery_point = 5;</code>
       * @return Whether the recoveryPoint field is set.
       */
      boolean hasRecoveryPoint();
      /**
       * <code>optional string recovery_point = 5;</code>
       * @return The recoveryPoint.
       */
      String getRecoveryPoint();
      /**
       * <code>optional string recovery_point = 5;</code>
       * @return The bytes for recoveryPoint.
       */
      ByteString
          getRecoveryPointBytes();

      /**
       * <code>optional string rollback_point = 6;</code>
       * @return Whether the rollbackPoint field is set.
       */
      boolean hasRollbackPoint();
      /**
       * <code>optional string rollback_point = 6;</code>
       * @return The rollbackPoint.
       */
      String getRollbackPoint();
      /**
       * <code>optional string rollback_point = 6;</code>
       * @return The bytes for rollbackPoint.
       */
      ByteString
          getRollbackPointBytes();

      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      List<FolderState> 
          getCurrentFoldersList();
      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      FolderState getCurrentFolders(int index);
      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      int getCurrentFoldersCount();
      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      List<? extends FolderStateOrBuilder> 
          getCurrentFoldersOrBuilderList();
      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      FolderStateOrBuilder getCurrentFoldersOrBuilder(
          int index);

      /**
       * <code>optional uint32 current_block_size = 8;</code>
       * @return Whether the currentBlockSize field is set.
       */
      boolean hasCurrentBlockSize();
      /**
       * <code>optional uint32 current_block_size = 8;</code>
       * @return The currentBlockSize.
       */
      int getCurrentBlockSize();

      /**
       * <code>optional int64 created_snapshot_millis = 9;</code>
       * @return Whether the createdSnapshotMillis field is set.
       */
      boolean hasCreatedSnapshotMillis();
      /**
       * <code>optional int64 created_snapshot_millis = 9;</code>
       * @return The createdSnapshotMillis.
       */
      long getCreatedSnapshotMillis();
    }

        public static final class ActiveState extends GeneratedMessage implements ActiveStateOrBuilder {
    private static final long serialVersionUID = 0L;
      // Use ActiveState.newBuilder() to construct.
      private ActiveState(GeneratedMessage.Builder<?> builder) {
        super(builder);
      }
      private ActiveState() {
        recoveryPoint_ = "";
        rollbackPoint_ = "";
        currentFolders_ = Collections.emptyList();
      }

      public static final Descriptors.Descriptor
          getDescriptor() {
        return internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
      }

      @Override
      protected GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ExecutionState.ActiveState.class, ExecutionState.ActiveState.Builder.class);
      }
            /**
             * Presence bits of the built message: 0x01 step through 0x20 rollbackPoint, 0x40
             * currentBlockSize, 0x80 createdSnapshotMillis. The repeated folders have no bit here,
             * unlike in the Builder.
             */
            private int bitField0_;
      public static final int STEP_FIELD_NUMBER = 1;

            private int step_ = 0;
      /**
       * <code>optional uint32 step = 1;</code>
       * @return Whether the step field is set.
       */
      @Override
      public boolean hasStep() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional uint32 step = 1;</code>
       * @return The step.
       */
      @Override
      public int getStep() {
        return step_;
      }

      public static final int FIRST_RUN_FIELD_NUMBER = 2;

            private boolean firstRun_ = false;
      /**
       * <code>optional bool first_run = 2;</code>
       * @return Whether the firstRun field is set.
       */
      @Override
      public boolean hasFirstRun() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional bool first_run = 2;</code>
       * @return The firstRun.
       */
      @Override
      public boolean getFirstRun() {
        return firstRun_;
      }

      public static final int MAPPING_COMPLETED_FIELD_NUMBER = 3;

            private boolean mappingCompleted_ = false;
      /**
       * <code>optional bool mapping_completed = 3;</code>
       * @return Whether the mappingCompleted field is set.
       */
      @Override
      public boolean hasMappingCompleted() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional bool mapping_completed = 3;</code>
       * @return The mappingCompleted.
       */
      @Override
      public boolean getMappingCompleted() {
        return mappingCompleted_;
      }

      public static final int REMOTE_CALL_INDEX_FIELD_NUMBER = 4;

            private int remoteCallIndex_ = 0;
      /**
       * <code>optional uint32 remote_call_index = 4;</code>
       * @return Whether the remoteCallIndex field is set.
       */
      @Override
      public boolean hasRemoteCallIndex() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional uint32 remote_call_index = 4;</code>
       * @return The remoteCallIndex.
       */
      @Override
      public int getRemoteCallIndex() {
        return remoteCallIndex_;
      }

      public static final int RECOVERY_POINT_FIELD_NUMBER = 5;

            /**
             * Holds either a String or undecoded ByteString, which is why it is typed Object.
             */
            private volatile Object recoveryPoint_ = "";
      /**
       * <code>optional string recovery_point = 5;</code>
       * @return Whether the recoveryPoint field is set.
       */
      @Override
      public boolean hasRecoveryPoint() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional string recovery_point = 5;</code>
       * @return The recoveryPoint.
       */
      @Override
      public String getRecoveryPoint() {
        Object ref = recoveryPoint_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            recoveryPoint_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string recovery_point = 5;</code>
       * @return The bytes for recoveryPoint.
       */
      @Override
      public ByteString
          getRecoveryPointBytes() {
        Object ref = recoveryPoint_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          recoveryPoint_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int ROLLBACK_POINT_FIELD_NUMBER = 6;

            private volatile Object rollbackPoint_ = "";
      /**
       * <code>optional string rollback_point = 6;</code>
       * @return Whether the rollbackPoint field is set.
       */
      @Override
      public boolean hasRollbackPoint() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <code>optional string rollback_point = 6;</code>
       * @return The rollbackPoint.
       */
      @Override
      public String getRollbackPoint() {
        Object ref = rollbackPoint_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            rollbackPoint_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string rollback_point = 6;</code>
       * @return The bytes for rollbackPoint.
       */
      @Override
      public ByteString
          getRollbackPointBytes() {
        Object ref = rollbackPoint_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          rollbackPoint_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int CURRENT_FOLDERS_FIELD_NUMBER = 7;
            private List<FolderState> currentFolders_;
      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      @Override
      public List<FolderState> getCurrentFoldersList() {
        return currentFolders_;
      }
      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      @Override
      public List<? extends FolderStateOrBuilder> 
          getCurrentFoldersOrBuilderList() {
        return currentFolders_;
      }
      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      @Override
      public int getCurrentFoldersCount() {
        return currentFolders_.size();
      }
      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      @Override
      public FolderState getCurrentFolders(int index) {
        return currentFolders_.get(index);
      }
      /**
       * <code>repeated .StoredStateProtocol.FolderState current_folders = 7;</code>
       */
      @Override
      public FolderStateOrBuilder getCurrentFoldersOrBuilder(
          int index) {
        return currentFolders_.get(index);
      }

      public static final int CURRENT_BLOCK_SIZE_FIELD_NUMBER = 8;

            private int currentBlockSize_ = 0;
      /**
       * <code>optional uint32 current_block_size = 8;</code>
       * @return Whether the currentBlockSize field is set.
       */
      @Override
      public boolean hasCurrentBlockSize() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>optional uint32 current_block_size = 8;</code>
       * @return The currentBlockSize.
       */
      @Override
      public int getCurrentBlockSize() {
        return currentBlockSize_;
      }

      public static final int CREATED_SNAPSHOT_MILLIS_FIELD_NUMBER = 9;

            private long createdSnapshotMillis_ = 0L;
      /**
       * <code>optional int64 created_snapshot_millis = 9;</code>
       * @return Whether the createdSnapshotMillis field is set.
       */
      @Override
      public boolean hasCreatedSnapshotMillis() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>optional int64 created_snapshot_millis = 9;</code>
       * @return The createdSnapshotMillis.
       */
      @Override
      public long getCreatedSnapshotMillis() {
        return createdSnapshotMillis_;
      }

      private byte memoizedIsInitialized = -1;
      @Override
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        for (int i = 0; i < getCurrentFoldersCount(); i++) {
          if (!getCurrentFolders(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
          output.writeUInt32(1, step_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          output.writeBool(2, firstRun_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          output.writeBool(3, mappingCompleted_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          output.writeUInt32(4, remoteCallIndex_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          GeneratedMessage.writeString(output, 5, recoveryPoint_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          GeneratedMessage.writeString(output, 6, rollbackPoint_);
        }
        for (int i = 0; i < currentFolders_.size(); i++) {
          output.writeMessage(7, currentFolders_.get(i));
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          output.writeUInt32(8, currentBlockSize_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          output.writeInt64(9, createdSnapshotMillis_);
        }
        getUnknownFields().writeTo(output);
      }

      @Override
      public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
          size += CodedOutputStream
            .computeUInt32Size(1, step_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          size += CodedOutputStream
            .computeBoolSize(2, firstRun_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          size += CodedOutputStream
            .computeBoolSize(3, mappingCompleted_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          size += CodedOutputStream
            .computeUInt32Size(4, remoteCallIndex_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          size += GeneratedMessage.computeStringSize(5, recoveryPoint_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          size += GeneratedMessage.computeStringSize(6, rollbackPoint_);
        }
        for (int i = 0; i < currentFolders_.size(); i++) {
          size += CodedOutputStream
            .computeMessageSize(7, currentFolders_.get(i));
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          size += CodedOutputStream
            .computeUInt32Size(8, currentBlockSize_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          size += CodedOutputStream
            .computeInt64Size(9, createdSnapshotMillis_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
      }

      @Override
      public boolean equals(final Object obj) {
        if (obj == this) {
         return true;
        }
        if (!(obj instanceof ExecutionState.ActiveState)) {
          return super.equals(obj);
        }
        ExecutionState.ActiveState other = (ExecutionState.ActiveState) obj;

        if (hasStep() != other.hasStep()) return false;
        if (hasStep()) {
          if (getStep()
              != other.getStep()) return false;
        }
        if (hasFirstRun() != other.hasFirstRun()) return false;
        if (hasFirstRun()) {
          if (getFirstRun()
              != other.getFirstRun()) return false;
        }
        if (hasMappingCompleted() != other.hasMappingCompleted()) return false;
        if (hasMappingCompleted()) {
          if (getMappingCompleted()
              != other.getMappingCompleted()) return false;
        }
        if (hasRemoteCallIndex() != other.hasRemoteCallIndex()) return false;
        if (hasRemoteCallIndex()) {
          if (getRemoteCallIndex()
              != other.getRemoteCallIndex()) return false;
        }
        if (hasRecoveryPoint() != other.hasRecoveryPoint()) return false;
        if (hasRecoveryPoint()) {
          if (!getRecoveryPoint()
              .equals(other.getRecoveryPoint())) return false;
        }
        if (hasRollbackPoint() != other.hasRollbackPoint()) return false;
        if (hasRollbackPoint()) {
          if (!getRollbackPoint()
              .equals(other.getRollbackPoint())) return false;
        }
        if (!getCurrentFoldersList()
            .equals(other.getCurrentFoldersList())) return false;
        if (hasCurrentBlockSize() != other.hasCurrentBlockSize()) return false;
        if (hasCurrentBlockSize()) {
          if (getCurrentBlockSize()
              != other.getCurrentBlockSize()) return false;
        }
        if (hasCreatedSnapshotMillis() != other.hasCreatedSnapshotMillis()) return false;
        if (hasCreatedSnapshotMillis()) {
          if (getCreatedSnapshotMillis()
              != other.getCreatedSnapshotMillis()) return false;
        }
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
      }

      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasStep()) {
          hash = (37 * hash) + STEP_FIELD_NUMBER;
          hash = (53 * hash) + getStep();
        }
        if (hasFirstRun()) {
          hash = (37 * hash) + FIRST_RUN_FIELD_NUMBER;
          hash = (53 * hash) + Internal.hashBoolean(
              getFirstRun());
        }
        if (hasMappingCompleted()) {
          hash = (37 * hash) + MAPPING_COMPLETED_FIELD_NUMBER;
          hash = (53 * hash) + Internal.hashBoolean(
              getMappingCompleted());
        }
        if (hasRemoteCallIndex()) {
          hash = (37 * hash) + REMOTE_CALL_INDEX_FIELD_NUMBER;
          hash = (53 * hash) + getRemoteCallIndex();
        }
        if (hasRecoveryPoint()) {
          hash = (37 * hash) + RECOVERY_POINT_FIELD_NUMBER;
          hash = (53 * hash) + getRecoveryPoint().hashCode();
        }
        if (hasRollbackPoint()) {
          hash = (37 * hash) + ROLLBACK_POINT_FIELD_NUMBER;
          hash = (53 * hash) + getRollbackPoint().hashCode();
        }
        if (getCurrentFoldersCount() > 0) {
          hash = (37 * hash) + CURRENT_FOLDERS_FIELD_NUMBER;
          hash = (53 * hash) + getCurrentFoldersList().hashCode();
        }
        if (hasCurrentBlockSize()) {
          hash = (37 * hash) + CURRENT_BLOCK_SIZE_FIELD_NUMBER;
          hash = (53 * hash) + getCurrentBlockSize();
        }
        if (hasCreatedSnapshotMillis()) {
          hash = (37 * hash) + CREATED_SNAPSHOT_MILLIS_FIELD_NUMBER;
          hash = (53 * hash) + Internal.hashLong(
              getCreatedSnapshotMillis());
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      public static ExecutionState.ActiveState parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ExecutionState.ActiveState parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ExecutionState.ActiveState parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ExecutionState.ActiveState parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ExecutionState.ActiveState parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static ExecutionState.ActiveState parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static ExecutionState.ActiveState parseFrom(InputStream input)
          throws IOException {
        return GeneratedMessage
            .parseWithIOException(PARSER, input);
      }
      public static ExecutionState.ActiveState parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage
            .parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static ExecutionState.ActiveState parseDelimitedFrom(InputStream input)
          throws IOException {
        return GeneratedMessage
            .parseDelimitedWithIOException(PARSER, input);
      }

      public static ExecutionState.ActiveState parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }
      public static ExecutionState.ActiveState parseFrom(
          CodedInputStream input)
          throws IOException {
        return GeneratedMessage
            .parseWithIOException(PARSER, input);
      }
      public static ExecutionState.ActiveState parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage
            .parseWithIOException(PARSER, input, extensionRegistry);
      }

      @Override
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
      }
      public static Builder newBuilder(ExecutionState.ActiveState prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
      @Override
      public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
      }

      @Override
      protected Builder newBuilderForType(
          GeneratedMessage.BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }

            public static final class Builder extends
                    GeneratedMessage.Builder<Builder> implements
                    ActiveStateOrBuilder {

                public static final Descriptors.Descriptor getDescriptor() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
                }

                /**
                 * Binds the reflection accessors for this type on first use.
                 */
                @Override
                protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable
                            .ensureFieldAccessorsInitialized(ActiveState.class, Builder.class);
                }

                private Builder() {

                }

                /**
                 * A builder created under a parent reports changes to it through onChanged, so an
                 * enclosing builder sees edits made here.
                 */
                private Builder(
                        final AbstractMessage.BuilderParent parent) {
                    super(parent);

                }

                /**
                 * Resets every field to its default and clears all presence bits. If a field
                 * builder exists, it is kept and emptied instead of being replaced.
                 */
                @Override
                public Builder clear() {
                    super.clear();
                    bitField0_ = 0;
                    step_ = 0;
                    firstRun_ = false;
                    mappingCompleted_ = false;
                    remoteCallIndex_ = 0;
                    recoveryPoint_ = "";
                    rollbackPoint_ = "";
                    if (currentFoldersBuilder_ == null) {
                        currentFolders_ = Collections.emptyList();
                    } else {
                        currentFolders_ = null;
                        currentFoldersBuilder_.clear();
                    }
                    // Marks currentFolders_ as not owned by this builder, so the next edit copies
                    // the list before changing it.
                    bitField0_ = (bitField0_ & ~0x00000040);
                    currentBlockSize_ = 0;
                    createdSnapshotMillis_ = 0L;
                    return this;
                }

                @Override
                public Descriptors.Descriptor
                getDescriptorForType() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
                }

                @Override
                public ActiveState getDefaultInstanceForType() {
                    return ActiveState.getDefaultInstance();
                }

                /**
                 * Unlike buildPartial, this throws if any folder is not initialized.
                 */
                @Override
                public ActiveState build() {
                    final ActiveState result = buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                @Override
                public ActiveState buildPartial() {
                    final ActiveState result = new ActiveState(this);
                    buildPartialRepeatedFields(result);
                    // When no presence bit is set (0x40 has just been cleared above), no scalar
                    // needs copying and the message keeps its defaults.
                    if (bitField0_ != 0) { buildPartial0(result); }
                    onBuilt();
                    return result;
                }

                /**
                 * Hands the folder list to the message before the scalar bits are copied. The list
                 * is wrapped read-only and the ownership bit is cleared, so the message and the
                 * builder share one list. The next edit on this builder copies it through
                 * ensureCurrentFoldersIsMutable and never changes the built message.
                 */
                private void buildPartialRepeatedFields(final ActiveState result) {
                    if (currentFoldersBuilder_ == null) {
                        if (((bitField0_ & 0x00000040) != 0)) {
                            currentFolders_ = Collections.unmodifiableList(currentFolders_);
                            bitField0_ = (bitField0_ & ~0x00000040);
                        }
                        result.currentFolders_ = currentFolders_;
                    } else {
                        result.currentFolders_ = currentFoldersBuilder_.build();
                    }
                }

                private void buildPartial0(final ActiveState result) {
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if (((from_bitField0_ & 0x00000001) != 0)) {
                        result.step_ = step_;
                        to_bitField0_ |= 0x00000001;
                    }
                    if (((from_bitField0_ & 0x00000002) != 0)) {
                        result.firstRun_ = firstRun_;
                        to_bitField0_ |= 0x00000002;
                    }
                    if (((from_bitField0_ & 0x00000004) != 0)) {
                        result.mappingCompleted_ = mappingCompleted_;
                        to_bitField0_ |= 0x00000004;
                    }
                    if (((from_bitField0_ & 0x00000008) != 0)) {
                        result.remoteCallIndex_ = remoteCallIndex_;
                        to_bitField0_ |= 0x00000008;
                    }
                    if (((from_bitField0_ & 0x00000010) != 0)) {
                        result.recoveryPoint_ = recoveryPoint_;
                        to_bitField0_ |= 0x00000010;
                    }
                    if (((from_bitField0_ & 0x00000020) != 0)) {
                        result.rollbackPoint_ = rollbackPoint_;
                        to_bitField0_ |= 0x00000020;
                    }
                    // The message has no presence bit for the repeated folders, so later bits shift down by one
                    if (((from_bitField0_ & 0x00000080) != 0)) {
                        result.currentBlockSize_ = currentBlockSize_;
                        to_bitField0_ |= 0x00000040;
                    }
                    if (((from_bitField0_ & 0x00000100) != 0)) {
                        result.createdSnapshotMillis_ = createdSnapshotMillis_;
                        to_bitField0_ |= 0x00000080;
                    }
                    result.bitField0_ |= to_bitField0_;
                }

                /**
                 * Only an ActiveState takes the typed merge below. Any other message goes through
                 * the descriptor-based merge in the superclass.
                 */
                @Override
                public Builder mergeFrom(final Message other) {
                    if (other instanceof ActiveState) {
                        return mergeFrom((ActiveState)other);
                    } else {
                        super.mergeFrom(other);
                        return this;
                    }
                }

                /**
                 * Merging the default instance is a no-op and does not notify parents. For every
                 * other message, only the fields present in the other message overwrite this
                 * builder, and folders are appended.
                 */
                public Builder mergeFrom(final ActiveState other) {
                    if (other == ActiveState.getDefaultInstance()) return this;
                    if (other.hasStep()) {
                        setStep(other.getStep());
                    }
                    if (other.hasFirstRun()) {
                        setFirstRun(other.getFirstRun());
                    }
                    if (other.hasMappingCompleted()) {
                        setMappingCompleted(other.getMappingCompleted());
                    }
                    if (other.hasRemoteCallIndex()) {
                        setRemoteCallIndex(other.getRemoteCallIndex());
                    }
                    if (other.hasRecoveryPoint()) {
                        // Copies the stored object as is, either a String or undecoded bytes, so
                        // nothing is re-encoded or validated here.
                        recoveryPoint_ = other.recoveryPoint_;
                        bitField0_ |= 0x00000010;
                        onChanged();
                    }
                    if (other.hasRollbackPoint()) {
                        rollbackPoint_ = other.rollbackPoint_;
                        bitField0_ |= 0x00000020;
                        onChanged();
                    }
                    // If this builder holds no folders, it adopts the other message's read-only
                    // list by reference and clears the ownership bit, so a later edit copies it
                    // first. Otherwise the other folders are appended after the existing ones.
                    if (currentFoldersBuilder_ == null) {
                        if (!other.currentFolders_.isEmpty()) {
                            if (currentFolders_.isEmpty()) {
                                currentFolders_ = other.currentFolders_;
                                bitField0_ = (bitField0_ & ~0x00000040);
                            } else {
                                ensureCurrentFoldersIsMutable();
                                currentFolders_.addAll(other.currentFolders_);
                            }
                            onChanged();
                        }
                    } else {
                        if (!other.currentFolders_.isEmpty()) {
                            // An empty field builder is discarded so the other list can be shared
                            // instead of copied. It is recreated only when alwaysUseFieldBuilders
                            // requires one.
                            if (currentFoldersBuilder_.isEmpty()) {
                                currentFoldersBuilder_.dispose();
                                currentFoldersBuilder_ = null;
                                currentFolders_ = other.currentFolders_;
                                bitField0_ = (bitField0_ & ~0x00000040);
                                currentFoldersBuilder_ =
                                        alwaysUseFieldBuilders ? internalGetCurrentFoldersFieldBuilder() : null;
                            } else {
                                currentFoldersBuilder_.addAllMessages(other.currentFolders_);
                            }
                        }
                    }
                    if (other.hasCurrentBlockSize()) {
                        setCurrentBlockSize(other.getCurrentBlockSize());
                    }
                    if (other.hasCreatedSnapshotMillis()) {
                        setCreatedSnapshotMillis(other.getCreatedSnapshotMillis());
                    }
                    this.mergeUnknownFields(other.getUnknownFields());
                    onChanged();
                    return this;
                }

                /**
                 * Has no required fields of its own. It is initialized exactly when every folder
                 * is, and with no folders it is always true.
                 */
                @Override
                public final boolean isInitialized() {
                    for (int i = 0; i < getCurrentFoldersCount(); i++) {
                        if (!getCurrentFolders(i).isInitialized()) {
                            return false;
                        }
                    }
                    return true;
                }

                /**
                 * Reads fields until tag 0 (end of input) or an end-group tag. A tag is field
                 * number << 3 | wire type. For example, 58 = 7 << 3 | 2 is field 7
                 * (currentFolders), length-delimited, and 72 = 9 << 3 | 0 is field 9 as a varint.
                 * A scalar that appears more than once keeps the last value. Each folder
                 * occurrence is appended.
                 */
                @Override
                public Builder mergeFrom(
                        final CodedInputStream input,
                        final ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    // A null registry is rejected up front instead of partway through a nested
                    // folder message.
                    Objects.requireNonNull(extensionRegistry);
                    try {
                        boolean done = false;
                        while (!done) {
                            final int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8: {
                                    step_ = input.readUInt32();
                                    bitField0_ |= 0x00000001;
                                    break;
                                } // case 8
                                case 16: {
                                    firstRun_ = input.readBool();
                                    bitField0_ |= 0x00000002;
                                    break;
                                } // case 16
                                case 24: {
                                    mappingCompleted_ = input.readBool();
                                    bitField0_ |= 0x00000004;
                                    break;
                                } // case 24
                                case 32: {
                                    // A uint32 on the wire is held in a Java int, so values above
                                    // 2147483647 read back as negative numbers.
                                    remoteCallIndex_ = input.readUInt32();
                                    bitField0_ |= 0x00000008;
                                    break;
                                } // case 32
                                case 42: {
                                    // Raw bytes are stored without a UTF-8 check. Decoding is put
                                    // off until getRecoveryPoint is called.
                                    recoveryPoint_ = input.readBytes();
                                    bitField0_ |= 0x00000010;
                                    break;
                                } // case 42
                                case 50: {
                                    rollbackPoint_ = input.readBytes();
                                    bitField0_ |= 0x00000020;
                                    break;
                                } // case 50
                                case 58: {
                                    final FolderState m = input.readMessage(
                                            FolderState.parser(),
                                            extensionRegistry);
                                    if (currentFoldersBuilder_ == null) {
                                        ensureCurrentFoldersIsMutable();
                                        currentFolders_.add(m);
                                    } else {
                                        currentFoldersBuilder_.addMessage(m);
                                    }
                                    break;
                                } // case 58
                                case 64: {
                                    currentBlockSize_ = input.readUInt32();
                                    bitField0_ |= 0x00000080;
                                    break;
                                } // case 64
                                case 72: {
                                    createdSnapshotMillis_ = input.readInt64();
                                    bitField0_ |= 0x00000100;
                                    break;
                                } // case 72
                                // Unknown fields are kept so they are written back out. A false
                                // return means an end-group tag closed this message.
                                default: {
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true; // was an endgroup tag
                                    }
                                    break;
                                } // default:
                            } // switch (tag)
                        } // while (!done)
                    } catch (final InvalidProtocolBufferException e) {
                        throw e.unwrapIOException();
                    } finally {
                        onChanged();
                    } // finally
                    return this;
                }
                /**
                 * Builder presence bits: 0x01 to 0x20 mirror the message. 0x40 means
                 * currentFolders_ is a private ArrayList this builder may change. 0x80 is
                 * currentBlockSize and 0x100 is createdSnapshotMillis.
                 */
                private int bitField0_;

                private int step_ ;
                @Override
                public boolean hasStep() {
                    return ((bitField0_ & 0x00000001) != 0);
                }
                @Override
                public int getStep() {
                    return step_;
                }
                public Builder setStep(final int value) {

                    step_ = value;
                    bitField0_ |= 0x00000001;
                    onChanged();
                    return this;
                }
                public Builder clearStep() {
                    bitField0_ = (bitField0_ & ~0x00000001);
                    step_ = 0;
                    onChanged();
                    return this;
                }

                private boolean firstRun_ ;
                @Override
                public boolean hasFirstRun() {
                    return ((bitField0_ & 0x00000002) != 0);
                }
                @Override
                public boolean getFirstRun() {
                    return firstRun_;
                }
                public Builder setFirstRun(final boolean value) {

                    firstRun_ = value;
                    bitField0_ |= 0x00000002;
                    onChanged();
                    return this;
                }
                public Builder clearFirstRun() {
                    bitField0_ = (bitField0_ & ~0x00000002);
                    firstRun_ = false;
                    onChanged();
                    return this;
                }

                private boolean mappingCompleted_ ;
                @Override
                public boolean hasMappingCompleted() {
                    return ((bitField0_ & 0x00000004) != 0);
                }
                @Override
                public boolean getMappingCompleted() {
                    return mappingCompleted_;
                }
                public Builder setMappingCompleted(final boolean value) {

                    mappingCompleted_ = value;
                    bitField0_ |= 0x00000004;
                    onChanged();
                    return this;
                }
                public Builder clearMappingCompleted() {
                    bitField0_ = (bitField0_ & ~0x00000004);
                    mappingCompleted_ = false;
                    onChanged();
                    return this;
                }

                private int remoteCallIndex_ ;
                @Override
                public boolean hasRemoteCallIndex() {
                    return ((bitField0_ & 0x00000008) != 0);
                }
                @Override
                public int getRemoteCallIndex() {
                    return remoteCallIndex_;
                }
                public Builder setRemoteCallIndex(final int value) {

                    remoteCallIndex_ = value;
                    bitField0_ |= 0x00000008;
                    onChanged();
                    return this;
                }
                public Builder clearRemoteCallIndex() {
                    bitField0_ = (bitField0_ & ~0x00000008);
                    remoteCallIndex_ = 0;
                    onChanged();
                    return this;
                }

                private Object recoveryPoint_ = "";
                @Override
                public boolean hasRecoveryPoint() {
                    return ((bitField0_ & 0x00000010) != 0);
                }
                /**
                 * Bytes from parsing are decoded on first read. The String is cached only when the
                 * bytes are valid UTF-8. Invalid bytes are decoded again on each call and kept
                 * unchanged, so getRecoveryPointBytes still returns the original bytes.
                 */
                @Override
                public String getRecoveryPoint() {
                    final Object ref = recoveryPoint_;
                    if (!(ref instanceof String)) {
                        final ByteString bs =
                                (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            recoveryPoint_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }
                /**
                 * Caches the UTF-8 encoding in place of the String, so repeated calls return the
                 * same ByteString.
                 */
                @Override
                public ByteString
                getRecoveryPointBytes() {
                    final Object ref = recoveryPoint_;
                    if (ref instanceof String) {
                        final ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        recoveryPoint_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }
                /**
                 * Null is rejected. The empty string is allowed and counts as present.
                 */
                public Builder setRecoveryPoint(
                        final String value) {
                    if (value == null) { throw new NullPointerException(); }
                    recoveryPoint_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }
                /**
                 * Resets to the default instance's value and clears presence, so hasRecoveryPoint
                 * becomes false.
                 */
                public Builder clearRecoveryPoint() {
                    recoveryPoint_ = getDefaultInstance().getRecoveryPoint();
                    bitField0_ = (bitField0_ & ~0x00000010);
                    onChanged();
                    return this;
                }
                /**
                 * Stores the bytes without UTF-8 validation. Invalid bytes are handled by
                 * getRecoveryPoint as described there.
                 */
                public Builder setRecoveryPointBytes(
                        final ByteString value) {
                    if (value == null) { throw new NullPointerException(); }
                    recoveryPoint_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }

                private Object rollbackPoint_ = "";
                @Override
                public boolean hasRollbackPoint() {
                    return ((bitField0_ & 0x00000020) != 0);
                }
                /**
                 * Same lazy decode and caching rules as getRecoveryPoint.
                 */
                @Override
                public String getRollbackPoint() {
                    final Object ref = rollbackPoint_;
                    if (!(ref instanceof String)) {
                        final ByteString bs =
                                (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            rollbackPoint_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }
                @Override
                public ByteString
                getRollbackPointBytes() {
                    final Object ref = rollbackPoint_;
                    if (ref instanceof String) {
                        final ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        rollbackPoint_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }
                public Builder setRollbackPoint(
                        final String value) {
                    if (value == null) { throw new NullPointerException(); }
                    rollbackPoint_ = value;
                    bitField0_ |= 0x00000020;
                    onChanged();
                    return this;
                }
                public Builder clearRollbackPoint() {
                    rollbackPoint_ = getDefaultInstance().getRollbackPoint();
                    bitField0_ = (bitField0_ & ~0x00000020);
                    onChanged();
                    return this;
                }
                /**
                 * Stores the bytes without UTF-8 validation, like setRecoveryPointBytes.
                 */
                public Builder setRollbackPointBytes(
                        final ByteString value) {
                    if (value == null) { throw new NullPointerException(); }
                    rollbackPoint_ = value;
                    bitField0_ |= 0x00000020;
                    onChanged();
                    return this;
                }

                private List<FolderState> currentFolders_ =
                        Collections.emptyList();
                /**
                 * Copy-on-write guard. The list may be the shared empty list or another message's
                 * read-only list, so it is copied once into an ArrayList before the first change
                 * and then marked as owned.
                 */
                private void ensureCurrentFoldersIsMutable() {
                    if (!((bitField0_ & 0x00000040) != 0)) {
                        currentFolders_ = new ArrayList<FolderState>(currentFolders_);
                        bitField0_ |= 0x00000040;
                    }
                }

                private RepeatedFieldBuilder<
                        FolderState, FolderState.Builder, FolderStateOrBuilder> currentFoldersBuilder_;
                /**
                 * Returns a read-only view. Changes must go through the Builder methods so that
                 * copy-on-write and onChanged take effect.
                 */
                @Override
                public List<FolderState> getCurrentFoldersList() {
                    if (currentFoldersBuilder_ == null) {
                        return Collections.unmodifiableList(currentFolders_);
                    } else {
                        return currentFoldersBuilder_.getMessageList();
                    }
                }
                @Override
                public int getCurrentFoldersCount() {
                    if (currentFoldersBuilder_ == null) {
                        return currentFolders_.size();
                    } else {
                        return currentFoldersBuilder_.getCount();
                    }
                }
                @Override
                public FolderState getCurrentFolders(final int index) {
                    if (currentFoldersBuilder_ == null) {
                        return currentFolders_.get(index);
                    } else {
                        return currentFoldersBuilder_.getMessage(index);
                    }
                }
                /**
                 * With the plain list, a null value throws before the list is copied or changed.
                 * An index outside the list throws IndexOutOfBoundsException from the list.
                 */
                public Builder setCurrentFolders(
                        final int index, final FolderState value) {
                    if (currentFoldersBuilder_ == null) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        ensureCurrentFoldersIsMutable();
                        currentFolders_.set(index, value);
                        onChanged();
                    } else {
                        currentFoldersBuilder_.setMessage(index, value);
                    }
                    return this;
                }
                /**
                 * build() on the given builder throws if that folder is not initialized, and then
                 * this builder is left unchanged.
                 */
                public Builder setCurrentFolders(
                        final int index, final FolderState.Builder builderForValue) {
                    if (currentFoldersBuilder_ == null) {
                        ensureCurrentFoldersIsMutable();
                        currentFolders_.set(index, builderForValue.build());
                        onChanged();
                    } else {
                        currentFoldersBuilder_.setMessage(index, builderForValue.build());
                    }
                    return this;
                }
                public Builder addCurrentFolders(final FolderState value) {
                    if (currentFoldersBuilder_ == null) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        ensureCurrentFoldersIsMutable();
                        currentFolders_.add(value);
                        onChanged();
                    } else {
                        currentFoldersBuilder_.addMessage(value);
                    }
                    return this;
                }
                public Builder addCurrentFolders(
                        final int index, final FolderState value) {
                    if (currentFoldersBuilder_ == null) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        ensureCurrentFoldersIsMutable();
                        currentFolders_.add(index, value);
                        onChanged();
                    } else {
                        currentFoldersBuilder_.addMessage(index, value);
                    }
                    return this;
                }
                public Builder addCurrentFolders(
                        final FolderState.Builder builderForValue) {
                    if (currentFoldersBuilder_ == null) {
                        ensureCurrentFoldersIsMutable();
                        currentFolders_.add(builderForValue.build());
                        onChanged();
                    } else {
                        currentFoldersBuilder_.addMessage(builderForValue.build());
                    }
                    return this;
                }
                public Builder addCurrentFolders(
                        final int index, final FolderState.Builder builderForValue) {
                    if (currentFoldersBuilder_ == null) {
                        ensureCurrentFoldersIsMutable();
                        currentFolders_.add(index, builderForValue.build());
                        onChanged();
                    } else {
                        currentFoldersBuilder_.addMessage(index, builderForValue.build());
                    }
                    return this;
                }
                /**
                 * The list is made mutable before the values are added, so an exception while
                 * adding can leave it as an owned copy with part of the values added.
                 */
                public Builder addAllCurrentFolders(
                        final Iterable<? extends FolderState> values) {
                    if (currentFoldersBuilder_ == null) {
                        ensureCurrentFoldersIsMutable();
                        AbstractMessageLite.Builder.addAll(
                                values, currentFolders_);
                        onChanged();
                    } else {
                        currentFoldersBuilder_.addAllMessages(values);
                    }
                    return this;
                }
                /**
                 * Drops the reference instead of clearing it, so a message already built from this
                 * list keeps its folders.
                 */
                public Builder clearCurrentFolders() {
                    if (currentFoldersBuilder_ == null) {
                        currentFolders_ = Collections.emptyList();
                        bitField0_ = (bitField0_ & ~0x00000040);
                        onChanged();
                    } else {
                        currentFoldersBuilder_.clear();
                    }
                    return this;
                }
                public Builder removeCurrentFolders(final int index) {
                    if (currentFoldersBuilder_ == null) {
                        ensureCurrentFoldersIsMutable();
                        currentFolders_.remove(index);
                        onChanged();
                    } else {
                        currentFoldersBuilder_.remove(index);
                    }
                    return this;
                }
                /**
                 * Forces the switch to a field builder even if the plain list was in use. Edits
                 * made through the returned builder show up in later builds.
                 */
                public FolderState.Builder getCurrentFoldersBuilder(
                        final int index) {
                    return internalGetCurrentFoldersFieldBuilder().getBuilder(index);
                }
                @Override
                public FolderStateOrBuilder getCurrentFoldersOrBuilder(
                        final int index) {
                    if (currentFoldersBuilder_ == null) {
                        return currentFolders_.get(index);
                    } else {
                        return currentFoldersBuilder_.getMessageOrBuilder(index);
                    }
                }
                @Override
                public List<? extends FolderStateOrBuilder>
                getCurrentFoldersOrBuilderList() {
                    if (currentFoldersBuilder_ != null) {
                        return currentFoldersBuilder_.getMessageOrBuilderList();
                    } else {
                        return Collections.unmodifiableList(currentFolders_);
                    }
                }
                public FolderState.Builder addCurrentFoldersBuilder() {
                    return internalGetCurrentFoldersFieldBuilder().addBuilder(
                            FolderState.getDefaultInstance());
                }
                public FolderState.Builder addCurrentFoldersBuilder(
                        final int index) {
                    return internalGetCurrentFoldersFieldBuilder().addBuilder(
                            index, FolderState.getDefaultInstance());
                }
                public List<FolderState.Builder>
                getCurrentFoldersBuilderList() {
                    return internalGetCurrentFoldersFieldBuilder().getBuilderList();
                }
                /**
                 * One-way switch to a field builder. The current list and its ownership flag pass
                 * to the RepeatedFieldBuilder, and currentFolders_ is set to null. From then on
                 * every folder accessor takes the builder branch, and clear() empties the builder
                 * instead of swapping lists.
                 */
                private RepeatedFieldBuilder<
                        FolderState, FolderState.Builder, FolderStateOrBuilder>
                internalGetCurrentFoldersFieldBuilder() {
                    if (currentFoldersBuilder_ == null) {
                        currentFoldersBuilder_ = new RepeatedFieldBuilder<
                                FolderState, FolderState.Builder, FolderStateOrBuilder>(
                                currentFolders_,
                                ((bitField0_ & 0x00000040) != 0),
                                getParentForChildren(),
                                isClean());
                        currentFolders_ = null;
                    }
                    return currentFoldersBuilder_;
                }

                private int currentBlockSize_ ;
                @Override
                public boolean hasCurrentBlockSize() {
                    return ((bitField0_ & 0x00000080) != 0);
                }
                @Override
                public int getCurrentBlockSize() {
                    return currentBlockSize_;
                }
                /**
                 * No range check. Any int is stored and marked present, including 0 and negative
                 * values.
                 */
                public Builder setCurrentBlockSize(final int value) {

                    currentBlockSize_ = value;
                    bitField0_ |= 0x00000080;
                    onChanged();
                    return this;
                }
                public Builder clearCurrentBlockSize() {
                    bitField0_ = (bitField0_ & ~0x00000080);
                    currentBlockSize_ = 0;
                    onChanged();
                    return this;
                }

                private long createdSnapshotMillis_ ;
                @Override
                public boolean hasCreatedSnapshotMillis() {
                    return ((bitField0_ & 0x00000100) != 0);
                }
                @Override
                public long getCreatedSnapshotMillis() {
                    return createdSnapshotMillis_;
                }
                /**
                 * No range check. Any long is stored and marked present, including 0.
                 */
                public Builder setCreatedSnapshotMillis(final long value) {

                    createdSnapshotMillis_ = value;
                    bitField0_ |= 0x00000100;
                    onChanged();
                    return this;
                }
                public Builder clearCreatedSnapshotMillis() {
                    bitField0_ = (bitField0_ & ~0x00000100);
                    createdSnapshotMillis_ = 0L;
                    onChanged();
                    return this;
                }}

            private static final ActiveState DEFAULT_INSTANCE;

            public static ActiveState getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            private static final Parser<ActiveState> PARSER;

            static {
                RuntimeVersion.validateProtobufGencodeVersion(
                        RuntimeVersion.RuntimeDomain.PUBLIC,
                        /* major= */ 4,
                        /* minor= */ 36,
                        /* patch= */ 2,
                        /* suffix= */ "",
                        "ActiveState");
                DEFAULT_INSTANCE = new ActiveState();
                PARSER = new AbstractParser<ActiveState>() {
                    @Override
                    public ActiveState parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        ActiveState.Builder builder = ActiveState.newBuilder();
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
                        return builder.buildPartial();
                    }
                };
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
            }}

        /**
         * Read-only view of ActiveBackupState. Every hasX reports whether field X is present, and
         * every getX returns the field's default ("", 0 or an empty ByteString) when it is absent.
         */
        public interface ActiveBackupStateOrBuilder extends
                MessageOrBuilder {

            boolean hasBackupId();

            String getBackupId();

            ByteString getBackupIdBytes();

            boolean hasHostName();

            String getHostName();

            ByteString getHostNameBytes();

            boolean hasConfig();

            String getConfig();

            ByteString getConfigBytes();

            boolean hasBackupType();

            int getBackupType();

            boolean hasMetadata();

            ByteString getMetadata();

            boolean hasSourceCartridgeUuid();

            String getSourceCartridgeUuid();

            ByteString getSourceCartridgeUuidBytes();

            boolean hasTargetCartridgeUuid();

            String getTargetCartridgeUuid();

            ByteString getTargetCartridgeUuidBytes();}
        /**
         * Immutable value holding seven optional fields numbered 1 to 7. Presence is tracked
         * separately from value, so a field explicitly set to "" or 0 is distinct from an unset
         * one in writeTo, equals and hashCode.
         */
        public static final class ActiveBackupState extends
                GeneratedMessage implements
                ActiveBackupStateOrBuilder {
            private static final long serialVersionUID = 0L;
            private ActiveBackupState(GeneratedMessage.Builder<?> builder) {
                super(builder);
            }
            /**
             * Builds the empty default message. Every presence bit stays 0, so every hasX is false
             * while every getX still returns a non-null default.
             */
            private ActiveBackupState() {
                backupId_ = "";
                hostName_ = "";
                config_ = "";
                metadata_ = ByteString.EMPTY;
                sourceCartridgeUuid_ = "";
                targetCartridgeUuid_ = "";
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
            }

            /**
             * Binds the reflection accessors to this class and its Builder on first use, so
             * reflective field access works after that call.
             */
            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ActiveBackupState.class, ActiveBackupState.Builder.class);
            }

            /**
             * Presence bits, one per field in field-number order: 0x01 backupId, 0x02 hostName,
             * 0x04 config, 0x08 backupType, 0x10 metadata, 0x20 sourceCartridgeUuid, 0x40
             * targetCartridgeUuid.
             */
            private int bitField0_;
            public static final int BACKUP_ID_FIELD_NUMBER = 1;
            @SuppressWarnings("serial")
            private volatile Object backupId_ = "";

            public boolean hasBackupId() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * Decodes bytes lazily. The decoded String is cached only when the bytes are valid
             * UTF-8, so malformed input is decoded again on every call and yields replacement
             * characters instead of failing.
             */
            public String getBackupId() {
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
             * Caches the UTF-8 encoding in place of the String. After that, getBackupId decodes
             * again on its next call.
             */
            public ByteString getBackupIdBytes() {
                Object ref = backupId_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    backupId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int HOST_NAME_FIELD_NUMBER = 2;
            @SuppressWarnings("serial")
            private volatile Object hostName_ = "";

            public boolean hasHostName() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            public String getHostName() {
                Object ref = hostName_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        hostName_ = s;
                    }
                    return s;
                }
            }

            public ByteString getHostNameBytes() {
                Object ref = hostName_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    hostName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int CONFIG_FIELD_NUMBER = 3;
            @SuppressWarnings("serial")
            private volatile Object config_ = "";

            public boolean hasConfig() {
                return ((bitField0_ & 0x00000004) != 0);
            }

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

            public ByteString getConfigBytes() {
                Object ref = config_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    config_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int BACKUP_TYPE_FIELD_NUMBER = 4;
            /**
             * Written as an unsigned 32-bit varint. A negative value is therefore encoded as a
             * large unsigned number and always takes five value bytes.
             */
            private int backupType_ = 0;

            public boolean hasBackupType() {
                return ((bitField0_ & 0x00000008) != 0);
            }

            public int getBackupType() {
                return backupType_;
            }

            public static final int METADATA_FIELD_NUMBER = 5;
            /**
             * ByteString is immutable, so getMetadata can return this reference directly.
             */
            private ByteString metadata_ = ByteString.EMPTY;

            public boolean hasMetadata() {
                return ((bitField0_ & 0x00000010) != 0);
            }

            public ByteString getMetadata() {
                return metadata_;
            }

            public static final int SOURCE_CARTRIDGE_UUID_FIELD_NUMBER = 6;
            @SuppressWarnings("serial")
            private volatile Object sourceCartridgeUuid_ = "";

            public boolean hasSourceCartridgeUuid() {
                return ((bitField0_ & 0x00000020) != 0);
            }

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

            public ByteString getSourceCartridgeUuidBytes() {
                Object ref = sourceCartridgeUuid_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    sourceCartridgeUuid_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int TARGET_CARTRIDGE_UUID_FIELD_NUMBER = 7;
            @SuppressWarnings("serial")
            private volatile Object targetCartridgeUuid_ = "";

            public boolean hasTargetCartridgeUuid() {
                return ((bitField0_ & 0x00000040) != 0);
            }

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

            public ByteString getTargetCartridgeUuidBytes() {
                Object ref = targetCartridgeUuid_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    targetCartridgeUuid_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * Cache for isInitialized: -1 means not yet computed, 0 means false, 1 means true.
             */
            private byte memoizedIsInitialized = -1;
            private static final ActiveBackupState DEFAULT_INSTANCE;
            private static final Parser<ActiveBackupState> PARSER;

      public static final class Builder extends
          GeneratedMessage.Builder<ActiveBackupState.Builder> implements
          ActiveBackupStateOrBuilder {
        /**
         * Presence bits: 0x1 backupId, 0x2 hostName, 0x4 config, 0x8 backupType, 0x10 metadata,
         * 0x20 sourceCartridgeUuid, 0x40 targetCartridgeUuid. A set bit separates an explicit
         * empty or zero value from an absent one.
         */
        private int bitField0_;

        public static final Descriptors.Descriptor getDescriptor() {
          return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
          // Accessors are bound on the first call only, so calling this on every lookup costs
          // little after that.
          return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable
              .ensureFieldAccessorsInitialized(ActiveBackupState.class, ActiveBackupState.Builder.class);
        }

        private Builder() {
        }

        /**
         * A builder created with a parent reports its changes to the enclosing builder through
         * onChanged.
         */
        private Builder(AbstractMessage.BuilderParent parent) {
          super(parent);
        }

        @Override
        public ActiveBackupState.Builder clear() {
          super.clear();
          // Presence bits are reset along with the values, so every has* method reports absent
          // afterwards.
          bitField0_ = 0;
          backupId_ = "";
          hostName_ = "";
          config_ = "";
          backupType_ = 0;
          metadata_ = ByteString.EMPTY;
          sourceCartridgeUuid_ = "";
          targetCartridgeUuid_ = "";
          return this;
        }

        public Descriptors.Descriptor getDescriptorForType() {
          return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
        }

        @Override
        public ActiveBackupState getDefaultInstanceForType() {
          return ActiveBackupState.getDefaultInstance();
        }

        @Override
        public ActiveBackupState build() {
          ActiveBackupState result = buildPartial();
          // isInitialized is always true for this builder, so this never throws and build behaves
          // like buildPartial.
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        @Override
        public ActiveBackupState buildPartial() {
          ActiveBackupState result = new ActiveBackupState(this);
          // With no presence bits set, nothing is copied and the result keeps all its defaults.
          if (bitField0_ != 0) {
            buildPartial0(result);
          }
          onBuilt();
          return result;
        }

        /**
         * Copies references without duplicating them. String and ByteString are immutable, so the
         * builder and result can share them. The result's bits are ORed in, so bits already set on
         * it are kept.
         */
        private void buildPartial0(ActiveBackupState result) {
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if ((from_bitField0_ & 0x00000001) != 0) {
            result.backupId_ = backupId_;
            to_bitField0_ |= 0x00000001;
          }
          if ((from_bitField0_ & 0x00000002) != 0) {
            result.hostName_ = hostName_;
            to_bitField0_ |= 0x00000002;
          }
          if ((from_bitField0_ & 0x00000004) != 0) {
            result.config_ = config_;
            to_bitField0_ |= 0x00000004;
          }
          if ((from_bitField0_ & 0x00000008) != 0) {
            result.backupType_ = backupType_;
            to_bitField0_ |= 0x00000008;
          }
          if ((from_bitField0_ & 0x00000010) != 0) {
            result.metadata_ = metadata_;
            to_bitField0_ |= 0x00000010;
          }
          if ((from_bitField0_ & 0x00000020) != 0) {
            result.sourceCartridgeUuid_ = sourceCartridgeUuid_;
            to_bitField0_ |= 0x00000020;
          }
          if ((from_bitField0_ & 0x00000040) != 0) {
            result.targetCartridgeUuid_ = targetCartridgeUuid_;
            to_bitField0_ |= 0x00000040;
          }
          result.bitField0_ |= to_bitField0_;
        }

        @Override
        public ActiveBackupState.Builder mergeFrom(Message other) {
          if (other instanceof ActiveBackupState) {
            return mergeFrom((ActiveBackupState) other);
          } else {
            // Messages of any other type go through the descriptor-based merge in the base class.
            super.mergeFrom(other);
            return this;
          }
        }

        public ActiveBackupState.Builder mergeFrom(ActiveBackupState other) {
          // This is a reference comparison. Merging the shared default instance is a no-op, but a
          // different empty instance still runs through the field checks.
          if (other == ActiveBackupState.getDefaultInstance()) {
            return this;
          }
          // Only fields present in other overwrite this builder; absent ones leave current values
          // alone. The stored object is copied as is, so a String or an unvalidated ByteString
          // keeps its form.
          if (other.hasBackupId()) {
            backupId_ = other.backupId_;
            bitField0_ |= 0x00000001;
            onChanged();
          }
          if (other.hasHostName()) {
            hostName_ = other.hostName_;
            bitField0_ |= 0x00000002;
            onChanged();
          }
          if (other.hasConfig()) {
            config_ = other.config_;
            bitField0_ |= 0x00000004;
            onChanged();
          }
          if (other.hasBackupType()) {
            setBackupType(other.getBackupType());
          }
          if (other.hasMetadata()) {
            setMetadata(other.getMetadata());
          }
          if (other.hasSourceCartridgeUuid()) {
            sourceCartridgeUuid_ = other.sourceCartridgeUuid_;
            bitField0_ |= 0x00000020;
            onChanged();
          }
          if (other.hasTargetCartridgeUuid()) {
            targetCartridgeUuid_ = other.targetCartridgeUuid_;
            bitField0_ |= 0x00000040;
            onChanged();
          }
          // Unknown fields from other are merged as well, so fields this class does not recognise
          // survive the merge.
          mergeUnknownFields(other.getUnknownFields());
          onChanged();
          return this;
        }

        public final boolean isInitialized() {
          return true;
        }

        @Override
        public ActiveBackupState.Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws IOException {
          // A null registry is rejected before any input is read, not partway through a parse.
          Objects.requireNonNull(extensionRegistry);
          boolean done = false;
          try {
            while (!done) {
              int tag = input.readTag();
              // Each tag packs field number and wire type as (number << 3) | type, so 10 is field
              // 1 length-delimited (type 2) and 32 is field 4 varint (type 0). Renumbering a field
              // in the schema changes these cases and leaves state already stored unreadable.
              switch (tag) {
                // A zero tag means the input is exhausted and ends the loop normally.
                case 0:
                  done = true;
                  break;
                case 10:
                  // Raw bytes are stored without UTF-8 checking. Validation is left to the string
                  // getter, so malformed text does not fail the parse.
                  backupId_ = input.readBytes();
                  bitField0_ |= 0x00000001;
                  break;
                case 18:
                  hostName_ = input.readBytes();
                  bitField0_ |= 0x00000002;
                  break;
                case 26:
                  config_ = input.readBytes();
                  bitField0_ |= 0x00000004;
                  break;
                case 32:
                  // readUInt32 returns an int, so a stored value above 2147483647 appears here as
                  // a negative number.
                  backupType_ = input.readUInt32();
                  bitField0_ |= 0x00000008;
                  break;
                case 42:
                  metadata_ = input.readBytes();
                  bitField0_ |= 0x00000010;
                  break;
                case 50:
                  sourceCartridgeUuid_ = input.readBytes();
                  bitField0_ |= 0x00000020;
                  break;
                case 58:
                  targetCartridgeUuid_ = input.readBytes();
                  bitField0_ |= 0x00000040;
                  break;
                default:
                  // Unrecognised fields are kept for re-serialisation. The call returns false only
                  // on an end-group tag, which also stops this loop.
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true;
                  }
                  break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // If the parse error wraps an underlying I/O failure, that IOException is rethrown
            // instead, so callers see the real cause.
            throw e.unwrapIOException();
          } finally {
            // Runs even when parsing fails. Fields read before the error stay in the builder, and
            // the parent is still notified.
            onChanged();
          }
          return this;
        }

        private Object backupId_ = "";

        @Override
        public boolean hasBackupId() {
          return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public String getBackupId() {
          Object ref = backupId_;
          // The field holds either a String or the raw ByteString from parsing. Bytes are decoded
          // on each call, and the String is cached only when the bytes are valid UTF-8. Invalid
          // bytes are kept unchanged, so re-serialising reproduces them exactly, while callers get
          // the decoded text each time.
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              backupId_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
        public ByteString getBackupIdBytes() {
          Object ref = backupId_;
          // The reverse conversion always caches the encoded bytes in place of the String. A later
          // getBackupId decodes them again.
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            backupId_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        public ActiveBackupState.Builder setBackupId(String value) {
          Objects.requireNonNull(value);
          backupId_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearBackupId() {
          // Takes the default instance's value, the empty string, and clears presence, so
          // hasBackupId becomes false.
          backupId_ = ActiveBackupState.getDefaultInstance().getBackupId();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setBackupIdBytes(ByteString value) {
          Objects.requireNonNull(value);
          backupId_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }

        private Object hostName_ = "";

        @Override
        public boolean hasHostName() {
          return ((bitField0_ & 0x00000002) != 0);
        }

        @Override
        public String getHostName() {
          // Same String/ByteString caching as getBackupId, and the same rule that invalid UTF-8
          // stays as raw bytes.
          Object ref = hostName_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              hostName_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
        public ByteString getHostNameBytes() {
          Object ref = hostName_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            hostName_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        public ActiveBackupState.Builder setHostName(String value) {
          Objects.requireNonNull(value);
          hostName_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearHostName() {
          hostName_ = ActiveBackupState.getDefaultInstance().getHostName();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setHostNameBytes(ByteString value) {
          Objects.requireNonNull(value);
          hostName_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }

        private Object config_ = "";
        private int backupType_;

        @Override
        public boolean hasConfig() {
          return ((bitField0_ & 0x00000004) != 0);
        }

        @Override
        public String getConfig() {
          // Same lazy conversion as getBackupId.
          Object ref = config_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              config_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
        public ByteString getConfigBytes() {
          Object ref = config_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            config_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        public ActiveBackupState.Builder setConfig(String value) {
          Objects.requireNonNull(value);
          config_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearConfig() {
          config_ = ActiveBackupState.getDefaultInstance().getConfig();
          bitField0_ = (bitField0_ & ~0x00000004);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setConfigBytes(ByteString value) {
          Objects.requireNonNull(value);
          config_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }

        @Override
        public boolean hasBackupType() {
          return ((bitField0_ & 0x00000008) != 0);
        }

        @Override
        public int getBackupType() {
          return backupType_;
        }

        public ActiveBackupState.Builder setBackupType(int value) {
          backupType_ = value;
          bitField0_ |= 0x00000008;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearBackupType() {
          // The bit is cleared along with the value, so an explicit 0 and an absent field are no
          // longer told apart.
          bitField0_ = (bitField0_ & ~0x00000008);
          backupType_ = 0;
          onChanged();
          return this;
        }

        private ByteString metadata_ = ByteString.EMPTY;

        @Override
        public boolean hasMetadata() {
          return ((bitField0_ & 0x00000010) != 0);
        }

        @Override
        public ByteString getMetadata() {
          return metadata_;
        }

        public ActiveBackupState.Builder setMetadata(ByteString value) {
          Objects.requireNonNull(value);
          metadata_ = value;
          bitField0_ |= 0x00000010;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearMetadata() {
          // Restores the default instance's empty bytes and clears presence.
          bitField0_ = (bitField0_ & ~0x00000010);
          metadata_ = ActiveBackupState.getDefaultInstance().getMetadata();
          onChanged();
          return this;
        }

        private Object sourceCartridgeUuid_ = "";

        @Override
        public boolean hasSourceCartridgeUuid() {
          return ((bitField0_ & 0x00000020) != 0);
        }

        @Override
        public String getSourceCartridgeUuid() {
          // Same lazy conversion as getBackupId.
          Object ref = sourceCartridgeUuid_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              sourceCartridgeUuid_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
        public ByteString getSourceCartridgeUuidBytes() {
          Object ref = sourceCartridgeUuid_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            sourceCartridgeUuid_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        public ActiveBackupState.Builder setSourceCartridgeUuid(String value) {
          Objects.requireNonNull(value);
          sourceCartridgeUuid_ = value;
          bitField0_ |= 0x00000020;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearSourceCartridgeUuid() {
          sourceCartridgeUuid_ = ActiveBackupState.getDefaultInstance().getSourceCartridgeUuid();
          bitField0_ = (bitField0_ & ~0x00000020);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setSourceCartridgeUuidBytes(ByteString value) {
          Objects.requireNonNull(value);
          sourceCartridgeUuid_ = value;
          bitField0_ |= 0x00000020;
          onChanged();
          return this;
        }

        private Object targetCartridgeUuid_ = "";

        @Override
        public boolean hasTargetCartridgeUuid() {
          return ((bitField0_ & 0x00000040) != 0);
        }

        @Override
        public String getTargetCartridgeUuid() {
          // Same lazy conversion as getBackupId.
          Object ref = targetCartridgeUuid_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              targetCartridgeUuid_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
        public ByteString getTargetCartridgeUuidBytes() {
          Object ref = targetCartridgeUuid_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            targetCartridgeUuid_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        public ActiveBackupState.Builder setTargetCartridgeUuid(String value) {
          Objects.requireNonNull(value);
          targetCartridgeUuid_ = value;
          bitField0_ |= 0x00000040;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearTargetCartridgeUuid() {
          targetCartridgeUuid_ = ActiveBackupState.getDefaultInstance().getTargetCartridgeUuid();
          bitField0_ = (bitField0_ & ~0x00000040);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setTargetCartridgeUuidBytes(ByteString value) {
          Objects.requireNonNull(value);
          targetCartridgeUuid_ = value;
          bitField0_ |= 0x00000040;
          onChanged();
          return this;
        }}

      public static ActiveBackupState getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      public static Parser<ActiveBackupState> parser() {
        return PARSER;
      }

      public Parser<ActiveBackupState> getParserForType() {
        return PARSER;
      }

      @Override
      public ActiveBackupState getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }

            /**
             * There are no required fields, so the check always ends up true and only the value 1
             * is ever stored.
             */
            @Override
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) {
                    return true;
                }
                if (isInitialized == 0) {
                    return false;
                }

                memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Writes only the fields whose presence bit is set, in field-number order. Unknown
             * fields read during parsing are written last, so they survive a parse-and-write round
             * trip.
             */
            @Override
            public void writeTo(CodedOutputStream output)
                    throws IOException {
                if (((bitField0_ & 0x00000001) != 0)) {
                    GeneratedMessage.writeString(output, 1, backupId_);
                }
                if (((bitField0_ & 0x00000002) != 0)) {
                    GeneratedMessage.writeString(output, 2, hostName_);
                }
                if (((bitField0_ & 0x00000004) != 0)) {
                    GeneratedMessage.writeString(output, 3, config_);
                }
                if (((bitField0_ & 0x00000008) != 0)) {
                    // Example: backupType 300 takes 3 bytes here, 1 tag byte (4 << 3 = 32) plus a
                    // 2-byte varint.
                    output.writeUInt32(4, backupType_);
                }
                if (((bitField0_ & 0x00000010) != 0)) {
                    output.writeBytes(5, metadata_);
                }
                if (((bitField0_ & 0x00000020) != 0)) {
                    GeneratedMessage.writeString(output, 6, sourceCartridgeUuid_);
                }
                if (((bitField0_ & 0x00000040) != 0)) {
                    GeneratedMessage.writeString(output, 7, targetCartridgeUuid_);
                }
                getUnknownFields().writeTo(output);
            }

            /**
             * Must check the same presence bits as writeTo. Any mismatch would make the reported
             * size disagree with the bytes actually written. Example: a present backupId "abc"
             * adds 1 tag byte, 1 length byte and 3 data bytes, 5 in total.
             */
            private int computeSerializedSize_0() {
                int size = 0;
                if (((bitField0_ & 0x00000001) != 0)) {
                    size += GeneratedMessage.computeStringSize(1, backupId_);
                }
                if (((bitField0_ & 0x00000002) != 0)) {
                    size += GeneratedMessage.computeStringSize(2, hostName_);
                }
                if (((bitField0_ & 0x00000004) != 0)) {
                    size += GeneratedMessage.computeStringSize(3, config_);
                }
                if (((bitField0_ & 0x00000008) != 0)) {
                    size += CodedOutputStream.computeUInt32Size(4, backupType_);
                }
                if (((bitField0_ & 0x00000010) != 0)) {
                    size += CodedOutputStream.computeBytesSize(5, metadata_);
                }
                if (((bitField0_ & 0x00000020) != 0)) {
                    size += GeneratedMessage.computeStringSize(6, sourceCartridgeUuid_);
                }
                if (((bitField0_ & 0x00000040) != 0)) {
                    size += GeneratedMessage.computeStringSize(7, targetCartridgeUuid_);
                }
                return size;
            }

            /**
             * memoizedSize of -1 means the size has not been computed yet. The message is
             * immutable, so the cached size stays valid once it is set.
             */
            @Override
            public int getSerializedSize() {
                int size = memoizedSize;
                if (size != -1) {
                    return size;
                }

                size = 0;
                size += computeSerializedSize_0();
                size += getUnknownFields().getSerializedSize();
                memoizedSize = size;
                return size;
            }

            /**
             * Presence is compared before value, so an unset field never equals a field explicitly
             * set to its default. Objects of any other type go to the superclass comparison.
             */
            @Override
            public boolean equals(final Object obj) {
                if (obj == this) {
                    return true;
                }
                if (!(obj instanceof ActiveBackupState)) {
                    return super.equals(obj);
                }
                ActiveBackupState other = (ActiveBackupState) obj;

                if (hasBackupId() != other.hasBackupId()) {
                    return false;
                }
                if (hasBackupId()) {
                    if (!getBackupId()
                            .equals(other.getBackupId())) {
                        return false;
                    }
                }
                if (hasHostName() != other.hasHostName()) {
                    return false;
                }
                if (hasHostName()) {
                    if (!getHostName()
                            .equals(other.getHostName())) {
                        return false;
                    }
                }
                if (hasConfig() != other.hasConfig()) {
                    return false;
                }
                if (hasConfig()) {
                    if (!getConfig()
                            .equals(other.getConfig())) {
                        return false;
                    }
                }
                if (hasBackupType() != other.hasBackupType()) {
                    return false;
                }
                if (hasBackupType()) {
                    if (getBackupType() != other.getBackupType()) {
                        return false;
                    }
                }
                if (hasMetadata() != other.hasMetadata()) {
                    return false;
                }
                if (hasMetadata()) {
                    if (!getMetadata()
                            .equals(other.getMetadata())) {
                        return false;
                    }
                }
                if (hasSourceCartridgeUuid() != other.hasSourceCartridgeUuid()) {
                    return false;
                }
                if (hasSourceCartridgeUuid()) {
                    if (!getSourceCartridgeUuid()
                            .equals(other.getSourceCartridgeUuid())) {
                        return false;
                    }
                }
                if (hasTargetCartridgeUuid() != other.hasTargetCartridgeUuid()) {
                    return false;
                }
                if (hasTargetCartridgeUuid()) {
                    if (!getTargetCartridgeUuid()
                            .equals(other.getTargetCartridgeUuid())) {
                        return false;
                    }
                }
                // Unknown fields count toward equality, so two messages with the same known fields
                // but different unknown data are not equal.
                if (!getUnknownFields().equals(other.getUnknownFields())) {
                    return false;
                }
                return true;
            }

            /**
             * Hashes only present fields, which keeps the result consistent with equals. Each
             * field number is mixed in before its value, so the same value in two different fields
             * changes the hash differently. A computed hash of exactly 0 is never cached and is
             * recomputed on every call.
             */
            @Override
            public int hashCode() {
                if (memoizedHashCode != 0) {
                    return memoizedHashCode;
                }
                // Example: with no fields present and an empty unknown set, the result is 29 *
                // (779 + descriptorHash) + unknownHash, because 19 * 41 = 779.
                int hash = 41;
                hash = (19 * hash) + getDescriptor().hashCode();
                if (hasBackupId()) {
                    hash = (37 * hash) + BACKUP_ID_FIELD_NUMBER;
                    hash = (53 * hash) + getBackupId().hashCode();
                }
                if (hasHostName()) {
                    hash = (37 * hash) + HOST_NAME_FIELD_NUMBER;
                    hash = (53 * hash) + getHostName().hashCode();
                }
                if (hasConfig()) {
                    hash = (37 * hash) + CONFIG_FIELD_NUMBER;
                    hash = (53 * hash) + getConfig().hashCode();
                }
                if (hasBackupType()) {
                    hash = (37 * hash) + BACKUP_TYPE_FIELD_NUMBER;
                    hash = (53 * hash) + getBackupType();
                }
                if (hasMetadata()) {
                    hash = (37 * hash) + METADATA_FIELD_NUMBER;
                    hash = (53 * hash) + getMetadata().hashCode();
                }
                if (hasSourceCartridgeUuid()) {
                    hash = (37 * hash) + SOURCE_CARTRIDGE_UUID_FIELD_NUMBER;
                    hash = (53 * hash) + getSourceCartridgeUuid().hashCode();
                }
                if (hasTargetCartridgeUuid()) {
                    hash = (37 * hash) + TARGET_CARTRIDGE_UUID_FIELD_NUMBER;
                    hash = (53 * hash) + getTargetCartridgeUuid().hashCode();
                }
                hash = (29 * hash) + getUnknownFields().hashCode();
                memoizedHashCode = hash;
                return hash;
            }

            public static ActiveBackupState parseFrom(
                    ByteBuffer data)
                    throws InvalidProtocolBufferException {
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
             * Reads the stream to its end and treats everything read as one message.
             */
            public static ActiveBackupState parseFrom(InputStream input)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input);
            }
            public static ActiveBackupState parseFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input, extensionRegistry);
            }
            /**
             * Reads a varint length prefix first and then exactly that many bytes, so several
             * messages can share one stream. Returns null if the stream ends before any prefix
             * byte.
             */
            public static ActiveBackupState parseDelimitedFrom(InputStream input)
                    throws IOException {
                return GeneratedMessage
                        .parseDelimitedWithIOException(PARSER, input);
            }
            public static ActiveBackupState parseDelimitedFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessage
                        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
            }
            public static ActiveBackupState parseFrom(
                    CodedInputStream input)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input);
            }
            public static ActiveBackupState parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input, extensionRegistry);
            }

            @Override
            public ActiveBackupState.Builder newBuilderForType() {
                return newBuilder();
            }
            /**
             * Starts from the default instance. newBuilder depends on DEFAULT_INSTANCE, which must
             * be set before any parse runs.
             */
            public static ActiveBackupState.Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
            }
            public static ActiveBackupState.Builder newBuilder(ActiveBackupState prototype) {
                return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }
            /**
             * The default instance has nothing to copy, so it gets a fresh Builder without a
             * merge. Any other instance is merged into a new Builder.
             */
            @Override
            public ActiveBackupState.Builder toBuilder() {
                return this == DEFAULT_INSTANCE
                        ? new ActiveBackupState.Builder() : new ActiveBackupState.Builder().mergeFrom(this);
            }

            /**
             * The parent Builder is notified when this nested builder changes.
             */
            @Override
            protected ActiveBackupState.Builder newBuilderForType(
                    AbstractMessage.BuilderParent parent) {
                ActiveBackupState.Builder builder = new ActiveBackupState.Builder(parent);
                return builder;
            }

            static {
                // Checks the protobuf runtime on the classpath against the shown 4.36.2 and fails
                // class initialization if they are incompatible, before any instance exists.
                RuntimeVersion.validateProtobufGencodeVersion(
                        RuntimeVersion.RuntimeDomain.PUBLIC,
                        /* major= */ 4,
                        /* minor= */ 36,
                        /* patch= */ 2,
                        /* suffix= */ "",
                        "ActiveBackupState");
                DEFAULT_INSTANCE = new ActiveBackupState();
                // Every failure path attaches whatever was read so far as the unfinished message.
                // Plain IOExceptions are wrapped, so callers only ever see
                // InvalidProtocolBufferException.
                PARSER = new AbstractParser<ActiveBackupState>() {
                    @Override
                    public ActiveBackupState parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        ActiveBackupState.Builder builder = ActiveBackupState.newBuilder();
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
                        // buildPartial skips the initialization check. That check could never fail
                        // here anyway, since no field is required.
                        return builder.buildPartial();
                    }
                };
            }}

    /**
     * Returns the internal list itself, not a copy.
     */
    @Override
    public List<FolderState> getFoldersList() {
      return folders_;
    }

    @Override
    public List<? extends FolderStateOrBuilder>
        getFoldersOrBuilderList() {
      return folders_;
    }

    @Override
    public int getFoldersCount() {
      return folders_.size();
    }

    @Override
    public FolderState getFolders(int index) {
      return folders_.get(index);
    }

    @Override
    public FolderStateOrBuilder getFoldersOrBuilder(
        int index) {
      return folders_.get(index);
    }

    public static final int ACTIVE_FIELD_NUMBER = 2;

    @Override
    public boolean hasActive() {
      // Presence bits for this message: 0x1 active, 0x2 backup, 0x4 reverseConnectMode, 0x8
      // persistentHash, 0x10 previousRecoveryPoint, 0x20 previousBlockSize, 0x40
      // allowRetainCompression.
      return ((bitField0_ & 0x00000001) != 0);
    }

    @Override
    public ActiveState getActive() {
      // Never returns null. An unset submessage reads as the default instance, so use hasActive to
      // tell absent from empty.
      return active_ == null ? ActiveState.getDefaultInstance() : active_;
    }

    @Override
    public ActiveStateOrBuilder getActiveOrBuilder() {
      return active_ == null ? ActiveState.getDefaultInstance() : active_;
    }

    public static final int BACKUP_FIELD_NUMBER = 3;

    @Override
    public boolean hasBackup() {
      return ((bitField0_ & 0x00000002) != 0);
    }

    @Override
    public ActiveBackupState getBackup() {
      // Never returns null. An unset backup reads as the default instance, so use hasBackup to
      // tell absent from empty.
      return backup_ == null ? ActiveBackupState.getDefaultInstance() : backup_;
    }

    @Override
    public ActiveBackupStateOrBuilder getBackupOrBuilder() {
      return backup_ == null ? ActiveBackupState.getDefaultInstance() : backup_;
    }

    public static final int REVERSE_CONNECT_MODE_FIELD_NUMBER = 4;

    private boolean reverseConnectMode_ = false;
    /**
     * Field numbers are what identify fields on the wire. For a bytes field numbered 5, the tag is
     * (5 << 3) | 2 = 42. Changing a number breaks reading state already stored.
     */
    public static final int PERSISTENT_HASH_FIELD_NUMBER = 5;

    @Override
    public boolean hasReverseConnectMode() {
      return ((bitField0_ & 0x00000004) != 0);
    }

    @Override
    public boolean getReverseConnectMode() {
      return reverseConnectMode_;
    }

    private ByteString persistentHash_ = ByteString.EMPTY;
    public static final int PREVIOUS_RECOVERY_POINT_FIELD_NUMBER = 6;

    @Override
    public boolean hasPersistentHash() {
      return ((bitField0_ & 0x00000008) != 0);
    }

    @Override
    public ByteString getPersistentHash() {
      return persistentHash_;
    }

    private volatile Object previousRecoveryPoint_ = "";
    public static final int PREVIOUS_BLOCK_SIZE_FIELD_NUMBER = 7;

    @Override
    public boolean hasPreviousRecoveryPoint() {
      return ((bitField0_ & 0x00000010) != 0);
    }

    @Override
    public String getPreviousRecoveryPoint() {
      // Same lazy String/ByteString caching as the builder getters. On a shared message, the cache
      // write goes through the volatile field.
      Object ref = previousRecoveryPoint_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          previousRecoveryPoint_ = s;
        }
        return s;
      }
    }

    @Override
    public ByteString getPreviousRecoveryPointBytes() {
      Object ref = previousRecoveryPoint_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        previousRecoveryPoint_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private int previousBlockSize_ = 0;
    public static final int ALLOW_RETAIN_COMPRESSION_FIELD_NUMBER = 8;

    @Override
    public boolean hasPreviousBlockSize() {
      return ((bitField0_ & 0x00000020) != 0);
    }

    @Override
    public int getPreviousBlockSize() {
      return previousBlockSize_;
    }

    private boolean allowRetainCompression_ = false;

    @Override
    public boolean hasAllowRetainCompression() {
      return ((bitField0_ & 0x00000040) != 0);
    }

    @Override
    public boolean getAllowRetainCompression() {
      return allowRetainCompression_;
    }}

    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
  /**
   * Protobuf type {@code StoredStateProtocol.FolderState}
   */
  public static final class FolderState extends
      GeneratedMessage implements
      FolderStateOrBuilder {
  private static final long serialVersionUID = 0L;
    private FolderState(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    private FolderState() {
      uuid_ = "";
      sourceBase_ = "";
      targetBase_ = "";
      folderBaseAction_ = 0;
      folderBaseId_ = "";
    }

    @SuppressWarnings("serial")
    private volatile Object uuid_ = "";

    @Override
    public boolean hasUuid() {
        return (bitField0_ & 0x00000001) != 0;
    }

    @Override
    public String getUuid() {
        // Same lazy conversion as the builder getters. Only valid UTF-8 is cached as a String.
        Object ref = uuid_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;

            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                uuid_ = s;
            }

            return s;
        }
    }

    @Override
    public ByteString getUuidBytes() {
        // The encoded form replaces the cached String, so later getUuid calls decode again.
        Object ref = uuid_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            uuid_ = b;

            return b;
        } else {
            return (ByteString) ref;
        }
    }
    @SuppressWarnings("serial")
    private volatile Object sourceBase_ = "";
    public static final int SOURCE_BASE_FIELD_NUMBER = 2;

    @Override
    public boolean hasSourceBase() {
        return (bitField0_ & 0x00000002) != 0;
    }

    @Override
    public String getSourceBase() {
        Object ref = sourceBase_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;

            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                sourceBase_ = s;
            }

            return s;
        }
    }

    @Override
    public ByteString getSourceBaseBytes() {
        Object ref = sourceBase_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            sourceBase_ = b;

            return b;
        } else {
            return (ByteString) ref;
        }
    }
    @SuppressWarnings("serial")
    private volatile Object targetBase_ = "";
    public static final int TARGET_BASE_FIELD_NUMBER = 3;

    @Override
    public boolean hasTargetBase() {
        return (bitField0_ & 0x00000004) != 0;
    }

    @Override
    public String getTargetBase() {
        Object ref = targetBase_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;

            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                targetBase_ = s;
            }

            return s;
        }
    }

    @Override
    public ByteString getTargetBaseBytes() {
        Object ref = targetBase_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            targetBase_ = b;

            return b;
        } else {
            return (ByteString) ref;
        }
    }

    private ActiveState active_;
    public static final int ACTIVE_FIELD_NUMBER = 5;

    @Override
    public boolean hasActive() {
        return (bitField0_ & 0x00000008) != 0;
    }

    /**
     * This never returns null: an unset submessage reads as the default instance, so use hasActive
     * to tell the two apart.
     */
    @Override
    public ActiveState getActive() {
        return active_ == null ? ActiveState.getDefaultInstance() : active_;
    }

    @Override
    public ActiveStateOrBuilder getActiveOrBuilder() {
        return active_ == null ? ActiveState.getDefaultInstance() : active_;
    }
    private int folderBaseAction_ = 0;
    public static final int FOLDER_BASE_ACTION_FIELD_NUMBER = 6;

    @Override
    public boolean hasFolderBaseAction() {
        return (bitField0_ & 0x00000010) != 0;
    }

    @Override
    public BaseAction getFolderBaseAction() {
        // Numbers that BaseAction does not define read as NONE, while hasFolderBaseAction can
        // still be true for them.
        BaseAction result = BaseAction.forNumber(folderBaseAction_);
        return result == null ? BaseAction.NONE : result;
    }
    @SuppressWarnings("serial")
    private volatile Object folderBaseId_ = "";
    public static final int FOLDER_BASE_ID_FIELD_NUMBER = 7;

    @Override
    public boolean hasFolderBaseId() {
        return (bitField0_ & 0x00000020) != 0;
    }

    @Override
    public String getFolderBaseId() {
        Object ref = folderBaseId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;

            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                folderBaseId_ = s;
            }

            return s;
        }
    }

    @Override
    public ByteString getFolderBaseIdBytes() {
        Object ref = folderBaseId_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            folderBaseId_ = b;

            return b;
        } else {
            return (ByteString) ref;
        }
    }

    private long count_ = 0L;
    public static final int COUNT_FIELD_NUMBER = 8;

    @Override
    public boolean hasCount() {
        return (bitField0_ & 0x00000040) != 0;
    }

    @Override
    public long getCount() {
        return count_;
    }

    private long capacity_ = 0L;
    public static final int CAPACITY_FIELD_NUMBER = 9;

    @Override
    public boolean hasCapacity() {
        return (bitField0_ & 0x00000080) != 0;
    }

    @Override
    public long getCapacity() {
        return capacity_;
    }

    private long fullCount_ = 0L;
    public static final int FULL_COUNT_FIELD_NUMBER = 10;

    @Override
    public boolean hasFullCount() {
        return (bitField0_ & 0x00000100) != 0;
    }

    @Override
    public long getFullCount() {
        return fullCount_;
    }

    private long fullCapacity_ = 0L;
    public static final int FULL_CAPACITY_FIELD_NUMBER = 11;

    @Override
    public boolean hasFullCapacity() {
        return (bitField0_ & 0x00000200) != 0;
    }

    @Override
    public long getFullCapacity() {
        return fullCapacity_;
    }
    private byte memoizedIsInitialized = -1;
    private static final FolderState DEFAULT_INSTANCE;
    private static final Parser<FolderState> PARSER;

        public static Parser<FolderState> parser() {
            return PARSER;
        }

        @Override
        public Parser<FolderState> getParserForType() {
            return PARSER;
        }

        @Override
        public FolderState getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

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

        /**
         * Mutable builder for FolderState. Every setter marks the field present and calls
         * onChanged(), so a parent builder holding this one as a nested field sees the change.
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:StoredStateProtocol.FolderState)
                FolderStateOrBuilder {

            private int bitField0_;

            public static final Descriptors.Descriptor
            getDescriptor() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Accessors are set up on first use, against both the message and Builder classes.
                return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                FolderState.class, FolderState.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * Used when this builder is nested in a parent builder; changes are reported to that
             * parent.
             */
            private Builder(
                    AbstractMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * With alwaysUseFieldBuilders set, the nested Active builder is created up front
             * instead of on first use.
             */
            private void maybeForceBuilderInitialization() {
                if (FolderState.alwaysUseFieldBuilders) {
                    internalGetActiveFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                uuid_ = "";
                sourceBase_ = "";
                targetBase_ = "";
                active_ = null;
                // The nested builder is disposed so it stops reporting to this builder, then
                // dropped so the next access starts from a plain value.
                if (activeBuilder_ != null) {
                    activeBuilder_.dispose();
                    activeBuilder_ = null;
                }
                folderBaseAction_ = 0;
                folderBaseId_ = "";
                count_ = 0L;
                capacity_ = 0L;
                fullCount_ = 0L;
                fullCapacity_ = 0L;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_descriptor;
            }

            @Override
            public FolderState getDefaultInstanceForType() {
                return FolderState.getDefaultInstance();
            }

            @Override
            public FolderState build() {
                // Unlike buildPartial(), this refuses a message whose uuid is unset and throws an
                // UninitializedMessageException.
                FolderState result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public FolderState buildPartial() {
                FolderState result = new FolderState(this);
                // With no presence bit set the result keeps every field at its default.
                if (bitField0_ != 0) { buildPartial0(result); }
                onBuilt();
                return result;
            }

            /**
             * Copies only fields whose presence bit is set and carries those bits over, so an
             * unset field reads as its default in the message and its has*() returns false. Bit
             * layout: 0x01 uuid, 0x02 sourceBase, 0x04 targetBase, 0x08 Active, 0x10
             * FolderBaseAction, 0x20 folderBaseId, 0x40 count, 0x80 capacity, 0x100 fullCount,
             * 0x200 fullCapacity. For example 0x41 means only uuid and count are set.
             */
            private void buildPartial0(FolderState result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.uuid_ = uuid_;
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.sourceBase_ = sourceBase_;
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.targetBase_ = targetBase_;
                    to_bitField0_ |= 0x00000004;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    // Once the nested builder exists it holds the live value and active_ is null,
                    // so the value must come from the builder in that case.
                    result.active_ = activeBuilder_ == null
                            ? active_
                            : activeBuilder_.build();
                    to_bitField0_ |= 0x00000008;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.folderBaseAction_ = folderBaseAction_;
                    to_bitField0_ |= 0x00000010;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.folderBaseId_ = folderBaseId_;
                    to_bitField0_ |= 0x00000020;
                }
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.count_ = count_;
                    to_bitField0_ |= 0x00000040;
                }
                if (((from_bitField0_ & 0x00000080) != 0)) {
                    result.capacity_ = capacity_;
                    to_bitField0_ |= 0x00000080;
                }
                if (((from_bitField0_ & 0x00000100) != 0)) {
                    result.fullCount_ = fullCount_;
                    to_bitField0_ |= 0x00000100;
                }
                if (((from_bitField0_ & 0x00000200) != 0)) {
                    result.fullCapacity_ = fullCapacity_;
                    to_bitField0_ |= 0x00000200;
                }
                result.bitField0_ |= to_bitField0_;
            }

            private Object uuid_ = "";
            /**
             * <code>required string uuid = 1;</code>
             * @return Whether the uuid field is set.
             */
            public boolean hasUuid() {
                return ((bitField0_ & 0x00000001) != 0);
            }
            /**
             * <code>required string uuid = 1;</code>
             * @return The uuid.
             */
            public String getUuid() {
                // The field holds either a String or the raw ByteString read from the wire.
                // Decoded text replaces the bytes only when they are valid UTF-8. Invalid bytes
                // are left in place so getUuidBytes() still returns them unchanged, and every call
                // here decodes them again with replacement characters.
                Object ref = uuid_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        uuid_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>required string uuid = 1;</code>
             * @return The bytes for uuid.
             */
            public ByteString
            getUuidBytes() {
                // Stores the UTF-8 encoding in place of the String, so later byte reads and
                // serialization reuse it; the next getUuid() decodes it again.
                Object ref = uuid_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    uuid_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>required string uuid = 1;</code>
             * @param value The uuid to set.
             * @return This builder for chaining.
             */
            public Builder setUuid(
                    String value) {
                // Null is rejected; clearUuid() is the way to unset the field.
                if (value == null) { throw new NullPointerException(); }
                uuid_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>required string uuid = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearUuid() {
                // Resets to the default instance's value and drops the presence bit, so hasUuid()
                // is false and build() fails until uuid is set again.
                uuid_ = getDefaultInstance().getUuid();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }
            /**
             * <code>required string uuid = 1;</code>
             * @param value The bytes for uuid to set.
             * @return This builder for chaining.
             */
            public Builder setUuidBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                uuid_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            private Object sourceBase_ = "";
            /**
             * <code>optional string sourceBase = 2;</code>
             * @return Whether the sourceBase field is set.
             */
            public boolean hasSourceBase() {
                return ((bitField0_ & 0x00000002) != 0);
            }
            /**
             * <code>optional string sourceBase = 2;</code>
             * @return The sourceBase.
             */
            public String getSourceBase() {
                // Same String/ByteString caching as getUuid().
                Object ref = sourceBase_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        sourceBase_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>optional string sourceBase = 2;</code>
             * @return The bytes for sourceBase.
             */
            public ByteString
            getSourceBaseBytes() {
                Object ref = sourceBase_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    sourceBase_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>optional string sourceBase = 2;</code>
             * @param value The sourceBase to set.
             * @return This builder for chaining.
             */
            public Builder setSourceBase(
                    String value) {
                if (value == null) { throw new NullPointerException(); }
                sourceBase_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>optional string sourceBase = 2;</code>
             * @return This builder for chaining.
             */
            public Builder clearSourceBase() {
                sourceBase_ = getDefaultInstance().getSourceBase();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }
            /**
             * <code>optional string sourceBase = 2;</code>
             * @param value The bytes for sourceBase to set.
             * @return This builder for chaining.
             */
            public Builder setSourceBaseBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                sourceBase_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            private Object targetBase_ = "";
            private ActiveState active_;
            private SingleFieldBuilder<
                    ActiveState, ActiveState.Builder, ActiveStateOrBuilder> activeBuilder_;
            /**
             * <code>optional string targetBase = 3;</code>
             * @return Whether the targetBase field is set.
             */
            public boolean hasTargetBase() {
                return ((bitField0_ & 0x00000004) != 0);
            }
            /**
             * <code>optional string targetBase = 3;</code>
             * @return The targetBase.
             */
            public String getTargetBase() {
                // Same String/ByteString caching as getUuid().
                Object ref = targetBase_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        targetBase_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>optional string targetBase = 3;</code>
             * @return The bytes for targetBase.
             */
            public ByteString
            getTargetBaseBytes() {
                Object ref = targetBase_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    targetBase_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>optional string targetBase = 3;</code>
             * @param value The targetBase to set.
             * @return This builder for chaining.
             */
            public Builder setTargetBase(
                    String value) {
                if (value == null) { throw new NullPointerException(); }
                targetBase_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>optional string targetBase = 3;</code>
             * @return This builder for chaining.
             */
            public Builder clearTargetBase() {
                targetBase_ = getDefaultInstance().getTargetBase();
                bitField0_ = (bitField0_ & ~0x00000004);
                onChanged();
                return this;
            }
            /**
             * <code>optional string targetBase = 3;</code>
             * @param value The bytes for targetBase to set.
             * @return This builder for chaining.
             */
            public Builder setTargetBaseBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                targetBase_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
             * @return Whether the active field is set.
             */
            public boolean hasActive() {
                return ((bitField0_ & 0x00000008) != 0);
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
             * @return The active.
             */
            public ActiveState getActive() {
                // An unset Active reads as the shared default instance, never null.
                if (activeBuilder_ == null) {
                    return active_ == null ? ActiveState.getDefaultInstance() : active_;
                } else {
                    return activeBuilder_.getMessage();
                }
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
             */
            public Builder setActive(ActiveState value) {
                // Without a nested builder the value is stored directly and null is rejected; with
                // one, the value is handed to that builder.
                if (activeBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    active_ = value;
                } else {
                    activeBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
             */
            public Builder setActive(
                    ActiveState.Builder builderForValue) {
                // The given builder is built right away, so later changes to it do not reach this
                // field.
                if (activeBuilder_ == null) {
                    active_ = builderForValue.build();
                } else {
                    activeBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
             */
            public Builder mergeActive(ActiveState value) {
                // Merges into an existing value through a nested builder only when Active is set
                // and is not the shared default instance; otherwise the incoming value is taken as
                // is.
                if (activeBuilder_ == null) {
                    if (((bitField0_ & 0x00000008) != 0) &&
                            active_ != null &&
                            active_ != ActiveState.getDefaultInstance()) {
                        getActiveBuilder().mergeFrom(value);
                    } else {
                        active_ = value;
                    }
                } else {
                    activeBuilder_.mergeFrom(value);
                }
                if (active_ != null) {
                    bitField0_ |= 0x00000008;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
             */
            public Builder clearActive() {
                bitField0_ = (bitField0_ & ~0x00000008);
                active_ = null;
                if (activeBuilder_ != null) {
                    activeBuilder_.dispose();
                    activeBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
             */
            public ActiveState.Builder getActiveBuilder() {
                // Asking for the builder marks Active as present even if nothing is then set on
                // it, so an empty ActiveState will be written.
                bitField0_ |= 0x00000008;
                onChanged();
                return internalGetActiveFieldBuilder().getBuilder();
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
             */
            public ActiveStateOrBuilder getActiveOrBuilder() {
                if (activeBuilder_ != null) {
                    return activeBuilder_.getMessageOrBuilder();
                } else {
                    return active_ == null ?
                            ActiveState.getDefaultInstance() : active_;
                }
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
             */
            private SingleFieldBuilder<
                    ActiveState, ActiveState.Builder, ActiveStateOrBuilder>
            internalGetActiveFieldBuilder() {
                // Created on first use with this builder as its parent, so edits made through it
                // mark this builder changed. From then on it owns the value and active_ is cleared
                // so only one copy is live.
                if (activeBuilder_ == null) {
                    activeBuilder_ = new SingleFieldBuilder<>(
                            getActive(),
                            getParentForChildren(),
                            isClean());
                    active_ = null;
                }
                return activeBuilder_;
            }

            private int folderBaseAction_ = 0;
            /**
             * <code>optional .StoredStateProtocol.FolderState.BaseAction FolderBaseAction = 6;</code>
             * @return Whether the folderBaseAction field is set.
             */
            public boolean hasFolderBaseAction() {
                return ((bitField0_ & 0x00000010) != 0);
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.BaseAction FolderBaseAction = 6;</code>
             * @return The folderBaseAction.
             */
            public BaseAction getFolderBaseAction() {
                // A stored number with no BaseAction constant reads as BaseAction.NONE.
                BaseAction result = BaseAction.forNumber(folderBaseAction_);
                return result == null ? BaseAction.NONE : result;
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.BaseAction FolderBaseAction = 6;</code>
             * @param value The folderBaseAction to set.
             * @return This builder for chaining.
             */
            public Builder setFolderBaseAction(BaseAction value) {
                if (value == null) { throw new NullPointerException(); }
                bitField0_ |= 0x00000010;
                folderBaseAction_ = value.getNumber();
                onChanged();
                return this;
            }
            /**
             * <code>optional .StoredStateProtocol.FolderState.BaseAction FolderBaseAction = 6;</code>
             * @return This builder for chaining.
             */
            public Builder clearFolderBaseAction() {
                // Drops the presence bit and stores 0; the getter then resolves 0 through
                // forNumber like any other stored number.
                bitField0_ = (bitField0_ & ~0x00000010);
                folderBaseAction_ = 0;
                onChanged();
                return this;
            }

            private Object folderBaseId_ = "";
            private long count_;
            private long capacity_;
            private long fullCount_;
            private long fullCapacity_;
            /**
             * <code>optional string folderBaseId = 7;</code>
             * @return Whether the folderBaseId field is set.
             */
            public boolean hasFolderBaseId() {
                return ((bitField0_ & 0x00000020) != 0);
            }
            /**
             * <code>optional string folderBaseId = 7;</code>
             * @return The folderBaseId.
             */
            public String getFolderBaseId() {
                // Same String/ByteString caching as getUuid().
                Object ref = folderBaseId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        folderBaseId_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>optional string folderBaseId = 7;</code>
             * @return The bytes for folderBaseId.
             */
            public ByteString
            getFolderBaseIdBytes() {
                Object ref = folderBaseId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    folderBaseId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>optional string folderBaseId = 7;</code>
             * @param value The folderBaseId to set.
             * @return This builder for chaining.
             */
            public Builder setFolderBaseId(
                    String value) {
                if (value == null) { throw new NullPointerException(); }
                folderBaseId_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }
            /**
             * <code>optional string folderBaseId = 7;</code>
             * @return This builder for chaining.
             */
            public Builder clearFolderBaseId() {
                folderBaseId_ = getDefaultInstance().getFolderBaseId();
                bitField0_ = (bitField0_ & ~0x00000020);
                onChanged();
                return this;
            }
            /**
             * <code>optional string folderBaseId = 7;</code>
             * @param value The bytes for folderBaseId to set.
             * @return This builder for chaining.
             */
            public Builder setFolderBaseIdBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                folderBaseId_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            /**
             * <code>optional int64 count = 8;</code>
             * @return Whether the count field is set.
             */
            public boolean hasCount() {
                return ((bitField0_ & 0x00000040) != 0);
            }
            /**
             * <code>optional int64 count = 8;</code>
             * @return The count.
             */
            public long getCount() {
                return count_;
            }
            /**
             * <code>optional int64 count = 8;</code>
             * @param value The count to set.
             * @return This builder for chaining.
             */
            public Builder setCount(long value) {
                count_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }
            /**
             * <code>optional int64 count = 8;</code>
             * @return This builder for chaining.
             */
            public Builder clearCount() {
                bitField0_ = (bitField0_ & ~0x00000040);
                count_ = 0L;
                onChanged();
                return this;
            }

            /**
             * <code>optional int64 capacity = 9;</code>
             * @return Whether the capacity field is set.
             */
            public boolean hasCapacity() {
                return ((bitField0_ & 0x00000080) != 0);
            }
            /**
             * <code>optional int64 capacity = 9;</code>
             * @return The capacity.
             */
            public long getCapacity() {
                return capacity_;
            }
            /**
             * <code>optional int64 capacity = 9;</code>
             * @param value The capacity to set.
             * @return This builder for chaining.
             */
            public Builder setCapacity(long value) {
                capacity_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }
            /**
             * <code>optional int64 capacity = 9;</code>
             * @return This builder for chaining.
             */
            public Builder clearCapacity() {
                bitField0_ = (bitField0_ & ~0x00000080);
                capacity_ = 0L;
                onChanged();
                return this;
            }

            /**
             * <code>optional int64 fullCount = 10;</code>
             * @return Whether the fullCount field is set.
             */
            public boolean hasFullCount() {
                return ((bitField0_ & 0x00000100) != 0);
            }
            /**
             * <code>optional int64 fullCount = 10;</code>
             * @return The fullCount.
             */
            public long getFullCount() {
                return fullCount_;
            }
            /**
             * <code>optional int64 fullCount = 10;</code>
             * @param value The fullCount to set.
             * @return This builder for chaining.
             */
            public Builder setFullCount(long value) {
                fullCount_ = value;
                bitField0_ |= 0x00000100;
                onChanged();
                return this;
            }
            /**
             * <code>optional int64 fullCount = 10;</code>
             * @return This builder for chaining.
             */
            public Builder clearFullCount() {
                bitField0_ = (bitField0_ & ~0x00000100);
                fullCount_ = 0L;
                onChanged();
                return this;
            }

            /**
             * <code>optional int64 fullCapacity = 11;</code>
             * @return Whether the fullCapacity field is set.
             */
            public boolean hasFullCapacity() {
                return ((bitField0_ & 0x00000200) != 0);
            }
            /**
             * <code>optional int64 fullCapacity = 11;</code>
             * @return The fullCapacity.
             */
            public long getFullCapacity() {
                return fullCapacity_;
            }
            /**
             * <code>optional int64 fullCapacity = 11;</code>
             * @param value The fullCapacity to set.
             * @return This builder for chaining.
             */
            public Builder setFullCapacity(long value) {
                fullCapacity_ = value;
                bitField0_ |= 0x00000200;
                onChanged();
                return this;
            }
            /**
             * <code>optional int64 fullCapacity = 11;</code>
             * @return This builder for chaining.
             */
            public Builder clearFullCapacity() {
                bitField0_ = (bitField0_ & ~0x00000200);
                fullCapacity_ = 0L;
                onChanged();
                return this;
            }

            @Override
            public Builder mergeFrom(
                    Message other) {
                // Any other message type goes through the descriptor-based merge of the
                // superclass.
                if (other instanceof FolderState) {
                    return mergeFrom((FolderState)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(FolderState other) {
                // Merging the shared default instance is a no-op and returns without notifying the
                // parent. The check is by identity, so an empty but distinct message still goes
                // through the full merge.
                if (other == FolderState.getDefaultInstance()) {return this;}
                if (other.hasUuid()) {
                    // Copies the stored String or ByteString object as is, so bytes not yet
                    // decoded stay undecoded.
                    uuid_ = other.uuid_;
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                if (other.hasSourceBase()) {
                    sourceBase_ = other.sourceBase_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                if (other.hasTargetBase()) {
                    targetBase_ = other.targetBase_;
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                // Active is merged field by field into any existing value rather than replacing
                // it.
                if (other.hasActive()) {
                    mergeActive(other.getActive());
                }
                // Only fields set in other override; unset ones leave this builder's values as
                // they were.
                if (other.hasFolderBaseAction()) {
                    setFolderBaseAction(other.getFolderBaseAction());
                }
                if (other.hasFolderBaseId()) {
                    folderBaseId_ = other.folderBaseId_;
                    bitField0_ |= 0x00000020;
                    onChanged();
                }
                if (other.hasCount()) {
                    setCount(other.getCount());
                }
                if (other.hasCapacity()) {
                    setCapacity(other.getCapacity());
                }
                if (other.hasFullCount()) {
                    setFullCount(other.getFullCount());
                }
                if (other.hasFullCapacity()) {
                    setFullCapacity(other.getFullCapacity());
                }
                // Unknown fields, including unrecognized FolderBaseAction numbers, are carried
                // over from other.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // uuid is the only required field; every other field may be absent.
                if (!hasUuid()) {
                    return false;
                }
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected before any input is consumed.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            // Tag 0 means the input is exhausted.
                            case 0:
                                done = true;
                                break;
                            // Each tag is (field number << 3) | wire type; 10 is field 1,
                            // length-delimited (1 << 3 | 2). Strings are stored as raw bytes with
                            // no UTF-8 check here and are decoded only when a getter asks for
                            // text. A repeated scalar field overwrites the earlier occurrence.
                            case 10: {
                                uuid_ = input.readBytes();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                sourceBase_ = input.readBytes();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 26: {
                                targetBase_ = input.readBytes();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            // Tag 42 is field 5, length-delimited (5 << 3 | 2). Reading into the
                            // field builder merges into any Active value already present, so two
                            // occurrences of field 5 combine rather than the last one winning. Tag
                            // 34 (field 4) has no case and takes the unknown-field path.
                            case 42: {
                                input.readMessage(
                                        internalGetActiveFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 42
                            // Tag 48 is field 6 as a varint (6 << 3 | 0). A number with no
                            // BaseAction constant is kept as an unknown varint under field 6, so
                            // it survives re-serialization. The presence bit is not set for it, so
                            // hasFolderBaseAction() keeps whatever it reported before.
                            case 48: {
                                int tmpRaw = input.readEnum();
                                BaseAction tmpValue =
                                        BaseAction.forNumber(tmpRaw);
                                // An unknown number leaves folderBaseAction_ untouched, so an
                                // earlier valid action read from the same input is not
                                // overwritten.
                                if (tmpValue == null) {
                                    mergeUnknownVarintField(6, tmpRaw);
                                }
                                else {
                                    folderBaseAction_ = tmpRaw;
                                    bitField0_ |= 0x00000010;
                                }
                                break;
                            } // case 48
                            case 58: {
                                folderBaseId_ = input.readBytes();
                                bitField0_ |= 0x00000020;
                                break;
                            } // case 58
                            case 64: {
                                // readInt64 accepts any 64-bit value, including negatives; no
                                // range check is applied to count or the other counters.
                                count_ = input.readInt64();
                                bitField0_ |= 0x00000040;
                                break;
                            } // case 64
                            case 72: {
                                capacity_ = input.readInt64();
                                bitField0_ |= 0x00000080;
                                break;
                            } // case 72
                            case 80: {
                                fullCount_ = input.readInt64();
                                bitField0_ |= 0x00000100;
                                break;
                            } // case 80
                            case 88: {
                                fullCapacity_ = input.readInt64();
                                bitField0_ |= 0x00000200;
                                break;
                            } // case 88
                            // Unrecognized tags are kept as unknown fields; a false return means
                            // an end-group tag was read, which ends this message.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows the underlying IOException when the parse error wraps one, so
                    // callers see the original I/O failure.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so fields read before the failure stay in the
                    // builder and a parent builder is still told it changed.
                    onChanged();
                } // finally
                return this;
            }}
    private int bitField0_;
    public static final int UUID_FIELD_NUMBER = 1;

    public static final Descriptors.Descriptor
        getDescriptor() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_descriptor;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              FolderState.class, FolderState.Builder.class);
    }

    /**
     * Protobuf enum {@code StoredStateProtocol.FolderState.BaseAction}
     */
    public enum BaseAction
        implements ProtocolMessageEnum {
      /**
       * <code>NONE = 0;</code>
       */
      NONE(0),
      /**
       * <code>USE = 1;</code>
       */
      USE(1),
      /**
       * <code>REBUILD = 2;</code>
       */
      REBUILD(2),
      /**
       * <code>DISCARD = 3;</code>
       */
      DISCARD(3),
      ;

      static {
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 36,
        /* patch= */ 2,
        /* suffix= */ "",
        "BaseAction");
      }
      /**
       * <code>NONE = 0;</code>
       */
      public static final int NONE_VALUE = 0;
      /**
       * <code>USE = 1;</code>
       */
      public static final int USE_VALUE = 1;
      /**
       * <code>REBUILD = 2;</code>
       */
      public static final int REBUILD_VALUE = 2;
      /**
       * <code>DISCARD = 3;</code>
       */
      public static final int DISCARD_VALUE = 3;


      public final int getNumber() {
        return value;
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static BaseAction valueOf(int value) {
        return forNumber(value);
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       */
      public static BaseAction forNumber(int value) {
        switch (value) {
          case 0: return NONE;
          case 1: return USE;
          case 2: return REBUILD;
          case 3: return DISCARD;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<BaseAction>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final Internal.EnumLiteMap<
          BaseAction> internalValueMap =
            new Internal.EnumLiteMap<BaseAction>() {
              @Override
              public BaseAction findValueByNumber(int number) {
                return BaseAction.forNumber(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValue(ordinal());
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static Descriptors.EnumDescriptor
          getDescriptor() {
        return FolderState.getDescriptor().getEnumType(0);
      }

      private static final BaseAction[] VALUES = values();

      public static BaseAction valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int value;

      private BaseAction(int value) {
        this.value = value;
      }}

    public interface ActiveStateOrBuilder extends
        MessageOrBuilder {

      /**
       * <code>optional uint32 tag = 1;</code>
       * @return Whether the tag field is set.
       */
      boolean hasTag();
      /**
       * <code>optional uint32 tag = 1;</code>
       * @return The tag.
       */
      int getTag();

      /**
       * <code>optional uint64 last_good_point = 2;</code>
       * @return Whether the lastGoodPoint field is set.
       */
      boolean hasLastGoodPoint();
      /**
       * <code>optional uint64 last_good_point = 2;</code>
       * @return The lastGoodPoint.
       */
      long getLastGoodPoint();

      /**
       * <code>optional string source_current = 3;</code>
       * @return Whether the sourceCurrent field is set.
       */
      boolean hasSourceCurrent();
      /**
       * <code>optional string source_current = 3;</code>
       * @return The sourceCurrent.
       */
      String getSourceCurrent();
      /**
       * <code>optional string source_current = 3;</code>
       * @return The bytes for sourceCurrent.
       */
      ByteString
          getSourceCurrentBytes();

      /**
       * <code>optional string target_current = 4;</code>
       * @return Whether the targetCurrent field is set.
       */
      boolean hasTargetCurrent();
      /**
       * <code>optional string target_current = 4;</code>
       * @return The targetCurrent.
       */
      String getTargetCurrent();
      /**
       * <code>optional string target_current = 4;</code>
       * @return The bytes for targetCurrent.
       */
      ByteString
          getTargetCurrentBytes();

      /**
       * <code>optional string label = 5;</code>
       * @return Whether the label field is set.
       */
      boolean hasLabel();
      /**
       * <code>optional string label = 5;</code>
       * @return The label.
       */
      String getLabel();
      /**
       * <code>optional string label = 5;</code>
       * @return The bytes for label.
       */
      ByteString
          getLabelBytes();

      /**
       * <code>optional bool has_changes = 6;</code>
       * @return Whether the hasChanges field is set.
       */
      boolean hasHasChanges();
      /**
       * <code>optional bool has_changes = 6;</code>
       * @return The hasChanges.
       */
      boolean getHasChanges();

      /**
       * <code>optional bool should_skip = 7;</code>
       * @return Whether the shouldSkip field is set.
       */
      boolean hasShouldSkip();
      /**
       * <code>optional bool should_skip = 7;</code>
       * @return The shouldSkip.
       */
      boolean getShouldSkip();

      /**
       * <code>optional bool processed = 8;</code>
       * @return Whether the processed field is set.
       */
      boolean hasProcessed();
      /**
       * <code>optional bool processed = 8;</code>
       * @return The processed.
       */
      boolean getProcessed();}

        public static FolderState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }
    /**
     * Protobuf type {@code StoredStateProtocol.FolderState.ActiveState}
     */
    public static final class ActiveState extends
        GeneratedMessage implements
        ActiveStateOrBuilder {
    private static final long serialVersionUID = 0L;
      // Use ActiveState.newBuilder() to construct.
      private ActiveState(GeneratedMessage.Builder<?> builder) {
        super(builder);
      }
      private ActiveState() {
        sourceCurrent_ = "";
        targetCurrent_ = "";
        label_ = "";
      }

      public static final Descriptors.Descriptor
          getDescriptor() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
      }

      @Override
      protected GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_ActiveState_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ActiveState.class, ActiveState.Builder.class);
      }

      private int bitField0_;
      public static final int TAG_FIELD_NUMBER = 1;
      private int tag_ = 0;
      /**
       * <code>optional uint32 tag = 1;</code>
       * @return Whether the tag field is set.
       */
      public boolean hasTag() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional uint32 tag = 1;</code>
       * @return The tag.
       */
      public int getTag() {
        return tag_;
      }

      public static final int LAST_GOOD_POINT_FIELD_NUMBER = 2;
      private long lastGoodPoint_ = 0L;
      /**
       * <code>optional uint64 last_good_point = 2;</code>
       * @return Whether the lastGoodPoint field is set.
       */
      public boolean hasLastGoodPoint() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional uint64 last_good_point = 2;</code>
       * @return The lastGoodPoint.
       */
      public long getLastGoodPoint() {
        return lastGoodPoint_;
      }

      public static final int SOURCE_CURRENT_FIELD_NUMBER = 3;
      @SuppressWarnings("serial")
      private volatile Object sourceCurrent_ = "";
      /**
       * <code>optional string source_current = 3;</code>
       * @return Whether the sourceCurrent field is set.
       */
      public boolean hasSourceCurrent() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional string source_current = 3;</code>
       * @return The sourceCurrent.
       */
      public String getSourceCurrent() {
        Object ref = sourceCurrent_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            sourceCurrent_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string source_current = 3;</code>
       * @return The bytes for sourceCurrent.
       */
      public ByteString
          getSourceCurrentBytes() {
        Object ref = sourceCurrent_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          sourceCurrent_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int TARGET_CURRENT_FIELD_NUMBER = 4;
      @SuppressWarnings("serial")
      private volatile Object targetCurrent_ = "";
      /**
       * <code>optional string target_current = 4;</code>
       * @return Whether the targetCurrent field is set.
       */
      public boolean hasTargetCurrent() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional string target_current = 4;</code>
       * @return The targetCurrent.
       */
      public String getTargetCurrent() {
        Object ref = targetCurrent_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            targetCurrent_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string target_current = 4;</code>
       * @return The bytes for targetCurrent.
       */
      public ByteString
          getTargetCurrentBytes() {
        Object ref = targetCurrent_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          targetCurrent_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int LABEL_FIELD_NUMBER = 5;
      @SuppressWarnings("serial")
      private volatile Object label_ = "";
      /**
       * <code>optional string label = 5;</code>
       * @return Whether the label field is set.
       */
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional string label = 5;</code>
       * @return The label.
       */
      public String getLabel() {
        Object ref = label_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            label_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string label = 5;</code>
       * @return The bytes for label.
       */
      public ByteString
          getLabelBytes() {
        Object ref = label_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          label_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int HAS_CHANGES_FIELD_NUMBER = 6;
      private boolean hasChanges_ = false;
      /**
       * <code>optional bool has_changes = 6;</code>
       * @return Whether the hasChanges field is set.
       */
      public boolean hasHasChanges() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <code>optional bool has_changes = 6;</code>
       * @return The hasChanges.
       */
      public boolean getHasChanges() {
        return hasChanges_;
      }

      public static final int SHOULD_SKIP_FIELD_NUMBER = 7;
      private boolean shouldSkip_ = false;
      /**
       * <code>optional bool should_skip = 7;</code>
       * @return Whether the shouldSkip field is set.
       */
      public boolean hasShouldSkip() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>optional bool should_skip = 7;</code>
       * @return The shouldSkip.
       */
      public boolean getShouldSkip() {
        return shouldSkip_;
      }

      public static final int PROCESSED_FIELD_NUMBER = 8;
      private boolean processed_ = false;
      /**
       * <code>optional bool processed = 8;</code>
       * @return Whether the processed field is set.
       */
      public boolean hasProcessed() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>optional bool processed = 8;</code>
       * @return The processed.
       */
      public boolean getProcessed() {
        return processed_;
      }

      private byte memoizedIsInitialized = -1;
      @Override
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
          output.writeUInt32(1, tag_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          output.writeUInt64(2, lastGoodPoint_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          GeneratedMessage.writeString(output, 3, sourceCurrent_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          GeneratedMessage.writeString(output, 4, targetCurrent_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          GeneratedMessage.writeString(output, 5, label_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          output.writeBool(6, hasChanges_);
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          output.writeBool(7, shouldSkip_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          output.writeBool(8, processed_);
        }
        getUnknownFields().writeTo(output);
      }

      private static final ActiveState DEFAULT_INSTANCE;
      static {
        RuntimeVersion.validateProtobufGencodeVersion(
          RuntimeVersion.RuntimeDomain.PUBLIC,
          /* major= */ 4,
          /* minor= */ 36,
          /* patch= */ 2,
          /* suffix= */ "",
          "ActiveState");
        DEFAULT_INSTANCE = new ActiveState();
      }

      private static final Parser<ActiveState>
          PARSER = new AbstractParser<ActiveState>() {
        @Override
        public ActiveState parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          ActiveState.Builder builder = ActiveState.newBuilder();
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
          return builder.buildPartial();
        }
      };

        @Override
        public Parser<ActiveState> getParserForType() {
            return PARSER;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements ActiveStateOrBuilder {

            private int bitField0_;
            private int tag_;
            private long lastGoodPoint_;

            public static final Descriptors.Descriptor getDescriptor() {
                return internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
            }

            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable() {
                // Reflection accessors are bound to ActiveState and Builder on first use.
                return internal_static_StoredStateProtocol_FolderState_ActiveState_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(ActiveState.class, Builder.class);
            }

            private Builder() {}

            /**
             * A builder attached to a parent reports its onChanged calls to that parent.
             */
            private Builder(AbstractMessage.BuilderParent parent) {
                super(parent);
            }

            /**
             * Every value and every presence bit is reset, so each hasX returns false afterwards.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                tag_ = 0;
                lastGoodPoint_ = 0L;
                sourceCurrent_ = "";
                targetCurrent_ = "";
                label_ = "";
                hasChanges_ = false;
                shouldSkip_ = false;
                processed_ = false;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
            }

            @Override
            public ActiveState getDefaultInstanceForType() {
                return ActiveState.getDefaultInstance();
            }

            @Override
            public ActiveState build() {
                ActiveState result = buildPartial();
                // This throws only if the built message reports itself uninitialized.
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ActiveState buildPartial() {
                ActiveState result = new ActiveState(this);

                // With no presence bits set, the copy is skipped and the result keeps every
                // default.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }

                onBuilt();

                return result;
            }

            /**
             * Only fields whose presence bit is set are copied, and those bits are ORed into the
             * result. For example, bitField0_ 0x05 copies tag_ and sourceCurrent_ and leaves
             * lastGoodPoint_ at 0L.
             */
            private void buildPartial0(ActiveState result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;

                if ((from_bitField0_ & 0x00000001) != 0) {
                    result.tag_ = tag_;
                    to_bitField0_ |= 0x00000001;
                }

                if ((from_bitField0_ & 0x00000002) != 0) {
                    result.lastGoodPoint_ = lastGoodPoint_;
                    to_bitField0_ |= 0x00000002;
                }

                if ((from_bitField0_ & 0x00000004) != 0) {
                    result.sourceCurrent_ = sourceCurrent_;
                    to_bitField0_ |= 0x00000004;
                }

                if ((from_bitField0_ & 0x00000008) != 0) {
                    result.targetCurrent_ = targetCurrent_;
                    to_bitField0_ |= 0x00000008;
                }

                if ((from_bitField0_ & 0x00000010) != 0) {
                    result.label_ = label_;
                    to_bitField0_ |= 0x00000010;
                }

                if ((from_bitField0_ & 0x00000020) != 0) {
                    result.hasChanges_ = hasChanges_;
                    to_bitField0_ |= 0x00000020;
                }

                if ((from_bitField0_ & 0x00000040) != 0) {
                    result.shouldSkip_ = shouldSkip_;
                    to_bitField0_ |= 0x00000040;
                }

                if ((from_bitField0_ & 0x00000080) != 0) {
                    result.processed_ = processed_;
                    to_bitField0_ |= 0x00000080;
                }

                // OR rather than assignment, so bits already present on result are kept.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                // Other message types go through the reflective merge in the superclass.
                if (other instanceof ActiveState) {
                    return mergeFrom((ActiveState) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ActiveState other) {
                // Merging the shared default instance changes nothing, so the method returns
                // before onChanged is called.
                if (other == ActiveState.getDefaultInstance()) {
                    return this;
                }

                // Only fields set on other overwrite values here; fields unset in other never
                // clear anything in this builder.
                if (other.hasTag()) {
                    setTag(other.getTag());
                }

                if (other.hasLastGoodPoint()) {
                    setLastGoodPoint(other.getLastGoodPoint());
                }

                // String fields are taken in whatever form other holds, String or ByteString, with
                // no re-encoding and no UTF-8 check.
                if (other.hasSourceCurrent()) {
                    sourceCurrent_ = other.sourceCurrent_;
                    bitField0_ |= 0x00000004;

                    onChanged();
                }

                if (other.hasTargetCurrent()) {
                    targetCurrent_ = other.targetCurrent_;
                    bitField0_ |= 0x00000008;

                    onChanged();
                }

                if (other.hasLabel()) {
                    label_ = other.label_;
                    bitField0_ |= 0x00000010;

                    onChanged();
                }

                if (other.hasHasChanges()) {
                    setHasChanges(other.getHasChanges());
                }

                if (other.hasShouldSkip()) {
                    setShouldSkip(other.getShouldSkip());
                }

                if (other.hasProcessed()) {
                    setProcessed(other.getProcessed());
                }

                // Unknown fields from other are merged into this builder's unknown fields, not
                // substituted for them.
                mergeUnknownFields(other.getUnknownFields());

                onChanged();

                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected up front, even though only unknown-field parsing
                // uses it.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }

                try {
                    boolean done = false;
                    while (!done) {
                        // This local tag is the wire key, (field number << 3) | wire type, and is
                        // unrelated to the tag_ field. For example, 26 is field 3 with wire type 2
                        // (3 * 8 + 2), and 48 is field 6 with wire type 0.
                        int tag = input.readTag();
                        switch (tag) {
                            // A key of 0 means the input has ended, so parsing stops with whatever
                            // fields were read so far.
                            case 0:
                                done = true;

                                break;
                            case 8: {
                                // The value is read as an unsigned 32-bit number into a signed
                                // int, so values above 2147483647 come back from getTag as
                                // negative numbers.
                                tag_ = (int) input.readUInt32();
                                bitField0_ |= 0x00000001;

                                break;
                            }
                            case 16: {
                                // Unsigned 64-bit values above Long.MAX_VALUE come back negative
                                // from getLastGoodPoint.
                                lastGoodPoint_ = (long) input.readUInt64();
                                bitField0_ |= 0x00000002;

                                break;
                            }
                            case 26: {
                                // The raw bytes are stored without a UTF-8 check. Decoding waits
                                // until getSourceCurrent is called.
                                sourceCurrent_ = (java.lang.Object) input.readBytes();
                                bitField0_ |= 0x00000004;

                                break;
                            }
                            case 34: {
                                targetCurrent_ = (java.lang.Object) input.readBytes();
                                bitField0_ |= 0x00000008;

                                break;
                            }
                            case 42: {
                                label_ = (java.lang.Object) input.readBytes();
                                bitField0_ |= 0x00000010;

                                break;
                            }
                            case 48: {
                                hasChanges_ = (boolean) input.readBool();
                                bitField0_ |= 0x00000020;

                                break;
                            }
                            case 56: {
                                shouldSkip_ = (boolean) input.readBool();
                                bitField0_ |= 0x00000040;

                                break;
                            }
                            case 64: {
                                processed_ = (boolean) input.readBool();
                                bitField0_ |= 0x00000080;

                                break;
                            }
                            // Keys with numbers or wire types not handled above are kept as
                            // unknown fields. parseUnknownField returns false on an end-group key,
                            // which also ends this message.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }

                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // When the parse error wraps an IOException, that IOException is rethrown;
                    // otherwise the protocol exception itself is thrown.
                    throw e.unwrapIOException();
                } finally {
                    // This runs on success and on failure alike, so a parent builder is told of
                    // fields assigned before a parse error. Those fields stay set on this builder.
                    onChanged();
                }

                return this;
            }

            @Override
            public boolean hasTag() {
                return (bitField0_ & 0x00000001) != 0;
            }

            @Override
            public int getTag() {
                return tag_;
            }

            /**
             * Setting 0 still marks the field present, unlike clearTag.
             */
            public Builder setTag(int value) {
                tag_ = value;
                bitField0_ |= 0x00000001;

                onChanged();

                return this;
            }

            public Builder clearTag() {
                // Clearing drops the presence bit along with the value, so hasTag turns false.
                // Calling setTag(0) instead would leave hasTag true.
                bitField0_ &= ~0x00000001;
                tag_ = 0;

                onChanged();

                return this;
            }

            @Override
            public boolean hasLastGoodPoint() {
                return (bitField0_ & 0x00000002) != 0;
            }

            @Override
            public long getLastGoodPoint() {
                return lastGoodPoint_;
            }

            public Builder setLastGoodPoint(long value) {
                lastGoodPoint_ = value;
                bitField0_ |= 0x00000002;

                onChanged();

                return this;
            }

            public Builder clearLastGoodPoint() {
                bitField0_ &= ~0x00000002;
                lastGoodPoint_ = 0L;

                onChanged();

                return this;
            }

            private java.lang.Object sourceCurrent_ = "";

            @Override
            public boolean hasSourceCurrent() {
                return (bitField0_ & 0x00000004) != 0;
            }

            /**
             * sourceCurrent_ holds either a String or a ByteString. The decoded String replaces
             * the bytes only when they are valid UTF-8. Invalid input is decoded again on every
             * call, with replacement characters, and the original bytes stay available from
             * getSourceCurrentBytes.
             */
            @Override
            public String getSourceCurrent() {
                Object ref = sourceCurrent_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;

                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        sourceCurrent_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * The encoded bytes replace the cached String, so alternating between the two getters
             * re-encodes and re-decodes each time.
             */
            @Override
            public ByteString getSourceCurrentBytes() {
                Object ref = sourceCurrent_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    sourceCurrent_ = b;

                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * Null is rejected. An empty string is accepted and marks the field present.
             */
            public Builder setSourceCurrent(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                sourceCurrent_ = value;

                bitField0_ |= 0x00000004;

                onChanged();

                return this;
            }

            public Builder clearSourceCurrent() {
                // The value resets to the default instance's value, and the presence bit is
                // dropped so hasSourceCurrent turns false.
                sourceCurrent_ = getDefaultInstance().getSourceCurrent();

                bitField0_ &= ~0x00000004;

                onChanged();

                return this;
            }

            /**
             * The bytes are stored without a UTF-8 check. Invalid bytes read back through
             * getSourceCurrent with replacement characters.
             */
            public Builder setSourceCurrentBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                sourceCurrent_ = value;

                bitField0_ |= 0x00000004;

                onChanged();

                return this;
            }

            private java.lang.Object targetCurrent_ = "";

            @Override
            public boolean hasTargetCurrent() {
                return (bitField0_ & 0x00000008) != 0;
            }

            @Override
            public String getTargetCurrent() {
                Object ref = targetCurrent_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;

                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        targetCurrent_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getTargetCurrentBytes() {
                Object ref = targetCurrent_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    targetCurrent_ = b;

                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setTargetCurrent(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                targetCurrent_ = value;

                bitField0_ |= 0x00000008;

                onChanged();

                return this;
            }

            public Builder clearTargetCurrent() {
                targetCurrent_ = getDefaultInstance().getTargetCurrent();

                bitField0_ &= ~0x00000008;

                onChanged();

                return this;
            }

            public Builder setTargetCurrentBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                targetCurrent_ = value;

                bitField0_ |= 0x00000008;

                onChanged();

                return this;
            }

            private java.lang.Object label_ = "";
            private boolean hasChanges_;
            private boolean shouldSkip_;
            private boolean processed_;

            @Override
            public boolean hasLabel() {
                return (bitField0_ & 0x00000010) != 0;
            }

            @Override
            public String getLabel() {
                Object ref = label_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;

                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        label_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getLabelBytes() {
                Object ref = label_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    label_ = b;

                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setLabel(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                label_ = value;

                bitField0_ |= 0x00000010;

                onChanged();

                return this;
            }

            public Builder clearLabel() {
                label_ = getDefaultInstance().getLabel();

                bitField0_ &= ~0x00000010;

                onChanged();

                return this;
            }

            public Builder setLabelBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                label_ = value;

                bitField0_ |= 0x00000010;

                onChanged();

                return this;
            }

            @Override
            public boolean hasHasChanges() {
                return (bitField0_ & 0x00000020) != 0;
            }

            @Override
            public boolean getHasChanges() {
                return hasChanges_;
            }

            public Builder setHasChanges(boolean value) {
                hasChanges_ = value;
                bitField0_ |= 0x00000020;

                onChanged();

                return this;
            }

            public Builder clearHasChanges() {
                bitField0_ &= ~0x00000020;
                hasChanges_ = false;

                onChanged();

                return this;
            }

            @Override
            public boolean hasShouldSkip() {
                return (bitField0_ & 0x00000040) != 0;
            }

            @Override
            public boolean getShouldSkip() {
                return shouldSkip_;
            }

            public Builder setShouldSkip(boolean value) {
                shouldSkip_ = value;
                bitField0_ |= 0x00000040;

                onChanged();

                return this;
            }

            public Builder clearShouldSkip() {
                bitField0_ &= ~0x00000040;
                shouldSkip_ = false;

                onChanged();

                return this;
            }

            @Override
            public boolean hasProcessed() {
                return (bitField0_ & 0x00000080) != 0;
            }

            @Override
            public boolean getProcessed() {
                return processed_;
            }

            public Builder setProcessed(boolean value) {
                processed_ = value;
                bitField0_ |= 0x00000080;

                onChanged();

                return this;
            }

            public Builder clearProcessed() {
                bitField0_ &= ~0x00000080;
                processed_ = false;

                onChanged();

                return this;
            }}

        public static ActiveState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ActiveState> parser() {
            return PARSER;
        }

        @Override
        public ActiveState getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

            /**
             * Sums the encoded size of the fields whose presence bit is set, even when the value
             * equals the field's default. For example, tag = 5 costs 2 bytes (a 1-byte key and a
             * 1-byte varint), and lastGoodPoint = 300 costs 3 bytes (a 1-byte key and a 2-byte
             * varint).
             */
            private int computeSerializedSize_0() {
                int size = 0;
                if (((bitField0_ & 0x00000001) != 0)) {
                    size += CodedOutputStream.computeUInt32Size(1, tag_);
                }
                if (((bitField0_ & 0x00000002) != 0)) {
                    size += CodedOutputStream.computeUInt64Size(2, lastGoodPoint_);
                }
                if (((bitField0_ & 0x00000004) != 0)) {
                    size += GeneratedMessage.computeStringSize(3, sourceCurrent_);
                }
                if (((bitField0_ & 0x00000008) != 0)) {
                    size += GeneratedMessage.computeStringSize(4, targetCurrent_);
                }
                if (((bitField0_ & 0x00000010) != 0)) {
                    size += GeneratedMessage.computeStringSize(5, label_);
                }
                if (((bitField0_ & 0x00000020) != 0)) {
                    size += CodedOutputStream.computeBoolSize(6, hasChanges_);
                }
                if (((bitField0_ & 0x00000040) != 0)) {
                    size += CodedOutputStream.computeBoolSize(7, shouldSkip_);
                }
                if (((bitField0_ & 0x00000080) != 0)) {
                    size += CodedOutputStream.computeBoolSize(8, processed_);
                }
                return size;
            }

            /**
             * Total size equals known fields plus unknown fields, computed once and then reused.
             */
            @Override
            public int getSerializedSize() {
                // -1 means the size has not been computed yet. Caching is sound only because a
                // built message never changes.
                int size = memoizedSize;
                if (size != -1) {
                    return size;
                }

                size = 0;
                size += computeSerializedSize_0();
                // Unknown fields kept from parsing are written back, so they count toward the
                // size.
                size += getUnknownFields().getSerializedSize();
                memoizedSize = size;
                return size;
            }

            @Override
            public boolean equals(final Object obj) {
                if (obj == this) {
                    return true;
                }
                if (!(obj instanceof ActiveState)) {
                    // Any other type is handed to the superclass comparison instead of returning
                    // false directly.
                    return super.equals(obj);
                }
                ActiveState other = (ActiveState) obj;

                // Presence is compared before values. A field explicitly set to its default (0, ""
                // or false) is not equal to the same field left unset.
                if (hasTag() != other.hasTag()) return false;
                if (hasTag()) {
                    if (getTag()
                            != other.getTag()) return false;
                }
                if (hasLastGoodPoint() != other.hasLastGoodPoint()) return false;
                if (hasLastGoodPoint()) {
                    if (getLastGoodPoint()
                            != other.getLastGoodPoint()) return false;
                }
                if (hasSourceCurrent() != other.hasSourceCurrent()) return false;
                if (hasSourceCurrent()) {
                    if (!getSourceCurrent()
                            .equals(other.getSourceCurrent())) return false;
                }
                if (hasTargetCurrent() != other.hasTargetCurrent()) return false;
                if (hasTargetCurrent()) {
                    if (!getTargetCurrent()
                            .equals(other.getTargetCurrent())) return false;
                }
                if (hasLabel() != other.hasLabel()) return false;
                if (hasLabel()) {
                    if (!getLabel()
                            .equals(other.getLabel())) return false;
                }
                if (hasHasChanges() != other.hasHasChanges()) return false;
                if (hasHasChanges()) {
                    if (getHasChanges()
                            != other.getHasChanges()) return false;
                }
                if (hasShouldSkip() != other.hasShouldSkip()) return false;
                if (hasShouldSkip()) {
                    if (getShouldSkip()
                            != other.getShouldSkip()) return false;
                }
                if (hasProcessed() != other.hasProcessed()) return false;
                if (hasProcessed()) {
                    if (getProcessed()
                            != other.getProcessed()) return false;
                }
                // Unknown fields take part in equality. Two messages with identical known fields
                // can still differ here.
                if (!getUnknownFields().equals(other.getUnknownFields()))
                    return false;
                return true;
            }

            @Override
            public int hashCode() {
                // 0 doubles as the "not computed" marker. A hash that really comes out as 0 is
                // recomputed on every call, but the result stays the same.
                if (memoizedHashCode != 0) {
                    return memoizedHashCode;
                }
                // Each present field mixes in its field number (times 37) and then its value
                // (times 53), so identical values in different fields give different hashes.
                // Absent fields add nothing, which matches the presence rule in equals.
                int hash = 41;
                hash = (19 * hash) + getDescriptor().hashCode();
                if (hasTag()) {
                    hash = (37 * hash) + 1;
                    hash = (53 * hash) + getTag();
                }
                if (hasLastGoodPoint()) {
                    hash = (37 * hash) + 2;
                    hash = (53 * hash) + Internal.hashLong(
                            getLastGoodPoint());
                }
                if (hasSourceCurrent()) {
                    hash = (37 * hash) + 3;
                    hash = (53 * hash) + getSourceCurrent().hashCode();
                }
                if (hasTargetCurrent()) {
                    hash = (37 * hash) + 4;
                    hash = (53 * hash) + getTargetCurrent().hashCode();
                }
                if (hasLabel()) {
                    hash = (37 * hash) + 5;
                    hash = (53 * hash) + getLabel().hashCode();
                }
                if (hasHasChanges()) {
                    hash = (37 * hash) + 6;
                    hash = (53 * hash) + Internal.hashBoolean(
                            getHasChanges());
                }
                if (hasShouldSkip()) {
                    hash = (37 * hash) + 7;
                    hash = (53 * hash) + Internal.hashBoolean(
                            getShouldSkip());
                }
                if (hasProcessed()) {
                    hash = (37 * hash) + 8;
                    hash = (53 * hash) + Internal.hashBoolean(
                            getProcessed());
                }
                // Unknown fields go into the hash too, keeping it consistent with equals.
                hash = (29 * hash) + getUnknownFields().hashCode();
                memoizedHashCode = hash;
                return hash;
            }

            /**
             * All parseFrom overloads go through the single PARSER. Input that is not a valid
             * encoding raises InvalidProtocolBufferException rather than returning a partial
             * message.
             */
            public static ActiveState parseFrom(
                    ByteBuffer data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            /**
             * The extension registry only matters if extensions are present in the input. Known
             * fields parse the same way without it.
             */
            public static ActiveState parseFrom(
                    ByteBuffer data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(
                    ByteString data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(
                    ByteString data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(byte[] data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(
                    byte[] data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            /**
             * Read failures and malformed data both surface as IOException. Without a length
             * prefix the whole remaining stream is taken as one message.
             */
            public static ActiveState parseFrom(InputStream input)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input);
            }

            public static ActiveState parseFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input, extensionRegistry);
            }

            /**
             * Expects a varint length prefix before the message bytes. If the stream is already at
             * its end, null is returned instead of throwing.
             */
            public static ActiveState parseDelimitedFrom(InputStream input)
                    throws IOException {
                return GeneratedMessage
                        .parseDelimitedWithIOException(PARSER, input);
            }

            public static ActiveState parseDelimitedFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessage
                        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
            }

            public static ActiveState parseFrom(
                    CodedInputStream input)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input);
            }

            public static ActiveState parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input, extensionRegistry);
            }

            @Override
            public ActiveState.Builder newBuilderForType() {
                return newBuilder();
            }

            public static ActiveState.Builder newBuilder() {
                // Every new builder starts from the shared empty instance, so it begins with no
                // fields present.
                return DEFAULT_INSTANCE.toBuilder();
            }

            /**
             * Fields present in the prototype overwrite the empty defaults, and unknown fields are
             * carried over.
             */
            public static ActiveState.Builder newBuilder(ActiveState prototype) {
                return DEFAULT_INSTANCE.toBuilder()
                        .mergeFrom(prototype);
            }

            @Override
            public ActiveState.Builder toBuilder() {
                // The empty instance has nothing to copy, so the merge is skipped for it.
                return this == DEFAULT_INSTANCE
                        ? new ActiveState.Builder() : new ActiveState.Builder().mergeFrom(this);
            }

            @Override
            protected ActiveState.Builder newBuilderForType(
                    AbstractMessage.BuilderParent parent) {
                // The builder is tied to a parent builder so that edits made through it can be
                // reported upward to the enclosing message.
                ActiveState.Builder builder = new ActiveState.Builder(parent);
                return builder;
            }}}}
