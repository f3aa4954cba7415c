package com.ralvidex.nbr.controller.office365.state;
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
	private static final Descriptors.Descriptor internal_static_StoredStateProtocol_DiskState_descriptor;
	private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_DiskState_fieldAccessorTable;
	private static final Descriptors.Descriptor internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor;
	private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_DiskState_ActiveState_fieldAccessorTable;
	private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_descriptor;
	private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable;
	private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
	private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable;
	private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
	private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable;
	private static final Descriptors.FileDescriptor descriptor;

	static {
		RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "",
				"StoredStateProtocol");
		// Serialized form of StoredStateProtocol.proto
		String[] descriptorData = {"\n\u0019StoredStateProtocol.proto\u0012\u0013StoredStateProtocol\"\u0093\u0004\n\tDiskState\u0012\f\n\u0004uuid\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bsource_base\u0018\u0002 \u0001(\t\u0012\u0013\n\u000btarget_base\u0018\u0003 \u0001(\t\u0012\u0014\n\fdisk_base_id\u0018\u0004 \u0001(\t\u0012C\n\u0010disk_base_action\u0018\u0005 \u0001(\u000e2).StoredStateProtocol.DiskState.BaseAction\u0012\r\n\u0005count\u0018\u0006 \u0001(\u0003\u0012\u0010\n\bcapacity\u0018\u0007 \u0001(\u0003\u0012\u0012\n\nfull_count\u0018\b \u0001(\u0003\u0012\u0015\n\rfull_capacity\u0018\t \u0001(\u0003\u0012:\n\u0006active\u0018\n \u0001(\u000b2*.StoredStateProtocol.DiskState.ActiveState\u001a\u00af\u0001\n\u000bActiveState\u0012\u000b\n\u0003tag\u0018\u0001 \u0001(\r\u0012\u0017\n\u000flast_good_point\u0018\u0002 \u0001(\u0004\u0012\u0016\n\u000esource_current\u0018\u0003 \u0001(\t\u0012\u0016\n\u000etarget_current\u0018\u0004 \u0001(\t\u0012\r\n\u0005label\u0018\u0005 \u0001(\t\u0012\u0013\n\u000bhas_changes\u0018\u0006 \u0001(\b\u0012\u0013\n\u000bshould_skip\u0018\u0007 \u0001(\b\u0012\u0011\n\tprocessed\u0018\b \u0001(\b\"9\n\nBaseAction\u0012\b\n\u0004NONE\u0010\0\u0012\u0007\n\u0003USE\u0010\u0001\u0012\u000b\n\u0007REBUILD\u0010\u0002\u0012\u000b\n\u0007DISCARD\u0010\u0003\"\u00d5\u0006\n\u000eExecutionState\u0012E\n\u0006backup\u0018\u0001 \u0001(\u000b25.StoredStateProtocol.ExecutionState.ActiveBackupState\u0012\u001f\n\u0017previous_recovery_point\u0018\u0003 \u0001(\t\u0012-\n\u0005disks\u0018\u0004 \u0003(\u000b2\u001e.StoredStateProtocol.DiskState\u0012\u001c\n\u0014reverse_connect_mode\u0018\u0005 \u0001(\b\u0012 \n\u0018allow_retain_compression\u0018\u0006 \u0001(\b\u0012\u0017\n\u000fpersistent_hash\u0018\u0007 \u0001(\f\u0012\u001b\n\u0013previous_block_size\u0018\b \u0001(\r\u0012?\n\u0006active\u0018\t \u0001(\u000b2/.StoredStateProtocol.ExecutionState.ActiveState\u001a\u008b\u0002\n\u000bActiveState\u0012\f\n\u0004step\u0018\u0001 \u0001(\r\u0012\u0011\n\tfirst_run\u0018\u0002 \u0001(\b\u0012\u0019\n\u0011mapping_completed\u0018\u0003 \u0001(\b\u0012\u0019\n\u0011remote_call_index\u0018\u0004 \u0001(\r\u0012\u0016\n\u000erecovery_point\u0018\u0005 \u0001(\t\u0012\u0016\n\u000erollback_point\u0018\u0006 \u0001(\t\u00125\n\rcurrent_disks\u0018\u0007 \u0003(\u000b2\u001e.StoredStateProtocol.DiskState\u0012\u001a\n\u0012current_block_size\u0018\b \u0001(\r\u0012\"\n\u001aforce_proprietary_tracking\u0018\t \u0001(\b\u001a\u00e6\u0001\n\u0011ActiveBackupState\u0012\u0011\n\tbackup_id\u0018\u0001 \u0001(\t\u0012\u0010\n\bpoint_id\u0018\u0002 \u0001(\t\u0012\u000e\n\u0006config\u0018\u0003 \u0001(\t\u0012\u0013\n\u000bbackup_type\u0018\u0004 \u0001(\r\u0012\u001d\n\u0015source_cartridge_uuid\u0018\u0005 \u0001(\t\u0012\u001d\n\u0015target_cartridge_uuid\u0018\u0006 \u0001(\t\u0012\u0012\n\nstatistics\u0018\u0007 \u0001(\t\u0012\u0010\n\bmetadata\u0018\n \u0001(\f\u0012\f\n\u0004name\u0018\u000b \u0001(\t\u0012\u0015\n\rinstance_type\u0018\f \u0001(\tBB\n)com.nakivo.nbr.controller.office365.stateB\u0013StoredStateProtocolH\u0003"};
		descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new Descriptors.FileDescriptor[0]);
		internal_static_StoredStateProtocol_DiskState_descriptor = getDescriptor().getMessageType(0);
		internal_static_StoredStateProtocol_DiskState_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_StoredStateProtocol_DiskState_descriptor,
				new String[]{"Uuid", "SourceBase", "TargetBase", "DiskBaseId", "DiskBaseAction", "Count", "Capacity",
				"FullCount", "FullCapacity", "Active"});
		internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor = internal_static_StoredStateProtocol_DiskState_descriptor.getNestedType(0);
		internal_static_StoredStateProtocol_DiskState_ActiveState_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor,
				new String[]{"Tag", "LastGoodPoint", "SourceCurrent", "TargetCurrent", "Label", "HasChanges",
				"ShouldSkip", "Processed"});
		internal_static_StoredStateProtocol_ExecutionState_descriptor = getDescriptor().getMessageType(1);
		internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_StoredStateProtocol_ExecutionState_descriptor,
				new String[]{"Backup", "PreviousRecoveryPoint", "Disks", "ReverseConnectMode", "AllowRetainCompression",
				"PersistentHash", "PreviousBlockSize", "Active"});
		internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor = internal_static_StoredStateProtocol_ExecutionState_descriptor.getNestedType(0);
		internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor,
				new String[]{"Step", "FirstRun", "MappingCompleted", "RemoteCallIndex", "RecoveryPoint",
				"RollbackPoint", "CurrentDisks", "CurrentBlockSize", "ForceProprietaryTracking"});
		internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor = internal_static_StoredStateProtocol_ExecutionState_descriptor.getNestedType(1);
		internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor,
				new String[]{"BackupId", "PointId", "Config", "BackupType", "SourceCartridgeUuid",
				"TargetCartridgeUuid", "Statistics", "Metadata", "Name", "InstanceType"});
		descriptor.resolveAllFeaturesImmutable();
	}

	private StoredStateProtocol() {
	}

	public static void registerAllExtensions(ExtensionRegistry registry) {
		registerAllExtensions((ExtensionRegistryLite) registry);
	}

	public static void registerAllExtensions(ExtensionRegistryLite registry) {
	}

	public interface DiskStateOrBuilder extends MessageOrBuilder {
		boolean hasUuid();
		String getUuid();
		ByteString getUuidBytes();
		boolean hasSourceBase();
		String getSourceBase();
		ByteString getSourceBaseBytes();
		boolean hasTargetBase();
		String getTargetBase();
		ByteString getTargetBaseBytes();
		boolean hasDiskBaseId();
		String getDiskBaseId();
		ByteString getDiskBaseIdBytes();
		boolean hasDiskBaseAction();
		DiskState.BaseAction getDiskBaseAction();
		boolean hasCount();
		long getCount();
		boolean hasCapacity();
		long getCapacity();
		boolean hasFullCount();
		long getFullCount();
		boolean hasFullCapacity();
		long getFullCapacity();
		boolean hasActive();
		DiskState.ActiveState getActive();
		DiskState.ActiveStateOrBuilder getActiveOrBuilder();}

  /**
   * Read access shared by ExecutionState and its builder. Each optional field pairs hasX with
   * getX, and getX returns the default when the field is unset.
   */
  public interface ExecutionStateOrBuilder extends
      MessageOrBuilder {

    boolean hasBackup();
    ExecutionState.ActiveBackupState getBackup();
    ExecutionState.ActiveBackupStateOrBuilder getBackupOrBuilder();

    boolean hasPreviousRecoveryPoint();
    String getPreviousRecoveryPoint();
    ByteString
        getPreviousRecoveryPointBytes();

    List<DiskState>
        getDisksList();
    DiskState getDisks(int index);
    int getDisksCount();
    List<? extends DiskStateOrBuilder>
        getDisksOrBuilderList();
    DiskStateOrBuilder getDisksOrBuilder(
        int index);

    boolean hasReverseConnectMode();
    boolean getReverseConnectMode();

    boolean hasAllowRetainCompression();
    boolean getAllowRetainCompression();

    /**
     * Exposed only as raw bytes, with no String form.
     */
    boolean hasPersistentHash();
    ByteString getPersistentHash();

    boolean hasPreviousBlockSize();
    int getPreviousBlockSize();

    boolean hasActive();
    ExecutionState.ActiveState getActive();
    ExecutionState.ActiveStateOrBuilder getActiveOrBuilder();}

  /**
   * Message with an optional backup state, a repeated list of DiskState and an optional nested
   * ActiveState.
   */
  public static final class ExecutionState extends
      GeneratedMessage implements
      ExecutionStateOrBuilder {
    /**
     * Holds either a String or a ByteString, like the string fields of ActiveState.
     */
    private volatile Object previousRecoveryPoint_ = "";

        @Override
        public boolean hasPreviousRecoveryPoint() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        @Override
        public String getPreviousRecoveryPoint() {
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
        public ByteString
        getPreviousRecoveryPointBytes() {
            Object ref = previousRecoveryPoint_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                previousRecoveryPoint_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DISKS_FIELD_NUMBER = 4;
    private List<DiskState> disks_;

        @Override
        public List<DiskState> getDisksList() {
            return disks_;
        }

        @Override
        public List<? extends DiskStateOrBuilder>
        getDisksOrBuilderList() {
            return disks_;
        }

        @Override
        public int getDisksCount() {
            return disks_.size();
        }

        @Override
        public DiskState getDisks(int index) {
            return disks_.get(index);
        }

        @Override
        public DiskStateOrBuilder getDisksOrBuilder(
                int index) {
            return disks_.get(index);
        }

        public static final int REVERSE_CONNECT_MODE_FIELD_NUMBER = 5;
        private boolean reverseConnectMode_ = false;

        @Override
        public boolean hasReverseConnectMode() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        @Override
        public boolean getReverseConnectMode() {
            return reverseConnectMode_;
        }

        public static final int ALLOW_RETAIN_COMPRESSION_FIELD_NUMBER = 6;
        private boolean allowRetainCompression_ = false;

        @Override
        public boolean hasAllowRetainCompression() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        @Override
        public boolean getAllowRetainCompression() {
            return allowRetainCompression_;
        }

        public static final int PERSISTENT_HASH_FIELD_NUMBER = 7;

    private ByteString persistentHash_ = ByteString.EMPTY;

        @Override
        public boolean hasPersistentHash() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        @Override
        public ByteString getPersistentHash() {
            return persistentHash_;
        }

        public static final int PREVIOUS_BLOCK_SIZE_FIELD_NUMBER = 8;
        private int previousBlockSize_ = 0;

        @Override
        public boolean hasPreviousBlockSize() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        @Override
        public int getPreviousBlockSize() {
            return previousBlockSize_;
        }

        public static final int ACTIVE_FIELD_NUMBER = 9;
        private ActiveState active_;

        @Override
        public boolean hasActive() {
            return ((bitField0_ & 0x00000040) != 0);
        }

        @Override
        public ActiveState getActive() {
            return active_ == null ? ActiveState.getDefaultInstance() : active_;
        }

        @Override
        public ActiveStateOrBuilder getActiveOrBuilder() {
            return active_ == null ? ActiveState.getDefaultInstance() : active_;
        }

    /**
     * -1 unknown, 0 false, 1 true, as in ActiveState.
     */
    private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            for (int i = 0; i < getDisksCount(); i++) {
                if (!getDisks(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            if (hasActive()) {
                if (!getActive().isInitialized()) {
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
                output.writeMessage(1, getBackup());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                GeneratedMessage.writeString(output, 3, previousRecoveryPoint_);
            }
            for (int i = 0; i < disks_.size(); i++) {
                output.writeMessage(4, disks_.get(i));
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                output.writeBool(5, reverseConnectMode_);
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                output.writeBool(6, allowRetainCompression_);
            }
            if (((bitField0_ & 0x00000010) != 0)) {
                output.writeBytes(7, persistentHash_);
            }
            if (((bitField0_ & 0x00000020) != 0)) {
                output.writeUInt32(8, previousBlockSize_);
            }
            if (((bitField0_ & 0x00000040) != 0)) {
                output.writeMessage(9, getActive());
            }
            getUnknownFields().writeTo(output);
        }

        private int computeSerializedSize_0() {
            int size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream.computeMessageSize(1, getBackup());
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += GeneratedMessage.computeStringSize(3, previousRecoveryPoint_);
            }
            {
                int count = disks_.size();
                for (int i = 0; i < count; i++) {
                    size += CodedOutputStream.computeMessageSizeNoTag(disks_.get(i));
                }
                // one tag byte per disk entry
                size += 1 * count;
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                size += CodedOutputStream.computeBoolSize(5, reverseConnectMode_);
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                size += CodedOutputStream.computeBoolSize(6, allowRetainCompression_);
            }
            if (((bitField0_ & 0x00000010) != 0)) {
                size += CodedOutputStream.computeBytesSize(7, persistentHash_);
            }
            if (((bitField0_ & 0x00000020) != 0)) {
                size += CodedOutputStream.computeUInt32Size(8, previousBlockSize_);
            }
            if (((bitField0_ & 0x00000040) != 0)) {
                size += CodedOutputStream.computeMessageSize(9, getActive());
            }
            return size;
        }

        @Override
        public int getSerializedSize() {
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
            if (!(obj instanceof ExecutionState)) {
                return super.equals(obj);
            }
            ExecutionState other = (ExecutionState) obj;

            if (hasBackup() != other.hasBackup()) return false;
            if (hasBackup()) {
                if (!getBackup()
                        .equals(other.getBackup())) return false;
            }
            if (hasPreviousRecoveryPoint() != other.hasPreviousRecoveryPoint()) return false;
            if (hasPreviousRecoveryPoint()) {
                if (!getPreviousRecoveryPoint()
                        .equals(other.getPreviousRecoveryPoint())) return false;
            }
            if (!getDisksList()
                    .equals(other.getDisksList())) return false;
            if (hasReverseConnectMode() != other.hasReverseConnectMode()) return false;
            if (hasReverseConnectMode()) {
                if (getReverseConnectMode()
                        != other.getReverseConnectMode()) return false;
            }
            if (hasAllowRetainCompression() != other.hasAllowRetainCompression()) return false;
            if (hasAllowRetainCompression()) {
                if (getAllowRetainCompression()
                        != other.getAllowRetainCompression()) return false;
            }
            if (hasPersistentHash() != other.hasPersistentHash()) return false;
            if (hasPersistentHash()) {
                if (!getPersistentHash()
                        .equals(other.getPersistentHash())) return false;
            }
            if (hasPreviousBlockSize() != other.hasPreviousBlockSize()) return false;
            if (hasPreviousBlockSize()) {
                if (getPreviousBlockSize()
                        != other.getPreviousBlockSize()) return false;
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
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasBackup()) {
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getBackup().hashCode();
            }
            if (hasPreviousRecoveryPoint()) {
                hash = (37 * hash) + 3;
                hash = (53 * hash) + getPreviousRecoveryPoint().hashCode();
            }
            if (getDisksCount() > 0) {
                hash = (37 * hash) + DISKS_FIELD_NUMBER;
                hash = (53 * hash) + getDisksList().hashCode();
            }
            if (hasReverseConnectMode()) {
                hash = (37 * hash) + REVERSE_CONNECT_MODE_FIELD_NUMBER;
                hash = (53 * hash) + Internal.hashBoolean(
                        getReverseConnectMode());
            }
            if (hasAllowRetainCompression()) {
                hash = (37 * hash) + ALLOW_RETAIN_COMPRESSION_FIELD_NUMBER;
                hash = (53 * hash) + Internal.hashBoolean(
                        getAllowRetainCompression());
            }
            if (hasPersistentHash()) {
                hash = (37 * hash) + PERSISTENT_HASH_FIELD_NUMBER;
                hash = (53 * hash) + getPersistentHash().hashCode();
            }
            if (hasPreviousBlockSize()) {
                hash = (37 * hash) + PREVIOUS_BLOCK_SIZE_FIELD_NUMBER;
                hash = (53 * hash) + getPreviousBlockSize();
            }
            if (hasActive()) {
                hash = (37 * hash) + ACTIVE_FIELD_NUMBER;
                hash = (53 * hash) + getActive().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static ExecutionState parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ExecutionState parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ExecutionState parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ExecutionState parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ExecutionState parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ExecutionState parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ExecutionState parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessage
                    .parseWithIOException(PARSER, input);
        }
        public static ExecutionState parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static ExecutionState parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessage
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static ExecutionState parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static ExecutionState parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessage
                    .parseWithIOException(PARSER, input);
        }
        public static ExecutionState parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessage
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(ExecutionState prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements ExecutionStateOrBuilder {
            private int bitField0_;

            private ActiveBackupState backup_;
            private SingleFieldBuilder<ActiveBackupState, ActiveBackupState.Builder, ActiveBackupStateOrBuilder> backupBuilder_;

            private Object previousRecoveryPoint_ = "";

            private List<DiskState> disks_ =
                    Collections.emptyList();

            private RepeatedFieldBuilder<DiskState, DiskState.Builder, DiskStateOrBuilder> disksBuilder_;

            private boolean reverseConnectMode_;

            private boolean allowRetainCompression_;

            private ByteString persistentHash_ = ByteString.EMPTY;

            private int previousBlockSize_;

            private ActiveState active_;
            private SingleFieldBuilder<ActiveState, ActiveState.Builder, ActiveStateOrBuilder> activeBuilder_;

            public Builder mergeFrom(StoredStateProtocol.ExecutionState other) {
                // This is an identity check. A separate message that is empty still goes through
                // the full merge below, with the same result.
                if (other == StoredStateProtocol.ExecutionState.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasBackup()) {
                        mergeBackup(other.getBackup());
                    }

                    if (other.hasPreviousRecoveryPoint()) {
                        // Copies the stored object as it is, whether String or ByteString, so no
                        // decoding or encoding takes place during a merge.
                        previousRecoveryPoint_ = other.previousRecoveryPoint_;
                        bitField0_ |= 2;
                        onChanged();
                    }

                    if (disksBuilder_ == null) {
                        if (!other.disks_.isEmpty()) {
                            if (disks_.isEmpty()) {
                                // Lists are appended, never replaced. Scalars and bytes further
                                // down are overwritten only when the other message has them set.
                                disks_ = other.disks_;
                                // Taking the other list without copying is safe only because bit 4
                                // is cleared here. That bit means "disks_ is our own mutable
                                // copy", so any later add or remove through ensureDisksIsMutable
                                // copies the shared list first and leaves the other message
                                // untouched.
                                bitField0_ &= -5;
                            } else {
                                ensureDisksIsMutable();
                                disks_.addAll(other.disks_);
                            }

                            onChanged();
                        }
                    } else if (!other.disks_.isEmpty()) {
                        // An empty field builder is dropped so the other list can be shared as in
                        // the plain branch above. A new builder is made only when
                        // alwaysUseFieldBuilders demands one, and then it is built over the shared
                        // list with bit 4 clear, so it copies before any edit.
                        if (disksBuilder_.isEmpty()) {
                            disksBuilder_.dispose();
                            disksBuilder_ = null;
                            disks_ = other.disks_;
                            bitField0_ &= -5;
                            disksBuilder_ = StoredStateProtocol.ExecutionState.alwaysUseFieldBuilders ? internalGetDisksFieldBuilder() : null;
                        } else {
                            disksBuilder_.addAllMessages(other.disks_);
                        }
                    }

                    if (other.hasReverseConnectMode()) {
                        setReverseConnectMode(other.getReverseConnectMode());
                    }

                    if (other.hasAllowRetainCompression()) {
                        setAllowRetainCompression(other.getAllowRetainCompression());
                    }

                    if (other.hasPersistentHash()) {
                        // The byte string replaces the current hash as a whole and is not
                        // concatenated.
                        setPersistentHash(other.getPersistentHash());
                    }

                    if (other.hasPreviousBlockSize()) {
                        setPreviousBlockSize(other.getPreviousBlockSize());
                    }

                    if (other.hasActive()) {
                        mergeActive(other.getActive());
                    }

                    mergeUnknownFields(other.getUnknownFields());
                    onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                // Nested messages that lack required fields make the whole state uninitialized,
                // even when this message's own fields are complete.
                for(int i = 0; i < this.getDisksCount(); ++i) {
                    if (!this.getDisks(i).isInitialized()) {
                        return false;
                    }
                }

                // Only disks and active are checked for missing required fields. An absent active
                // counts as initialized.
                return !this.hasActive() || this.getActive().isInitialized();
            }

            public StoredStateProtocol.ExecutionState.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                Objects.requireNonNull(extensionRegistry);
                boolean done = false;

                try {
                    while(!done) {
                        // A tag is (field number << 3) | wire type. For example 10 = 1<<3|2 is
                        // field 1, length-delimited; 40 = 5<<3|0 is field 5, varint; 74 = 9<<3|2
                        // is field 9. Tag 0 means the input has ended.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                // Reading into the existing sub-builder means that a second
                                // occurrence of field 1 merges into the first one rather than
                                // replacing it.
                                input.readMessage(internalGetBackupFieldBuilder().getBuilder(), extensionRegistry);
                                bitField0_ |= 1;
                                break;
                            case 26:
                                // The string field is kept as raw bytes and not checked for UTF-8
                                // here. Decoding happens the first time getPreviousRecoveryPoint
                                // is called.
                                previousRecoveryPoint_ = input.readBytes();
                                bitField0_ |= 2;
                                break;
                            case 34:
                                // Each occurrence of field 4 is parsed as a whole DiskState and
                                // appended, so disks keep the order in which they appear on the
                                // wire.
                                StoredStateProtocol.DiskState m = (StoredStateProtocol.DiskState)input.readMessage(StoredStateProtocol.DiskState.parser(), extensionRegistry);
                                if (disksBuilder_ == null) {
                                    ensureDisksIsMutable();
                                    disks_.add(m);
                                } else {
                                    disksBuilder_.addMessage(m);
                                }
                                break;
                            case 40:
                                reverseConnectMode_ = input.readBool();
                                bitField0_ |= 8;
                                break;
                            case 48:
                                allowRetainCompression_ = input.readBool();
                                bitField0_ |= 16;
                                break;
                            case 58:
                                persistentHash_ = input.readBytes();
                                bitField0_ |= 32;
                                break;
                            case 64:
                                // The unsigned 32-bit value is stored in a signed int, so values
                                // above 2147483647 come back negative. For example 4294967295
                                // reads as -1.
                                previousBlockSize_ = input.readUInt32();
                                bitField0_ |= 64;
                                break;
                            case 74:
                                input.readMessage(internalGetActiveFieldBuilder().getBuilder(), extensionRegistry);
                                bitField0_ |= 128;
                                break;
                            default:
                                // Unknown fields are kept so that a later write-out does not lose
                                // them. A false return means an end-group tag was reached, and it
                                // ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }
                        }
                    }

                    return this;
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows the underlying IOException when the protobuf exception only wraps
                    // one. Other parse errors propagate as InvalidProtocolBufferException.
                    throw e.unwrapIOException();
                } finally {
                    // This runs on failure too, so listeners are told about the fields that were
                    // parsed before the error. The builder keeps that partial state.
                    onChanged();
                }
            }

            public boolean hasBackup() {
                return (bitField0_ & 1) != 0;
            }

            public ExecutionState.ActiveBackupState getBackup() {
                if (backupBuilder_ == null) {
                    return backup_ == null ? ExecutionState.ActiveBackupState.getDefaultInstance() : backup_;
                } else {
                    return backupBuilder_.getMessage();
                }
            }

            public StoredStateProtocol.ExecutionState.Builder setBackup(ExecutionState.ActiveBackupState value) {
                if (backupBuilder_ == null) {
                    Objects.requireNonNull(value);
                    backup_ = value;
                } else {
                    backupBuilder_.setMessage(value);
                }

                bitField0_ |= 1;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder setBackup(ExecutionState.ActiveBackupState.Builder builderForValue) {
                if (backupBuilder_ == null) {
                    backup_ = builderForValue.build();
                } else {
                    backupBuilder_.setMessage(builderForValue.build());
                }

                bitField0_ |= 1;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder mergeBackup(ExecutionState.ActiveBackupState value) {
                if (backupBuilder_ == null) {
                    // The field is merged field by field only when a non-default value is already
                    // present. Otherwise the incoming message simply replaces it, which avoids
                    // building a sub-builder just to merge into an empty value.
                    if ((bitField0_ & 1) != 0 && backup_ != null && backup_ != ExecutionState.ActiveBackupState.getDefaultInstance()) {
                        getBackupBuilder().mergeFrom(value);
                    } else {
                        backup_ = value;
                    }
                } else {
                    backupBuilder_.mergeFrom(value);
                }

                // After the sub-builder path backup_ is null, because
                // internalGetBackupFieldBuilder cleared it. The presence bit is set here only when
                // the plain field holds the value.
                if (backup_ != null) {
                    bitField0_ |= 1;
                    onChanged();
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder clearBackup() {
                // -2 is ~1 and clears only the backup bit. The other clear methods use the same
                // pattern: -3 is ~2, -9 is ~8, -17 is ~16, -33 is ~32, -65 is ~64, -129 is ~128,
                // and -5 is ~4.
                bitField0_ &= -2;
                backup_ = null;
                if (backupBuilder_ != null) {
                    backupBuilder_.dispose();
                    backupBuilder_ = null;
                }

                onChanged();
                return this;
            }

            public ExecutionState.ActiveBackupState.Builder getBackupBuilder() {
                bitField0_ |= 1;
                onChanged();
                return (ExecutionState.ActiveBackupState.Builder)internalGetBackupFieldBuilder().getBuilder();
            }

            public ExecutionState.ActiveBackupStateOrBuilder getBackupOrBuilder() {
                if (backupBuilder_ != null) {
                    return (ExecutionState.ActiveBackupStateOrBuilder)backupBuilder_.getMessageOrBuilder();
                } else {
                    return backup_ == null ? ExecutionState.ActiveBackupState.getDefaultInstance() : backup_;
                }
            }

            private SingleFieldBuilder<ExecutionState.ActiveBackupState, ExecutionState.ActiveBackupState.Builder, ExecutionState.ActiveBackupStateOrBuilder> internalGetBackupFieldBuilder() {
                if (backupBuilder_ == null) {
                    // From here on backupBuilder_ alone holds the value and backup_ stays null.
                    // Every backup accessor checks the builder first for that reason.
                    backupBuilder_ = new SingleFieldBuilder(getBackup(), getParentForChildren(), isClean());
                    backup_ = null;
                }

                return backupBuilder_;
            }

            public boolean hasPreviousRecoveryPoint() {
                return (bitField0_ & 2) != 0;
            }

            public String getPreviousRecoveryPoint() {
                Object ref = previousRecoveryPoint_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString)ref;
                    String s = bs.toStringUtf8();
                    // The decoded String is cached only when the bytes are valid UTF-8. Invalid
                    // bytes stay as they are, so getPreviousRecoveryPointBytes still returns the
                    // exact bytes that were read, and each get decodes them again with replacement
                    // characters.
                    if (bs.isValidUtf8()) {
                        previousRecoveryPoint_ = s;
                    }

                    return s;
                } else {
                    return (String)ref;
                }
            }

            public ByteString getPreviousRecoveryPointBytes() {
                Object ref = previousRecoveryPoint_;
                if (ref instanceof String) {
                    // This swaps the cached String for its UTF-8 bytes. The field keeps one form
                    // at a time, and the accessor that is called last decides which form that is.
                    ByteString b = ByteString.copyFromUtf8((String)ref);
                    previousRecoveryPoint_ = b;
                    return b;
                } else {
                    return (ByteString)ref;
                }
            }

            public StoredStateProtocol.ExecutionState.Builder setPreviousRecoveryPoint(String value) {
                Objects.requireNonNull(value);
                previousRecoveryPoint_ = value;
                bitField0_ |= 2;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder clearPreviousRecoveryPoint() {
                // The default is taken from the default instance, so a cleared field reads the
                // same as one that was never set. hasPreviousRecoveryPoint still reports false.
                previousRecoveryPoint_ = StoredStateProtocol.ExecutionState.getDefaultInstance().getPreviousRecoveryPoint();
                bitField0_ &= -3;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder setPreviousRecoveryPointBytes(ByteString value) {
                Objects.requireNonNull(value);
                previousRecoveryPoint_ = value;
                bitField0_ |= 2;
                onChanged();
                return this;
            }

            private void ensureDisksIsMutable() {
                // Copy-on-write: while bit 4 is clear, disks_ may be an immutable empty list or a
                // list shared with another message. It is copied once, and after that it is edited
                // in place until a clear or a merge shares a list again.
                if ((bitField0_ & 4) == 0) {
                    disks_ = new ArrayList<>(disks_);
                    bitField0_ |= 4;
                }

            }

            public List<StoredStateProtocol.DiskState> getDisksList() {
                // The plain list is returned as a read-only view. Callers must change it through
                // addDisks, setDisks or removeDisks so that copy-on-write and onChanged are
                // applied.
                return disksBuilder_ == null ? Collections.unmodifiableList(disks_) : disksBuilder_.getMessageList();
            }

            public int getDisksCount() {
                return disksBuilder_ == null ? disks_.size() : disksBuilder_.getCount();
            }

            public StoredStateProtocol.DiskState getDisks(int index) {
                return disksBuilder_ == null ? disks_.get(index) : (StoredStateProtocol.DiskState)disksBuilder_.getMessage(index);
            }

            public StoredStateProtocol.ExecutionState.Builder setDisks(int index, StoredStateProtocol.DiskState value) {
                if (disksBuilder_ == null) {
                    // Nulls are rejected here. The field-builder branch leaves that check to the
                    // field builder.
                    Objects.requireNonNull(value);
                    ensureDisksIsMutable();
                    disks_.set(index, value);
                    onChanged();
                } else {
                    disksBuilder_.setMessage(index, value);
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder setDisks(int index, StoredStateProtocol.DiskState.Builder builderForValue) {
                if (disksBuilder_ == null) {
                    ensureDisksIsMutable();
                    disks_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    disksBuilder_.setMessage(index, builderForValue.build());
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder addDisks(StoredStateProtocol.DiskState value) {
                if (disksBuilder_ == null) {
                    Objects.requireNonNull(value);
                    ensureDisksIsMutable();
                    disks_.add(value);
                    onChanged();
                } else {
                    disksBuilder_.addMessage(value);
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder addDisks(int index, StoredStateProtocol.DiskState value) {
                if (disksBuilder_ == null) {
                    Objects.requireNonNull(value);
                    ensureDisksIsMutable();
                    disks_.add(index, value);
                    onChanged();
                } else {
                    disksBuilder_.addMessage(index, value);
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder addDisks(StoredStateProtocol.DiskState.Builder builderForValue) {
                if (disksBuilder_ == null) {
                    ensureDisksIsMutable();
                    disks_.add(builderForValue.build());
                    onChanged();
                } else {
                    disksBuilder_.addMessage(builderForValue.build());
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder addDisks(int index, StoredStateProtocol.DiskState.Builder builderForValue) {
                if (disksBuilder_ == null) {
                    ensureDisksIsMutable();
                    disks_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    disksBuilder_.addMessage(index, builderForValue.build());
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder addAllDisks(Iterable<? extends StoredStateProtocol.DiskState> values) {
                if (disksBuilder_ == null) {
                    ensureDisksIsMutable();
                    AbstractMessageLite.Builder.addAll(values, disks_);
                    onChanged();
                } else {
                    disksBuilder_.addAllMessages(values);
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder clearDisks() {
                if (disksBuilder_ == null) {
                    disks_ = Collections.emptyList();
                    bitField0_ &= -5;
                    onChanged();
                } else {
                    disksBuilder_.clear();
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder removeDisks(int index) {
                if (disksBuilder_ == null) {
                    ensureDisksIsMutable();
                    disks_.remove(index);
                    onChanged();
                } else {
                    disksBuilder_.remove(index);
                }

                return this;
            }

            public StoredStateProtocol.DiskState.Builder getDisksBuilder(int index) {
                // This switches the list into field-builder mode for good. Afterwards disks_ is
                // null and changes made through the returned builder show up in this message.
                return (StoredStateProtocol.DiskState.Builder)internalGetDisksFieldBuilder().getBuilder(index);
            }

            public StoredStateProtocol.DiskStateOrBuilder getDisksOrBuilder(int index) {
                return disksBuilder_ == null ? disks_.get(index) : (StoredStateProtocol.DiskStateOrBuilder)disksBuilder_.getMessageOrBuilder(index);
            }

            public List<? extends StoredStateProtocol.DiskStateOrBuilder> getDisksOrBuilderList() {
                return disksBuilder_ != null ? disksBuilder_.getMessageOrBuilderList() : Collections.unmodifiableList(disks_);
            }

            public StoredStateProtocol.DiskState.Builder addDisksBuilder() {
                return (StoredStateProtocol.DiskState.Builder)internalGetDisksFieldBuilder().addBuilder(StoredStateProtocol.DiskState.getDefaultInstance());
            }

            public StoredStateProtocol.DiskState.Builder addDisksBuilder(int index) {
                return (StoredStateProtocol.DiskState.Builder)internalGetDisksFieldBuilder().addBuilder(index, StoredStateProtocol.DiskState.getDefaultInstance());
            }

            public List<StoredStateProtocol.DiskState.Builder> getDisksBuilderList() {
                return internalGetDisksFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilder<StoredStateProtocol.DiskState, StoredStateProtocol.DiskState.Builder, StoredStateProtocol.DiskStateOrBuilder> internalGetDisksFieldBuilder() {
                if (disksBuilder_ == null) {
                    // The second argument tells the field builder whether it owns disks_ and may
                    // change it, or must copy it first. disks_ is then set to null, so from here
                    // on every disks accessor must go through disksBuilder_.
                    disksBuilder_ = new RepeatedFieldBuilder(disks_, (bitField0_ & 4) != 0, getParentForChildren(), isClean());
                    disks_ = null;
                }

                return disksBuilder_;
            }

            public boolean hasReverseConnectMode() {
                return (bitField0_ & 8) != 0;
            }

            public boolean getReverseConnectMode() {
                return reverseConnectMode_;
            }

            public StoredStateProtocol.ExecutionState.Builder setReverseConnectMode(boolean value) {
                reverseConnectMode_ = value;
                bitField0_ |= 8;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder clearReverseConnectMode() {
                bitField0_ &= -9;
                reverseConnectMode_ = false;
                onChanged();
                return this;
            }

            public boolean hasAllowRetainCompression() {
                return (bitField0_ & 16) != 0;
            }

            public boolean getAllowRetainCompression() {
                return allowRetainCompression_;
            }

            public StoredStateProtocol.ExecutionState.Builder setAllowRetainCompression(boolean value) {
                allowRetainCompression_ = value;
                bitField0_ |= 16;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder clearAllowRetainCompression() {
                bitField0_ &= -17;
                allowRetainCompression_ = false;
                onChanged();
                return this;
            }

            public boolean hasPersistentHash() {
                return (bitField0_ & 32) != 0;
            }

            public ByteString getPersistentHash() {
                return persistentHash_;
            }

            public StoredStateProtocol.ExecutionState.Builder setPersistentHash(ByteString value) {
                Objects.requireNonNull(value);
                persistentHash_ = value;
                bitField0_ |= 32;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder clearPersistentHash() {
                bitField0_ &= -33;
                persistentHash_ = StoredStateProtocol.ExecutionState.getDefaultInstance().getPersistentHash();
                onChanged();
                return this;
            }

            public boolean hasPreviousBlockSize() {
                return (bitField0_ & 64) != 0;
            }

            public int getPreviousBlockSize() {
                return previousBlockSize_;
            }

            public StoredStateProtocol.ExecutionState.Builder setPreviousBlockSize(int value) {
                previousBlockSize_ = value;
                bitField0_ |= 64;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder clearPreviousBlockSize() {
                bitField0_ &= -65;
                previousBlockSize_ = 0;
                onChanged();
                return this;
            }

            public boolean hasActive() {
                return (bitField0_ & 128) != 0;
            }

            public ActiveState getActive() {
                if (activeBuilder_ == null) {
                    return active_ == null ? ActiveState.getDefaultInstance() : active_;
                } else {
                    return (ActiveState)activeBuilder_.getMessage();
                }
            }

            public StoredStateProtocol.ExecutionState.Builder setActive(ActiveState value) {
                if (activeBuilder_ == null) {
                    Objects.requireNonNull(value);
                    active_ = value;
                } else {
                    activeBuilder_.setMessage(value);
                }

                bitField0_ |= 128;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder setActive(ActiveState.Builder builderForValue) {
                if (activeBuilder_ == null) {
                    active_ = builderForValue.build();
                } else {
                    activeBuilder_.setMessage(builderForValue.build());
                }

                bitField0_ |= 128;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder mergeActive(ActiveState value) {
                if (activeBuilder_ == null) {
                    // Same rule as mergeBackup: it merges into a present non-default value and
                    // otherwise replaces.
                    if ((bitField0_ & 128) != 0 && active_ != null && active_ != ActiveState.getDefaultInstance()) {
                        getActiveBuilder().mergeFrom(value);
                    } else {
                        active_ = value;
                    }
                } else {
                    activeBuilder_.mergeFrom(value);
                }

                if (active_ != null) {
                    bitField0_ |= 128;
                    onChanged();
                }

                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder clearActive() {
                bitField0_ &= -129;
                active_ = null;
                if (activeBuilder_ != null) {
                    activeBuilder_.dispose();
                    activeBuilder_ = null;
                }

                onChanged();
                return this;
            }

            public ActiveState.Builder getActiveBuilder() {
                bitField0_ |= 128;
                onChanged();
                return (ActiveState.Builder)internalGetActiveFieldBuilder().getBuilder();
            }

            public ActiveStateOrBuilder getActiveOrBuilder() {
                if (activeBuilder_ != null) {
                    return (ActiveStateOrBuilder)activeBuilder_.getMessageOrBuilder();
                } else {
                    return active_ == null ? ActiveState.getDefaultInstance() : active_;
                }
            }

            private SingleFieldBuilder<ActiveState, ActiveState.Builder, ActiveStateOrBuilder> internalGetActiveFieldBuilder() {
                if (activeBuilder_ == null) {
                    activeBuilder_ = new SingleFieldBuilder(getActive(), getParentForChildren(), isClean());
                    active_ = null;
                }

                return activeBuilder_;
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(ExecutionState.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(AbstractMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (alwaysUseFieldBuilders) {
                    internalGetBackupFieldBuilder();
                    internalGetDisksFieldBuilder();
                    internalGetActiveFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                backup_ = null;
                if (backupBuilder_ != null) {
                    backupBuilder_.dispose();
                    backupBuilder_ = null;
                }
                previousRecoveryPoint_ = "";
                if (disksBuilder_ == null) {
                    disks_ = Collections.emptyList();
                } else {
                    disks_ = null;
                    disksBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000004);
                reverseConnectMode_ = false;
                allowRetainCompression_ = false;
                persistentHash_ = ByteString.EMPTY;
                previousBlockSize_ = 0;
                active_ = null;
                if (activeBuilder_ != null) {
                    activeBuilder_.dispose();
                    activeBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_descriptor;
            }

            @Override
            public ExecutionState getDefaultInstanceForType() {
                return ExecutionState.getDefaultInstance();
            }

            @Override
            public ExecutionState build() {
                ExecutionState result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ExecutionState buildPartial() {
                ExecutionState result = new ExecutionState(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(ExecutionState result) {
                if (disksBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0)) {
                        disks_ = Collections.unmodifiableList(disks_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.disks_ = disks_;
                } else {
                    result.disks_ = disksBuilder_.build();
                }
            }

            // The builder keeps a bit for the repeated disks field, so its bits
            // after 0x00000002 are shifted by one compared to the message.
            private void buildPartial0(ExecutionState result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.backup_ = backupBuilder_ == null
                            ? backup_
                            : backupBuilder_.build();
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.previousRecoveryPoint_ = previousRecoveryPoint_;
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.reverseConnectMode_ = reverseConnectMode_;
                    to_bitField0_ |= 0x00000004;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.allowRetainCompression_ = allowRetainCompression_;
                    to_bitField0_ |= 0x00000008;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.persistentHash_ = persistentHash_;
                    to_bitField0_ |= 0x00000010;
                }
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.previousBlockSize_ = previousBlockSize_;
                    to_bitField0_ |= 0x00000020;
                }
                if (((from_bitField0_ & 0x00000080) != 0)) {
                    result.active_ = activeBuilder_ == null
                            ? active_
                            : activeBuilder_.build();
                    to_bitField0_ |= 0x00000040;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof ExecutionState) {
                    return mergeFrom((ExecutionState) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }}
    private static final ExecutionState DEFAULT_INSTANCE;

        static {
            RuntimeVersion.validateProtobufGencodeVersion(
                    RuntimeVersion.RuntimeDomain.PUBLIC,
                    /* major= */ 4,
                    /* minor= */ 36,
                    /* patch= */ 2,
                    /* suffix= */ "",
                    "ExecutionState");

            DEFAULT_INSTANCE = new ExecutionState();
        }

        private static final Parser<ExecutionState>
                PARSER = new AbstractParser<ExecutionState>() {
            @Override
            public ExecutionState parsePartialFrom(CodedInputStream input,
                                                   ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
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
                return builder.buildPartial();
            }
        };

        public static StoredStateProtocol.ExecutionState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<StoredStateProtocol.ExecutionState> parser() {
            return PARSER;
        }

        public Parser<StoredStateProtocol.ExecutionState> getParserForType() {
            return PARSER;
        }

        public StoredStateProtocol.ExecutionState getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
  private static final long serialVersionUID = 0L;
    private int bitField0_;
    public static final int BACKUP_FIELD_NUMBER = 1;
    private ActiveBackupState backup_;

        @Override
        public boolean hasBackup() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public ActiveBackupState getBackup() {
            return backup_ == null ? ActiveBackupState.getDefaultInstance() : backup_;
        }

        @Override
        public ActiveBackupStateOrBuilder getBackupOrBuilder() {
            return backup_ == null ? ActiveBackupState.getDefaultInstance() : backup_;
        }
    public static final int PREVIOUS_RECOVERY_POINT_FIELD_NUMBER = 3;

    // Use ExecutionState.newBuilder() to construct.
    private ExecutionState(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    /**
     * Default state: empty string, immutable empty disk list and empty hash bytes, with no
     * presence set.
     */
    private ExecutionState() {
      previousRecoveryPoint_ = "";
      disks_ = Collections.emptyList();
      persistentHash_ = ByteString.EMPTY;
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the reflection accessors to ExecutionState and its builder on first use.
      return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ExecutionState.class, ExecutionState.Builder.class);
    }

    /**
     * Read access shared by ActiveState and its builder.
     */
    public interface ActiveStateOrBuilder extends
        MessageOrBuilder {

      boolean hasStep();
      int getStep();

      boolean hasFirstRun();
      boolean getFirstRun();

      boolean hasMappingCompleted();
      boolean getMappingCompleted();

      boolean hasRemoteCallIndex();
      int getRemoteCallIndex();

      boolean hasRecoveryPoint();
      String getRecoveryPoint();
      ByteString
          getRecoveryPointBytes();

      boolean hasRollbackPoint();
      String getRollbackPoint();
      ByteString
          getRollbackPointBytes();

      List<DiskState>
          getCurrentDisksList();
      DiskState getCurrentDisks(int index);
      int getCurrentDisksCount();
      List<? extends DiskStateOrBuilder>
          getCurrentDisksOrBuilderList();
      DiskStateOrBuilder getCurrentDisksOrBuilder(
          int index);

      boolean hasCurrentBlockSize();
      int getCurrentBlockSize();

      boolean hasForceProprietaryTracking();
      boolean getForceProprietaryTracking();}

    /**
     * Nested message within ExecutionState. Every scalar and string field tracks presence, and the
     * disks are a repeated DiskState list.
     */
    public static final class ActiveState extends
        GeneratedMessage implements
        ActiveStateOrBuilder {
    private static final long serialVersionUID = 0L;
      /**
       * Presence bits: 0x01 step, 0x02 firstRun, 0x04 mappingCompleted, 0x08 remoteCallIndex, 0x10
       * recoveryPoint, 0x20 rollbackPoint, 0x40 currentBlockSize, 0x80 forceProprietaryTracking.
       * currentDisks has no bit. hasX, writeTo, the size sum, equals and hashCode all depend on
       * this mapping.
       */
      private int bitField0_;
      /**
       * Wire field numbers. Changing one breaks reading bytes already written with it.
       */
      public static final int STEP_FIELD_NUMBER = 1;

      // Use ActiveState.newBuilder() to construct.
      private ActiveState(GeneratedMessage.Builder<?> builder) {
        super(builder);
      }
      /**
       * Default state: empty strings and an immutable empty disk list, with no presence bits set.
       */
      private ActiveState() {
        recoveryPoint_ = "";
        rollbackPoint_ = "";
        currentDisks_ = Collections.emptyList();
      }

      public static final Descriptors.Descriptor
          getDescriptor() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
      }

      @SuppressWarnings({"rawtypes"})
      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
      }

      /**
       * Binds the reflection accessors to this class and its builder on first use.
       */
      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ActiveState.class, Builder.class);
      }

      private int step_ = 0;
      public static final int FIRST_RUN_FIELD_NUMBER = 2;
      @Override
      public boolean hasStep() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      @Override
      public int getStep() {
        return step_;
      }

      private boolean firstRun_ = false;
      public static final int MAPPING_COMPLETED_FIELD_NUMBER = 3;
      @Override
      public boolean hasFirstRun() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      @Override
      public boolean getFirstRun() {
        return firstRun_;
      }

      private boolean mappingCompleted_ = false;
      public static final int REMOTE_CALL_INDEX_FIELD_NUMBER = 4;
      @Override
      public boolean hasMappingCompleted() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      @Override
      public boolean getMappingCompleted() {
        return mappingCompleted_;
      }

      private int remoteCallIndex_ = 0;
      public static final int RECOVERY_POINT_FIELD_NUMBER = 5;
      @Override
      public boolean hasRemoteCallIndex() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      @Override
      public int getRemoteCallIndex() {
        return remoteCallIndex_;
      }

      @SuppressWarnings("serial")
      private volatile Object recoveryPoint_ = "";
      public static final int ROLLBACK_POINT_FIELD_NUMBER = 6;
      @Override
      public boolean hasRecoveryPoint() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * Holds either a String or the raw ByteString from parsing. The decoded String is cached
       * only when the bytes are valid UTF-8. Otherwise the original bytes are kept, so
       * re-serializing writes them back unchanged rather than a lossy decoding.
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
       * Caches the UTF-8 encoding in place of the String. Both forms are equal in content, so a
       * race between readers on this volatile field only repeats work.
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

      @SuppressWarnings("serial")
      private volatile Object rollbackPoint_ = "";
      public static final int CURRENT_DISKS_FIELD_NUMBER = 7;
      @SuppressWarnings("serial")
      private List<DiskState> currentDisks_;
      public static final int CURRENT_BLOCK_SIZE_FIELD_NUMBER = 8;
      @Override
      public boolean hasRollbackPoint() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * Same lazy String/ByteString caching as getRecoveryPoint.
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
       * Same caching rule as getRecoveryPointBytes.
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

      @Override
      public List<DiskState> getCurrentDisksList() {
        return currentDisks_;
      }
      @Override
      public List<? extends DiskStateOrBuilder>
          getCurrentDisksOrBuilderList() {
        return currentDisks_;
      }
      @Override
      public int getCurrentDisksCount() {
        return currentDisks_.size();
      }
      @Override
      public DiskState getCurrentDisks(int index) {
        return currentDisks_.get(index);
      }
      @Override
      public DiskStateOrBuilder getCurrentDisksOrBuilder(
          int index) {
        return currentDisks_.get(index);
      }

      private int currentBlockSize_ = 0;
      public static final int FORCE_PROPRIETARY_TRACKING_FIELD_NUMBER = 9;
      @Override
      public boolean hasCurrentBlockSize() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      @Override
      public int getCurrentBlockSize() {
        return currentBlockSize_;
      }

      private boolean forceProprietaryTracking_ = false;

            /**
             * Protobuf type {@code StoredStateProtocol.ExecutionState.ActiveState}
             */
            public static final class Builder extends
                    GeneratedMessage.Builder<Builder> implements
                    // @@protoc_insertion_point(builder_implements:StoredStateProtocol.ExecutionState.ActiveState)
                    ActiveStateOrBuilder {

                private int bitField0_;

                private int step_;

                private boolean firstRun_;

                private boolean mappingCompleted_;

                private int remoteCallIndex_;

                private List<DiskState> currentDisks_ =
                        Collections.emptyList();
                private RepeatedFieldBuilder<
                        DiskState, DiskState.Builder, DiskStateOrBuilder> currentDisksBuilder_;

                private int currentBlockSize_;

                private boolean forceProprietaryTracking_;

                public static final Descriptors.Descriptor getDescriptor() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
                }

                @Override
                protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable
                            .ensureFieldAccessorsInitialized(
                                    ActiveState.class, Builder.class);
                }

                private Builder() {
                }

                private Builder(
                        AbstractMessage.BuilderParent parent) {
                    super(parent);
                }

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
                    if (currentDisksBuilder_ == null) {
                        currentDisks_ = Collections.emptyList();
                    } else {
                        currentDisks_ = null;
                        currentDisksBuilder_.clear();
                    }
                    bitField0_ = (bitField0_ & ~0x00000040);
                    currentBlockSize_ = 0;
                    forceProprietaryTracking_ = false;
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

                @Override
                public ActiveState build() {
                    ActiveState result = buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                @Override
                public ActiveState buildPartial() {
                    ActiveState result = new ActiveState(this);
                    buildPartialRepeatedFields(result);
                    if (bitField0_ != 0) { buildPartial0(result); }
                    onBuilt();
                    return result;
                }

                private void buildPartialRepeatedFields(ActiveState result) {
                    if (currentDisksBuilder_ == null) {
                        if (((bitField0_ & 0x00000040) != 0)) {
                            currentDisks_ = Collections.unmodifiableList(currentDisks_);
                            bitField0_ = (bitField0_ & ~0x00000040);
                        }
                        result.currentDisks_ = currentDisks_;
                    } else {
                        result.currentDisks_ = currentDisksBuilder_.build();
                    }
                }

                private void buildPartial0(ActiveState result) {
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
                    if (((from_bitField0_ & 0x00000080) != 0)) {
                        result.currentBlockSize_ = currentBlockSize_;
                        to_bitField0_ |= 0x00000040;
                    }
                    if (((from_bitField0_ & 0x00000100) != 0)) {
                        result.forceProprietaryTracking_ = forceProprietaryTracking_;
                        to_bitField0_ |= 0x00000080;
                    }
                    result.bitField0_ |= to_bitField0_;
                }

                @Override
                public Builder mergeFrom(Message other) {
                    if (other instanceof ActiveState) {
                        return mergeFrom((ActiveState) other);
                    } else {
                        super.mergeFrom(other);
                        return this;
                    }
                }

                public Builder mergeFrom(ActiveState other) {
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
                        recoveryPoint_ = other.recoveryPoint_;
                        bitField0_ |= 0x00000010;
                        onChanged();
                    }
                    if (other.hasRollbackPoint()) {
                        rollbackPoint_ = other.rollbackPoint_;
                        bitField0_ |= 0x00000020;
                        onChanged();
                    }
                    if (currentDisksBuilder_ == null) {
                        if (!other.currentDisks_.isEmpty()) {
                            if (currentDisks_.isEmpty()) {
                                currentDisks_ = other.currentDisks_;
                                bitField0_ = (bitField0_ & ~0x00000040);
                            } else {
                                ensureCurrentDisksIsMutable();
                                currentDisks_.addAll(other.currentDisks_);
                            }
                            onChanged();
                        }
                    } else {
                        if (!other.currentDisks_.isEmpty()) {
                            if (currentDisksBuilder_.isEmpty()) {
                                currentDisksBuilder_.dispose();
                                currentDisksBuilder_ = null;
                                currentDisks_ = other.currentDisks_;
                                bitField0_ = (bitField0_ & ~0x00000040);
                                currentDisksBuilder_ = ActiveState.alwaysUseFieldBuilders ?
                                        internalGetCurrentDisksFieldBuilder() : null;
                            } else {
                                currentDisksBuilder_.addAllMessages(other.currentDisks_);
                            }
                        }
                    }
                    if (other.hasCurrentBlockSize()) {
                        setCurrentBlockSize(other.getCurrentBlockSize());
                    }
                    if (other.hasForceProprietaryTracking()) {
                        setForceProprietaryTracking(other.getForceProprietaryTracking());
                    }
                    this.mergeUnknownFields(other.getUnknownFields());
                    onChanged();
                    return this;
                }

                @Override
                public final boolean isInitialized() {
                    for (int i = 0; i < getCurrentDisksCount(); i++) {
                        if (!getCurrentDisks(i).isInitialized()) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public Builder mergeFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    Objects.requireNonNull(extensionRegistry);
                    boolean done = false;
                    try {
                        while (!done) {
                            int tag = input.readTag();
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
                                    remoteCallIndex_ = input.readUInt32();
                                    bitField0_ |= 0x00000008;
                                    break;
                                } // case 32
                                case 42: {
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
                                    DiskState m =
                                            input.readMessage(
                                                    DiskState.parser(),
                                                    extensionRegistry);
                                    if (currentDisksBuilder_ == null) {
                                        ensureCurrentDisksIsMutable();
                                        currentDisks_.add(m);
                                    } else {
                                        currentDisksBuilder_.addMessage(m);
                                    }
                                    break;
                                } // case 58
                                case 64: {
                                    currentBlockSize_ = input.readUInt32();
                                    bitField0_ |= 0x00000080;
                                    break;
                                } // case 64
                                case 72: {
                                    forceProprietaryTracking_ = input.readBool();
                                    bitField0_ |= 0x00000100;
                                    break;
                                } // case 72
                                default: {
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true; // was an endgroup tag
                                    }
                                    break;
                                } // default:
                            } // switch (tag)
                        } // while (!done)
                    } catch (InvalidProtocolBufferException e) {
                        throw e.unwrapIOException();
                    } finally {
                        onChanged();
                    }
                    return this;
                }

                /**
                 * <code>optional uint32 step = 1;</code>
                 *
                 * @return Whether the step field is set.
                 */
                @Override
                public boolean hasStep() {
                    return ((bitField0_ & 0x00000001) != 0);
                }

                /**
                 * <code>optional uint32 step = 1;</code>
                 *
                 * @return The step.
                 */
                @Override
                public int getStep() {
                    return step_;
                }

                /**
                 * <code>optional uint32 step = 1;</code>
                 *
                 * @param value The step to set.
                 * @return This builder for chaining.
                 */
                public Builder setStep(int value) {

                    step_ = value;
                    bitField0_ |= 0x00000001;
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional uint32 step = 1;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearStep() {
                    bitField0_ = (bitField0_ & ~0x00000001);
                    step_ = 0;
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional bool firstRun = 2;</code>
                 *
                 * @return Whether the firstRun field is set.
                 */
                @Override
                public boolean hasFirstRun() {
                    return ((bitField0_ & 0x00000002) != 0);
                }

                /**
                 * <code>optional bool firstRun = 2;</code>
                 *
                 * @return The firstRun.
                 */
                @Override
                public boolean getFirstRun() {
                    return firstRun_;
                }

                /**
                 * <code>optional bool firstRun = 2;</code>
                 *
                 * @param value The firstRun to set.
                 * @return This builder for chaining.
                 */
                public Builder setFirstRun(boolean value) {

                    firstRun_ = value;
                    bitField0_ |= 0x00000002;
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional bool firstRun = 2;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearFirstRun() {
                    bitField0_ = (bitField0_ & ~0x00000002);
                    firstRun_ = false;
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional bool mappingCompleted = 3;</code>
                 *
                 * @return Whether the mappingCompleted field is set.
                 */
                @Override
                public boolean hasMappingCompleted() {
                    return ((bitField0_ & 0x00000004) != 0);
                }

                /**
                 * <code>optional bool mappingCompleted = 3;</code>
                 *
                 * @return The mappingCompleted.
                 */
                @Override
                public boolean getMappingCompleted() {
                    return mappingCompleted_;
                }

                /**
                 * <code>optional bool mappingCompleted = 3;</code>
                 *
                 * @param value The mappingCompleted to set.
                 * @return This builder for chaining.
                 */
                public Builder setMappingCompleted(boolean value) {

                    mappingCompleted_ = value;
                    bitField0_ |= 0x00000004;
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional bool mappingCompleted = 3;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearMappingCompleted() {
                    bitField0_ = (bitField0_ & ~0x00000004);
                    mappingCompleted_ = false;
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional uint32 remoteCallIndex = 4;</code>
                 *
                 * @return Whether the remoteCallIndex field is set.
                 */
                @Override
                public boolean hasRemoteCallIndex() {
                    return ((bitField0_ & 0x00000008) != 0);
                }

                /**
                 * <code>optional uint32 remoteCallIndex = 4;</code>
                 *
                 * @return The remoteCallIndex.
                 */
                @Override
                public int getRemoteCallIndex() {
                    return remoteCallIndex_;
                }

                /**
                 * <code>optional uint32 remoteCallIndex = 4;</code>
                 *
                 * @param value The remoteCallIndex to set.
                 * @return This builder for chaining.
                 */
                public Builder setRemoteCallIndex(int value) {

                    remoteCallIndex_ = value;
                    bitField0_ |= 0x00000008;
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional uint32 remoteCallIndex = 4;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearRemoteCallIndex() {
                    bitField0_ = (bitField0_ & ~0x00000008);
                    remoteCallIndex_ = 0;
                    onChanged();
                    return this;
                }

                private Object recoveryPoint_ = "";

                /**
                 * <code>optional string recoveryPoint = 5;</code>
                 *
                 * @return Whether the recoveryPoint field is set.
                 */
                @Override
                public boolean hasRecoveryPoint() {
                    return ((bitField0_ & 0x00000010) != 0);
                }

                /**
                 * <code>optional string recoveryPoint = 5;</code>
                 *
                 * @return The recoveryPoint.
                 */
                @Override
                public String getRecoveryPoint() {
                    Object ref = recoveryPoint_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            recoveryPoint_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }

                /**
                 * <code>optional string recoveryPoint = 5;</code>
                 *
                 * @return The bytes for recoveryPoint.
                 */
                @Override
                public ByteString getRecoveryPointBytes() {
                    Object ref = recoveryPoint_;
                    if (ref instanceof String) {
                        String s = (String) ref;
                        ByteString b = ByteString.copyFromUtf8(s);
                        recoveryPoint_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }

                /**
                 * <code>optional string recoveryPoint = 5;</code>
                 *
                 * @param value The recoveryPoint to set.
                 * @return This builder for chaining.
                 */
                public Builder setRecoveryPoint(
                        String value) {
                    if (value == null) { throw new NullPointerException(); }
                    recoveryPoint_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional string recoveryPoint = 5;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearRecoveryPoint() {
                    recoveryPoint_ = getDefaultInstance().getRecoveryPoint();
                    bitField0_ = (bitField0_ & ~0x00000010);
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional string recoveryPoint = 5;</code>
                 *
                 * @param value The bytes for recoveryPoint to set.
                 * @return This builder for chaining.
                 */
                public Builder setRecoveryPointBytes(
                        ByteString value) {
                    if (value == null) { throw new NullPointerException(); }
                    recoveryPoint_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }

                private Object rollbackPoint_ = "";

                /**
                 * <code>optional string rollbackPoint = 6;</code>
                 *
                 * @return Whether the rollbackPoint field is set.
                 */
                @Override
                public boolean hasRollbackPoint() {
                    return ((bitField0_ & 0x00000020) != 0);
                }

                /**
                 * <code>optional string rollbackPoint = 6;</code>
                 *
                 * @return The rollbackPoint.
                 */
                @Override
                public String getRollbackPoint() {
                    Object ref = rollbackPoint_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            rollbackPoint_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }

                /**
                 * <code>optional string rollbackPoint = 6;</code>
                 *
                 * @return The bytes for rollbackPoint.
                 */
                @Override
                public ByteString getRollbackPointBytes() {
                    Object ref = rollbackPoint_;
                    if (ref instanceof String) {
                        String s = (String) ref;
                        ByteString b = ByteString.copyFromUtf8(s);
                        rollbackPoint_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }

                /**
                 * <code>optional string rollbackPoint = 6;</code>
                 *
                 * @param value The rollbackPoint to set.
                 * @return This builder for chaining.
                 */
                public Builder setRollbackPoint(
                        String value) {
                    if (value == null) { throw new NullPointerException(); }
                    rollbackPoint_ = value;
                    bitField0_ |= 0x00000020;
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional string rollbackPoint = 6;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearRollbackPoint() {
                    rollbackPoint_ = getDefaultInstance().getRollbackPoint();
                    bitField0_ = (bitField0_ & ~0x00000020);
                    onChanged();
                    return this;
                }

                /**
                 * <code>optional string rollbackPoint = 6;</code>
                 *
                 * @param value The bytes for rollbackPoint to set.
                 * @return This builder for chaining.
                 */
                public Builder setRollbackPointBytes(
                        ByteString value) {
                    if (value == null) { throw new NullPointerException(); }
                    rollbackPoint_ = value;
                    bitField0_ |= 0x00000020;
                    onChanged();
                    return this;
                }

                private void ensureCurrentDisksIsMutable() {
                    if (!((bitField0_ & 0x00000040) != 0)) {
                        currentDisks_ = new ArrayList<DiskState>(currentDisks_);
                        bitField0_ |= 0x00000040;
                    }
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                @Override
                public List<DiskState
                        > getCurrentDisksList() {
                    if (currentDisksBuilder_ == null) {
                        return Collections.unmodifiableList(currentDisks_);
                    } else {
                        return currentDisksBuilder_.getMessageList();
                    }
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                @Override
                public int getCurrentDisksCount() {
                    if (currentDisksBuilder_ == null) {
                        return currentDisks_.size();
                    } else {
                        return currentDisksBuilder_.getCount();
                    }
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                @Override
                public DiskState getCurrentDisks(int index) {
                    if (currentDisksBuilder_ == null) {
                        return currentDisks_.get(index);
                    } else {
                        return currentDisksBuilder_.getMessage(index);
                    }
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public Builder setCurrentDisks(
                        int index, DiskState value) {
                    if (currentDisksBuilder_ == null) {
                        Objects.requireNonNull(value);
                        ensureCurrentDisksIsMutable();
                        currentDisks_.set(index, value);
                        onChanged();
                    } else {
                        currentDisksBuilder_.setMessage(index, value);
                    }
                    return this;
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public Builder setCurrentDisks(
                        int index, DiskState.Builder builderForValue) {
                    if (currentDisksBuilder_ == null) {
                        ensureCurrentDisksIsMutable();
                        currentDisks_.set(index, builderForValue.build());
                        onChanged();
                    } else {
                        currentDisksBuilder_.setMessage(index, builderForValue.build());
                    }
                    return this;
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public Builder addCurrentDisks(DiskState value) {
                    if (currentDisksBuilder_ == null) {
                        Objects.requireNonNull(value);
                        ensureCurrentDisksIsMutable();
                        currentDisks_.add(value);
                        onChanged();
                    } else {
                        currentDisksBuilder_.addMessage(value);
                    }
                    return this;
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public Builder addCurrentDisks(
                        int index, DiskState value) {
                    if (currentDisksBuilder_ == null) {
                        Objects.requireNonNull(value);
                        ensureCurrentDisksIsMutable();
                        currentDisks_.add(index, value);
                        onChanged();
                    } else {
                        currentDisksBuilder_.addMessage(index, value);
                    }
                    return this;
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public Builder addCurrentDisks(
                        DiskState.Builder builderForValue) {
                    if (currentDisksBuilder_ == null) {
                        ensureCurrentDisksIsMutable();
                        currentDisks_.add(builderForValue.build());
                        onChanged();
                    } else {
                        currentDisksBuilder_.addMessage(builderForValue.build());
                    }
                    return this;
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public Builder addCurrentDisks(
                        int index, DiskState.Builder builderForValue) {
                    if (currentDisksBuilder_ == null) {
                        ensureCurrentDisksIsMutable();
                        currentDisks_.add(index, builderForValue.build());
                        onChanged();
                    } else {
                        currentDisksBuilder_.addMessage(index, builderForValue.build());
                    }
                    return this;
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public Builder addAllCurrentDisks(
                        Iterable<? extends DiskState> values) {
                    if (currentDisksBuilder_ == null) {
                        ensureCurrentDisksIsMutable();
                        AbstractMessageLite.Builder.addAll(
                                values, currentDisks_);
                        onChanged();
                    } else {
                        currentDisksBuilder_.addAllMessages(values);
                    }
                    return this;
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public Builder clearCurrentDisks() {
                    if (currentDisksBuilder_ == null) {
                        currentDisks_ = Collections.emptyList();
                        bitField0_ = (bitField0_ & ~0x00000040);
                        onChanged();
                    } else {
                        currentDisksBuilder_.clear();
                    }
                    return this;
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public Builder removeCurrentDisks(int index) {
                    if (currentDisksBuilder_ == null) {
                        ensureCurrentDisksIsMutable();
                        currentDisks_.remove(index);
                        onChanged();
                    } else {
                        currentDisksBuilder_.remove(index);
                    }
                    return this;
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public DiskState.Builder getCurrentDisksBuilder(
                        int index) {
                    return internalGetCurrentDisksFieldBuilder().getBuilder(index);
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                @Override
                public DiskStateOrBuilder getCurrentDisksOrBuilder(
                        int index) {
                    if (currentDisksBuilder_ == null) {
                        return currentDisks_.get(index);
                    } else {
                        return currentDisksBuilder_.getMessageOrBuilder(index);
                    }
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                @Override
                public List<? extends DiskStateOrBuilder>
                getCurrentDisksOrBuilderList() {
                    if (currentDisksBuilder_ != null) {
                        return currentDisksBuilder_.getMessageOrBuilderList();
                    } else {
                        return Collections.unmodifiableList(currentDisks_);
                    }
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public DiskState.Builder addCurrentDisksBuilder() {
                    return internalGetCurrentDisksFieldBuilder().addBuilder(
                            DiskState.getDefaultInstance());
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public DiskState.Builder addCurrentDisksBuilder(
                        int index) {
                    return internalGetCurrentDisksFieldBuilder().addBuilder(
                            index, DiskState.getDefaultInstance());
                }

                /**
                 * Currently processed disks
                 * <pre>
                 * Currently processed disks
                 * </pre>
                 *
                 * <code>repeated .DiskState currentDisks = 7;</code>
                 */
                public List<DiskState.Builder>
                getCurrentDisksBuilderList() {
                    return internalGetCurrentDisksFieldBuilder().getBuilderList();
                }

                private RepeatedFieldBuilder<
                        DiskState, DiskState.Builder, DiskStateOrBuilder>
                internalGetCurrentDisksFieldBuilder() {
                    if (currentDisksBuilder_ == null) {
                        currentDisksBuilder_ = new RepeatedFieldBuilder<
                                DiskState, DiskState.Builder, DiskStateOrBuilder>(
                                currentDisks_,
                                ((bitField0_ & 0x00000040) != 0),
                                getParentForChildren(),
                                isClean());
                        currentDisks_ = null;
                    }
                    return currentDisksBuilder_;
                }

                /**
                 * <pre>
                 * Current changed block tracking service block size
                 * </pre>
                 *
                 * <code>optional uint32 currentBlockSize = 8;</code>
                 *
                 * @return Whether the currentBlockSize field is set.
                 */
                @Override
                public boolean hasCurrentBlockSize() {
                    return ((bitField0_ & 0x00000080) != 0);
                }

                /**
                 * <pre>
                 * Current changed block tracking service block size
                 * </pre>
                 *
                 * <code>optional uint32 currentBlockSize = 8;</code>
                 *
                 * @return The currentBlockSize.
                 */
                @Override
                public int getCurrentBlockSize() {
                    return currentBlockSize_;
                }

                /**
                 * <pre>
                 * Current changed block tracking service block size
                 * </pre>
                 *
                 * <code>optional uint32 currentBlockSize = 8;</code>
                 *
                 * @param value The currentBlockSize to set.
                 * @return This builder for chaining.
                 */
                public Builder setCurrentBlockSize(int value) {

                    currentBlockSize_ = value;
                    bitField0_ |= 0x00000080;
                    onChanged();
                    return this;
                }

                /**
                 * <pre>
                 * Current changed block tracking service block size
                 * </pre>
                 *
                 * <code>optional uint32 currentBlockSize = 8;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearCurrentBlockSize() {
                    bitField0_ = (bitField0_ & ~0x00000080);
                    currentBlockSize_ = 0;
                    onChanged();
                    return this;
                }

                /**
                 * <pre>
                 * Whether to use proprietary change tracking method
                 * </pre>
                 *
                 * <code>optional bool forceProprietaryTracking = 9;</code>
                 *
                 * @return Whether the forceProprietaryTracking field is set.
                 */
                @Override
                public boolean hasForceProprietaryTracking() {
                    return ((bitField0_ & 0x00000100) != 0);
                }

                /**
                 * <pre>
                 * Whether to use proprietary change tracking method
                 * </pre>
                 *
                 * <code>optional bool forceProprietaryTracking = 9;</code>
                 *
                 * @return The forceProprietaryTracking.
                 */
                @Override
                public boolean getForceProprietaryTracking() {
                    return forceProprietaryTracking_;
                }

                /**
                 * <pre>
                 * Whether to use proprietary change tracking method
                 * </pre>
                 *
                 * <code>optional bool forceProprietaryTracking = 9;</code>
                 *
                 * @param value The forceProprietaryTracking to set.
                 * @return This builder for chaining.
                 */
                public Builder setForceProprietaryTracking(boolean value) {

                    forceProprietaryTracking_ = value;
                    bitField0_ |= 0x00000100;
                    onChanged();
                    return this;
                }

                /**
                 * <pre>
                 * Whether to use proprietary change tracking method
                 * </pre>
                 *
                 * <code>optional bool forceProprietaryTracking = 9;</code>
                 *
                 * @return This builder for chaining.
                 */
                public Builder clearForceProprietaryTracking() {
                    bitField0_ = (bitField0_ & ~0x00000100);
                    forceProprietaryTracking_ = false;
                    onChanged();
                    return this;
                }}
      @Override
      public boolean hasForceProprietaryTracking() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      @Override
      public boolean getForceProprietaryTracking() {
        return forceProprietaryTracking_;
      }

      private byte memoizedIsInitialized = -1;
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

      static {
        // Fails class initialization when the protobuf runtime on the classpath cannot run this
        // class. The check comes before DEFAULT_INSTANCE and PARSER are created.
        RuntimeVersion.validateProtobufGencodeVersion(
            RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "",
            "ActiveState");
        DEFAULT_INSTANCE = new ActiveState();
        // Parses into a builder and attaches the partial message to any parse failure.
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
              // Rethrows the same exception with the partial message attached.
              throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
              // Converted so every parse failure reaches callers as
              // InvalidProtocolBufferException.
              throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
              throw new InvalidProtocolBufferException(e)
                  .setUnfinishedMessage(builder.buildPartial());
            }
            return builder.buildPartial();
          }
        };
      }

      /**
       * Cached as -1 unknown, 0 false, 1 true. The cache is valid because a built message does not
       * change. Only an uninitialized nested disk can make this false.
       */
      @Override
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        for (int i = 0; i < getCurrentDisksCount(); i++) {
          if (!getCurrentDisks(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Fields are written in field-number order. The repeated disks (7) go between 6 and 8 and
       * have no presence bit, so an empty list writes nothing. Unknown fields go last, so bytes
       * this class does not model survive a parse and re-serialize.
       */
      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
          // A negative int is written as its unsigned 32-bit value and reads back as the same int.
          // For example, -1 takes 5 bytes.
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
        for (int i = 0; i < currentDisks_.size(); i++) {
          output.writeMessage(7, currentDisks_.get(i));
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          output.writeUInt32(8, currentBlockSize_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          output.writeBool(9, forceProprietaryTracking_);
        }
        getUnknownFields().writeTo(output);
      }

      /**
       * Only fields whose presence bit is set are counted, so an unset field and a field set to
       * its default differ in size. This total must match exactly what writeTo emits for the same
       * state.
       */
      private int computeSerializedSize_0() {
        int size = 0;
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
        for (int i = 0; i < currentDisks_.size(); i++) {
          size += CodedOutputStream
            .computeMessageSizeNoTag(currentDisks_.get(i));
        }
        // Each element of field 7 carries a one-byte tag, because tag (7 << 3) | 2 fits in a
        // single varint byte. For example, three disks add 3 tag bytes on top of their
        // length-prefixed bodies.
        size += 1 * currentDisks_.size();
        if (((bitField0_ & 0x00000040) != 0)) {
          size += CodedOutputStream
            .computeUInt32Size(8, currentBlockSize_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          size += CodedOutputStream
            .computeBoolSize(9, forceProprietaryTracking_);
        }
        return size;
      }

      /**
       * -1 in memoizedSize means not yet computed. The cache is valid because the message does not
       * change after it is built.
       */
      @Override
      public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        size += computeSerializedSize_0();
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
      }

      /**
       * Presence is compared before value, so an explicitly set default is not equal to an unset
       * field. Disk order matters, and unknown fields take part.
       */
      @Override
      public boolean equals(final Object obj) {
        if (obj == this) {
         return true;
        }
        if (!(obj instanceof ActiveState)) {
          // Non-ActiveState objects fall back to the superclass comparison.
          return super.equals(obj);
        }
        ActiveState other = (ActiveState) obj;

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
        if (!getCurrentDisksList()
            .equals(other.getCurrentDisksList())) return false;
        if (hasCurrentBlockSize() != other.hasCurrentBlockSize()) return false;
        if (hasCurrentBlockSize()) {
          if (getCurrentBlockSize()
              != other.getCurrentBlockSize()) return false;
        }
        if (hasForceProprietaryTracking() != other.hasForceProprietaryTracking()) return false;
        if (hasForceProprietaryTracking()) {
          if (getForceProprietaryTracking()
              != other.getForceProprietaryTracking()) return false;
        }
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
      }

      /**
       * Memoized with 0 as "not computed", so a hash that happens to be 0 is recomputed on every
       * call. Each field number is mixed in with its value, so the same value in a different field
       * hashes differently.
       */
      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 41;
        // The type's descriptor is mixed in, so messages of different types with matching fields
        // hash differently.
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
        // A repeated field counts only when non-empty, matching equals, where two empty lists are
        // equal.
        if (getCurrentDisksCount() > 0) {
          hash = (37 * hash) + CURRENT_DISKS_FIELD_NUMBER;
          hash = (53 * hash) + getCurrentDisksList().hashCode();
        }
        if (hasCurrentBlockSize()) {
          hash = (37 * hash) + CURRENT_BLOCK_SIZE_FIELD_NUMBER;
          hash = (53 * hash) + getCurrentBlockSize();
        }
        if (hasForceProprietaryTracking()) {
          hash = (37 * hash) + FORCE_PROPRIETARY_TRACKING_FIELD_NUMBER;
          hash = (53 * hash) + Internal.hashBoolean(
              getForceProprietaryTracking());
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      public static ActiveState parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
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
       * Reads a varint length prefix, then exactly that many bytes, so several messages can share
       * one stream. Returns null when the stream is already at its end.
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
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
      }
      /**
       * Starts from defaults and copies every set field of prototype.
       */
      public static Builder newBuilder(ActiveState prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
      /**
       * The default instance gets a fresh empty builder, skipping a merge of all-default fields.
       */
      @Override
      public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
      }

      @Override
      protected Builder newBuilderForType(
          AbstractMessage.BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }}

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
          getInstanceTypeBytes();}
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

            /**
             * Mutable builder for ActiveBackupState. Setters record presence, and onChanged
             * notifies a parent builder when there is one.
             */
            public static final class Builder extends GeneratedMessage.Builder<Builder>
                    implements ActiveBackupStateOrBuilder {
                /**
                 * Presence bits, one per field: 0x1 backupId, 0x2 pointId, 0x4 config, 0x8
                 * backupType, 0x10 sourceCartridgeUuid, 0x20 targetCartridgeUuid, 0x40 statistics,
                 * 0x80 metadata, 0x100 name, 0x200 instanceType. A field counts as set only when
                 * its bit is on, even if its value equals the default.
                 */
                private int bitField0_;

                /**
                 * Each text field holds either a String or a ByteString, whichever form was last
                 * set, read or cached. Getters convert between the two on demand.
                 */
                private Object backupId_ = "";
                private Object pointId_ = "";
                private Object config_ = "";
                private int backupType_;
                private Object sourceCartridgeUuid_ = "";
                private Object targetCartridgeUuid_ = "";
                private Object statistics_ = "";
                /**
                 * metadata is kept as raw bytes. It is never decoded as UTF-8, unlike the text
                 * fields.
                 */
                private ByteString metadata_ = ByteString.EMPTY;
                private Object name_ = "";
                private Object instanceType_ = "";

                public static final Descriptors.Descriptor getDescriptor() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
                }

                /**
                 * Binds the reflection accessors to the message and builder classes on first use.
                 * Later calls reuse the same table.
                 */
                protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable
                            .ensureFieldAccessorsInitialized(ActiveBackupState.class, Builder.class);
                }

                /**
                 * A builder with no parent. It starts with every field at its default and no
                 * presence bits set.
                 */
                private Builder() {}

                /**
                 * A builder created with a parent reports its changes to that parent through
                 * onChanged.
                 */
                private Builder(AbstractMessage.BuilderParent parent) {
                    super(parent);
                }

                @Override
                public Builder clear() {
                    // Resets every field to its default and clears all presence bits. Leaving any
                    // bit set would make the next build report that field as present.
                    super.clear();
                    bitField0_ = 0;
                    backupId_ = "";
                    pointId_ = "";
                    config_ = "";
                    backupType_ = 0;
                    sourceCartridgeUuid_ = "";
                    targetCartridgeUuid_ = "";
                    statistics_ = "";
                    metadata_ = ByteString.EMPTY;
                    name_ = "";
                    instanceType_ = "";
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
                    // Only build rejects a message that reports itself uninitialized. buildPartial
                    // never does this check.
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                @Override
                public ActiveBackupState buildPartial() {
                    // The constructor receives this builder, and presence bits are then copied
                    // only for the fields that are set.
                    ActiveBackupState result = new ActiveBackupState(this);
                    // With no presence bit set, nothing is copied, and the result keeps its
                    // defaults from the field initializers.
                    if (bitField0_ != 0) {
                        buildPartial0(result);
                    }
                    // Marks the builder as having produced a message, so later changes notify the
                    // parent again.
                    onBuilt();
                    return result;
                }

                /**
                 * Copies only the fields whose presence bit is set, then ORs those same bits into
                 * the result. Unset fields keep the message's default values.
                 */
                private void buildPartial0(ActiveBackupState result) {
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 0x00000001) != 0) {
                        // The stored object is shared as is, whether it is a String or a
                        // ByteString. No decoding or copying happens here.
                        result.backupId_ = backupId_;
                        to_bitField0_ |= 0x00000001;
                    }
                    if ((from_bitField0_ & 0x00000002) != 0) {
                        result.pointId_ = pointId_;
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
                        result.sourceCartridgeUuid_ = sourceCartridgeUuid_;
                        to_bitField0_ |= 0x00000010;
                    }
                    if ((from_bitField0_ & 0x00000020) != 0) {
                        result.targetCartridgeUuid_ = targetCartridgeUuid_;
                        to_bitField0_ |= 0x00000020;
                    }
                    if ((from_bitField0_ & 0x00000040) != 0) {
                        result.statistics_ = statistics_;
                        to_bitField0_ |= 0x00000040;
                    }
                    if ((from_bitField0_ & 0x00000080) != 0) {
                        result.metadata_ = metadata_;
                        to_bitField0_ |= 0x00000080;
                    }
                    if ((from_bitField0_ & 0x00000100) != 0) {
                        result.name_ = name_;
                        to_bitField0_ |= 0x00000100;
                    }
                    if ((from_bitField0_ & 0x00000200) != 0) {
                        result.instanceType_ = instanceType_;
                        to_bitField0_ |= 0x00000200;
                    }
                    result.bitField0_ |= to_bitField0_;
                }

                @Override
                public Builder mergeFrom(Message other) {
                    // A message of the same type takes the field-by-field path below. Any other
                    // Message goes through the reflective merge in the superclass.
                    if (other instanceof ActiveBackupState) {
                        return mergeFrom((ActiveBackupState) other);
                    }
                    super.mergeFrom(other);
                    return this;
                }

                public Builder mergeFrom(ActiveBackupState other) {
                    // Merging the shared default instance changes nothing, so the builder is
                    // returned without notifying listeners.
                    if (other == ActiveBackupState.getDefaultInstance()) {
                        return this;
                    }
                    // Only fields present in other overwrite this builder. Fields absent there
                    // keep their current values, and no presence bit is ever cleared by a merge.
                    if (other.hasBackupId()) {
                        backupId_ = other.backupId_;
                        bitField0_ |= 0x00000001;
                        onChanged();
                    }
                    if (other.hasPointId()) {
                        pointId_ = other.pointId_;
                        bitField0_ |= 0x00000002;
                        onChanged();
                    }
                    if (other.hasConfig()) {
                        config_ = other.config_;
                        bitField0_ |= 0x00000004;
                        onChanged();
                    }
                    // backupType and metadata go through their setters, which set the presence bit
                    // and call onChanged. The text fields copy the raw stored object directly.
                    if (other.hasBackupType()) {
                        setBackupType(other.getBackupType());
                    }
                    if (other.hasSourceCartridgeUuid()) {
                        sourceCartridgeUuid_ = other.sourceCartridgeUuid_;
                        bitField0_ |= 0x00000010;
                        onChanged();
                    }
                    if (other.hasTargetCartridgeUuid()) {
                        targetCartridgeUuid_ = other.targetCartridgeUuid_;
                        bitField0_ |= 0x00000020;
                        onChanged();
                    }
                    if (other.hasStatistics()) {
                        statistics_ = other.statistics_;
                        bitField0_ |= 0x00000040;
                        onChanged();
                    }
                    if (other.hasMetadata()) {
                        setMetadata(other.getMetadata());
                    }
                    if (other.hasName()) {
                        name_ = other.name_;
                        bitField0_ |= 0x00000100;
                        onChanged();
                    }
                    if (other.hasInstanceType()) {
                        instanceType_ = other.instanceType_;
                        bitField0_ |= 0x00000200;
                        onChanged();
                    }
                    // Unknown fields from other are merged as well, so unrecognised data survives
                    // a merge.
                    mergeUnknownFields(other.getUnknownFields());
                    onChanged();
                    return this;
                }

                /**
                 * Always returns true, so no field is required for the builder to count as
                 * initialized.
                 */
                public final boolean isInitialized() {
                    return true;
                }

                @Override
                public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    // The registry must be non-null; a null one throws NullPointerException before
                    // any input is read.
                    Objects.requireNonNull(extensionRegistry);
                    boolean done = false;
                    try {
                        while (!done) {
                            // The tag is the field number shifted left by three, OR'd with the
                            // wire type. For example, 82 = (10 << 3) | 2 is field 10,
                            // length-delimited, and 32 = (4 << 3) | 0 is field 4 as a varint.
                            // Field numbers 8 and 9 have no case here, so their tags go to the
                            // default branch.
                            int tag = input.readTag();
                            switch (tag) {
                                // readTag returns 0 at the end of the input. This is the normal
                                // way the loop ends.
                                case 0:
                                    done = true;
                                    continue;
                                case 10:
                                    // Text fields are stored as the raw ByteString from the wire.
                                    // Decoding to String is put off until a getter asks for it.
                                    backupId_ = input.readBytes();
                                    bitField0_ |= 0x00000001;
                                    continue;
                                case 18:
                                    pointId_ = input.readBytes();
                                    bitField0_ |= 0x00000002;
                                    continue;
                                case 26:
                                    config_ = input.readBytes();
                                    bitField0_ |= 0x00000004;
                                    continue;
                                case 32:
                                    // The value is read as unsigned 32-bit but stored in a Java
                                    // int. Values above 2147483647 therefore read back as
                                    // negative; for example, 4294967295 becomes -1.
                                    backupType_ = input.readUInt32();
                                    bitField0_ |= 0x00000008;
                                    continue;
                                case 42:
                                    sourceCartridgeUuid_ = input.readBytes();
                                    bitField0_ |= 0x00000010;
                                    continue;
                                case 50:
                                    targetCartridgeUuid_ = input.readBytes();
                                    bitField0_ |= 0x00000020;
                                    continue;
                                case 58:
                                    statistics_ = input.readBytes();
                                    bitField0_ |= 0x00000040;
                                    continue;
                                case 82:
                                    metadata_ = input.readBytes();
                                    bitField0_ |= 0x00000080;
                                    continue;
                                case 90:
                                    name_ = input.readBytes();
                                    bitField0_ |= 0x00000100;
                                    continue;
                                case 98:
                                    instanceType_ = input.readBytes();
                                    bitField0_ |= 0x00000200;
                                    continue;
                                // Tags not listed above, including fields 8 and 9, are passed to
                                // parseUnknownField. A false return stops parsing without an
                                // error, and fields read so far stay set.
                                default:
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true;
                                    }
                                    continue;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.unwrapIOException();
                    } finally {
                        onChanged();
                    }
                    return this;
                }

                @Override
                public boolean hasBackupId() {
                    return (bitField0_ & 0x00000001) != 0;
                }

                @Override
                public String getBackupId() {
                    Object ref = backupId_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        // The decoded String replaces the stored bytes only when they are valid
                        // UTF-8. Invalid bytes are kept as they are, so getBackupIdBytes still
                        // returns the original bytes, and every call decodes them again.
                        if (bs.isValidUtf8()) {
                            backupId_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                @Override
                public ByteString getBackupIdBytes() {
                    Object ref = backupId_;
                    // The UTF-8 encoding replaces the cached String. A later getBackupId then
                    // decodes it again instead of reusing the String.
                    if (ref instanceof String) {
                        ByteString b = ByteString.copyFromUtf8((String) ref);
                        backupId_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                public Builder setBackupId(String value) {
                    // A null value throws NullPointerException, and the field is left unchanged.
                    Objects.requireNonNull(value);
                    backupId_ = value;
                    bitField0_ |= 0x00000001;
                    onChanged();
                    return this;
                }

                public Builder clearBackupId() {
                    // Clearing restores the default value and drops the presence bit. Afterwards
                    // hasBackupId is false, whereas setBackupId("") leaves it true.
                    backupId_ = ActiveBackupState.getDefaultInstance().getBackupId();
                    bitField0_ &= ~0x00000001;
                    onChanged();
                    return this;
                }

                /**
                 * The bytes are stored without a UTF-8 check. If they are invalid, getBackupId
                 * returns a decoded String but keeps these bytes.
                 */
                public Builder setBackupIdBytes(ByteString value) {
                    Objects.requireNonNull(value);
                    backupId_ = value;
                    bitField0_ |= 0x00000001;
                    onChanged();
                    return this;
                }

                @Override
                public boolean hasPointId() {
                    return (bitField0_ & 0x00000002) != 0;
                }

                @Override
                public String getPointId() {
                    Object ref = pointId_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            pointId_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                @Override
                public ByteString getPointIdBytes() {
                    Object ref = pointId_;
                    if (ref instanceof String) {
                        ByteString b = ByteString.copyFromUtf8((String) ref);
                        pointId_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                public Builder setPointId(String value) {
                    Objects.requireNonNull(value);
                    pointId_ = value;
                    bitField0_ |= 0x00000002;
                    onChanged();
                    return this;
                }

                public Builder clearPointId() {
                    pointId_ = ActiveBackupState.getDefaultInstance().getPointId();
                    bitField0_ &= ~0x00000002;
                    onChanged();
                    return this;
                }

                public Builder setPointIdBytes(ByteString value) {
                    Objects.requireNonNull(value);
                    pointId_ = value;
                    bitField0_ |= 0x00000002;
                    onChanged();
                    return this;
                }

                @Override
                public boolean hasConfig() {
                    return (bitField0_ & 0x00000004) != 0;
                }

                @Override
                public String getConfig() {
                    Object ref = config_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            config_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                @Override
                public ByteString getConfigBytes() {
                    Object ref = config_;
                    if (ref instanceof String) {
                        ByteString b = ByteString.copyFromUtf8((String) ref);
                        config_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                public Builder setConfig(String value) {
                    Objects.requireNonNull(value);
                    config_ = value;
                    bitField0_ |= 0x00000004;
                    onChanged();
                    return this;
                }

                public Builder clearConfig() {
                    config_ = ActiveBackupState.getDefaultInstance().getConfig();
                    bitField0_ &= ~0x00000004;
                    onChanged();
                    return this;
                }

                public Builder setConfigBytes(ByteString value) {
                    Objects.requireNonNull(value);
                    config_ = value;
                    bitField0_ |= 0x00000004;
                    onChanged();
                    return this;
                }

                @Override
                public boolean hasBackupType() {
                    return (bitField0_ & 0x00000008) != 0;
                }

                @Override
                public int getBackupType() {
                    return backupType_;
                }

                public Builder setBackupType(int value) {
                    backupType_ = value;
                    bitField0_ |= 0x00000008;
                    onChanged();
                    return this;
                }

                public Builder clearBackupType() {
                    // The presence bit is cleared first, then the value is reset to 0. The
                    // resulting state matches a fresh builder.
                    bitField0_ &= ~0x00000008;
                    backupType_ = 0;
                    onChanged();
                    return this;
                }

                @Override
                public boolean hasSourceCartridgeUuid() {
                    return (bitField0_ & 0x00000010) != 0;
                }

                @Override
                public String getSourceCartridgeUuid() {
                    Object ref = sourceCartridgeUuid_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            sourceCartridgeUuid_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                @Override
                public ByteString getSourceCartridgeUuidBytes() {
                    Object ref = sourceCartridgeUuid_;
                    if (ref instanceof String) {
                        ByteString b = ByteString.copyFromUtf8((String) ref);
                        sourceCartridgeUuid_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                public Builder setSourceCartridgeUuid(String value) {
                    Objects.requireNonNull(value);
                    sourceCartridgeUuid_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }

                public Builder clearSourceCartridgeUuid() {
                    sourceCartridgeUuid_ = ActiveBackupState.getDefaultInstance().getSourceCartridgeUuid();
                    bitField0_ &= ~0x00000010;
                    onChanged();
                    return this;
                }

                public Builder setSourceCartridgeUuidBytes(ByteString value) {
                    Objects.requireNonNull(value);
                    sourceCartridgeUuid_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }

                @Override
                public boolean hasTargetCartridgeUuid() {
                    return (bitField0_ & 0x00000020) != 0;
                }

                @Override
                public String getTargetCartridgeUuid() {
                    Object ref = targetCartridgeUuid_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            targetCartridgeUuid_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                @Override
                public ByteString getTargetCartridgeUuidBytes() {
                    Object ref = targetCartridgeUuid_;
                    if (ref instanceof String) {
                        ByteString b = ByteString.copyFromUtf8((String) ref);
                        targetCartridgeUuid_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                public Builder setTargetCartridgeUuid(String value) {
                    Objects.requireNonNull(value);
                    targetCartridgeUuid_ = value;
                    bitField0_ |= 0x00000020;
                    onChanged();
                    return this;
                }

                public Builder clearTargetCartridgeUuid() {
                    targetCartridgeUuid_ = ActiveBackupState.getDefaultInstance().getTargetCartridgeUuid();
                    bitField0_ &= ~0x00000020;
                    onChanged();
                    return this;
                }

                public Builder setTargetCartridgeUuidBytes(ByteString value) {
                    Objects.requireNonNull(value);
                    targetCartridgeUuid_ = value;
                    bitField0_ |= 0x00000020;
                    onChanged();
                    return this;
                }

                @Override
                public boolean hasStatistics() {
                    return (bitField0_ & 0x00000040) != 0;
                }

                @Override
                public String getStatistics() {
                    Object ref = statistics_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            statistics_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                @Override
                public ByteString getStatisticsBytes() {
                    Object ref = statistics_;
                    if (ref instanceof String) {
                        ByteString b = ByteString.copyFromUtf8((String) ref);
                        statistics_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                public Builder setStatistics(String value) {
                    Objects.requireNonNull(value);
                    statistics_ = value;
                    bitField0_ |= 0x00000040;
                    onChanged();
                    return this;
                }

                public Builder clearStatistics() {
                    statistics_ = ActiveBackupState.getDefaultInstance().getStatistics();
                    bitField0_ &= ~0x00000040;
                    onChanged();
                    return this;
                }

                public Builder setStatisticsBytes(ByteString value) {
                    Objects.requireNonNull(value);
                    statistics_ = value;
                    bitField0_ |= 0x00000040;
                    onChanged();
                    return this;
                }

                @Override
                public boolean hasMetadata() {
                    return (bitField0_ & 0x00000080) != 0;
                }

                @Override
                public ByteString getMetadata() {
                    return metadata_;
                }

                /**
                 * A null value throws NullPointerException. Empty bytes are accepted and still
                 * mark the field present.
                 */
                public Builder setMetadata(ByteString value) {
                    Objects.requireNonNull(value);
                    metadata_ = value;
                    bitField0_ |= 0x00000080;
                    onChanged();
                    return this;
                }

                /**
                 * The presence bit is cleared before the value is reset, so hasMetadata is false
                 * immediately.
                 */
                public Builder clearMetadata() {
                    bitField0_ &= ~0x00000080;
                    metadata_ = ActiveBackupState.getDefaultInstance().getMetadata();
                    onChanged();
                    return this;
                }

                @Override
                public boolean hasName() {
                    return (bitField0_ & 0x00000100) != 0;
                }

                @Override
                public String getName() {
                    Object ref = name_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            name_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                @Override
                public ByteString getNameBytes() {
                    Object ref = name_;
                    if (ref instanceof String) {
                        ByteString b = ByteString.copyFromUtf8((String) ref);
                        name_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                public Builder setName(String value) {
                    Objects.requireNonNull(value);
                    name_ = value;
                    bitField0_ |= 0x00000100;
                    onChanged();
                    return this;
                }

                public Builder clearName() {
                    name_ = ActiveBackupState.getDefaultInstance().getName();
                    bitField0_ &= ~0x00000100;
                    onChanged();
                    return this;
                }

                public Builder setNameBytes(ByteString value) {
                    Objects.requireNonNull(value);
                    name_ = value;
                    bitField0_ |= 0x00000100;
                    onChanged();
                    return this;
                }

                @Override
                public boolean hasInstanceType() {
                    return (bitField0_ & 0x00000200) != 0;
                }

                @Override
                public String getInstanceType() {
                    Object ref = instanceType_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            instanceType_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                @Override
                public ByteString getInstanceTypeBytes() {
                    Object ref = instanceType_;
                    if (ref instanceof String) {
                        ByteString b = ByteString.copyFromUtf8((String) ref);
                        instanceType_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                public Builder setInstanceType(String value) {
                    Objects.requireNonNull(value);
                    instanceType_ = value;
                    bitField0_ |= 0x00000200;
                    onChanged();
                    return this;
                }

                public Builder clearInstanceType() {
                    instanceType_ = ActiveBackupState.getDefaultInstance().getInstanceType();
                    bitField0_ &= ~0x00000200;
                    onChanged();
                    return this;
                }

                public Builder setInstanceTypeBytes(ByteString value) {
                    Objects.requireNonNull(value);
                    instanceType_ = value;
                    bitField0_ |= 0x00000200;
                    onChanged();
                    return this;
                }}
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

            public static ActiveBackupState getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            @Override
            public Builder toBuilder() {
                // The default instance has nothing to merge, so a fresh builder is enough. Any
                // other message is copied in through mergeFrom, including its presence bits and
                // unknown fields.
                return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
            }

            @Override
            protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
                Builder builder = new Builder(parent);
                return builder;
            }
      private static final Parser<ActiveBackupState> PARSER;

            public static Parser<ActiveBackupState> parser() {
                return PARSER;
            }

            @Override
            public Parser<ActiveBackupState> getParserForType() {
                return PARSER;
            }

            @Override
            public ActiveBackupState getDefaultInstanceForType() {
                return DEFAULT_INSTANCE;
            }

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
      }}}

    /**
     * The file descriptor that the message descriptors in this file are resolved from.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
	public static final class DiskState extends GeneratedMessage implements DiskStateOrBuilder {
		private volatile Object uuid_ = "";
        public boolean hasDiskBaseId() {
            return ((bitField0_ & 0x00000008) != 0);
        }
        public String getDiskBaseId() {
            Object ref = diskBaseId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    diskBaseId_ = s;
                }
                return s;
            }
        }
        public ByteString
        getDiskBaseIdBytes() {
            Object ref = diskBaseId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                diskBaseId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int COUNT_FIELD_NUMBER = 6;
		private volatile Object sourceBase_ = "";
        public boolean hasUuid() {
            return ((bitField0_ & 0x00000001) != 0);
        }
        public String getUuid() {
            // Same lazy String/ByteString handling as the builder. Only valid UTF-8 is cached as
            // text, so invalid bytes keep round-tripping through getUuidBytes.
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
        public ByteString
        getUuidBytes() {
            Object ref = uuid_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                uuid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int TARGET_BASE_FIELD_NUMBER = 3;
		private volatile Object targetBase_ = "";
        public boolean hasSourceBase() {
            return ((bitField0_ & 0x00000002) != 0);
        }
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
        public ByteString
        getSourceBaseBytes() {
            Object ref = sourceBase_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                sourceBase_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DISK_BASE_ID_FIELD_NUMBER = 4;
		private volatile Object diskBaseId_ = "";
        public boolean hasTargetBase() {
            return ((bitField0_ & 0x00000004) != 0);
        }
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
        public ByteString
        getTargetBaseBytes() {
            Object ref = targetBase_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                targetBase_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DISK_BASE_ACTION_FIELD_NUMBER = 5;
		private int diskBaseAction_ = 0;
        public boolean hasDiskBaseAction() {
            return ((bitField0_ & 0x00000010) != 0);
        }
        public DiskState.BaseAction getDiskBaseAction() {
            // Numbers this enum does not define read as NONE rather than null, while
            // hasDiskBaseAction still reports the field as present.
            DiskState.BaseAction result = DiskState.BaseAction.forNumber(diskBaseAction_);
            return result == null ? DiskState.BaseAction.NONE : result;
        }

        public static final int CAPACITY_FIELD_NUMBER = 7;
        private long count_ = 0L;
        public boolean hasCount() {
            return ((bitField0_ & 0x00000020) != 0);
        }
        public long getCount() {
            return count_;
        }

        public static final int FULL_COUNT_FIELD_NUMBER = 8;
        private long capacity_ = 0L;
        public boolean hasCapacity() {
            return ((bitField0_ & 0x00000040) != 0);
        }
        public long getCapacity() {
            return capacity_;
        }

        public static final int FULL_CAPACITY_FIELD_NUMBER = 9;
        private long fullCount_ = 0L;
        public boolean hasFullCount() {
            return ((bitField0_ & 0x00000080) != 0);
        }
        public long getFullCount() {
            return fullCount_;
        }

        public static final int ACTIVE_FIELD_NUMBER = 10;
        private long fullCapacity_ = 0L;
        public boolean hasFullCapacity() {
            return ((bitField0_ & 0x00000100) != 0);
        }
        public long getFullCapacity() {
            return fullCapacity_;
        }

        private DiskState.ActiveState active_;
        public boolean hasActive() {
            return ((bitField0_ & 0x00000200) != 0);
        }
        public DiskState.ActiveState getActive() {
            // Never returns null. An unset sub-message reads as the shared default ActiveState, so
            // use hasActive to tell unset from empty.
            return active_ == null ? DiskState.ActiveState.getDefaultInstance() : active_;
        }
        public DiskState.ActiveStateOrBuilder getActiveOrBuilder() {
            return active_ == null ? DiskState.ActiveState.getDefaultInstance() : active_;
        }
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

        /**
         * Mutable builder for DiskState. It is not synchronized, so one builder should be used
         * from one thread.
         */
        public static final class Builder extends GeneratedMessage.Builder<DiskState.Builder>
            implements DiskStateOrBuilder {
            /**
             * Uses the same bit layout as DiskState.bitField0_.
             */
            private int bitField0_;

            public static final Descriptors.Descriptor getDescriptor() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_fieldAccessorTable
                         .ensureFieldAccessorsInitialized(DiskState.class, DiskState.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * A builder with a parent reports its changes upward through the parent.
             */
            private Builder(AbstractMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When alwaysUseFieldBuilders is on, the nested builder for active is created eagerly,
             * which also clears active_.
             */
            private void maybeForceBuilderInitialization() {
                if (DiskState.alwaysUseFieldBuilders) {
                    internalGetActiveFieldBuilder();
                }
            }

            @Override
            public DiskState.Builder clear() {
                super.clear();
                bitField0_ = 0;
                uuid_ = "";
                sourceBase_ = "";
                targetBase_ = "";
                diskBaseId_ = "";
                diskBaseAction_ = 0;
                count_ = 0L;
                capacity_ = 0L;
                fullCount_ = 0L;
                fullCapacity_ = 0L;
                active_ = null;
                // The nested builder is detached before it is dropped, so stale edits to it cannot
                // reach this builder.
                if (activeBuilder_ != null) {
                  activeBuilder_.dispose();
                  activeBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_descriptor;
            }

            @Override
            public DiskState getDefaultInstanceForType() {
                return DiskState.getDefaultInstance();
            }

            @Override
            public DiskState build() {
                DiskState result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public DiskState buildPartial() {
                DiskState result = new DiskState(this);
                // With no presence bits set, the result keeps its field defaults and copying is
                // skipped.
                if (bitField0_ != 0) {
                  buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Copies only fields whose presence bit is set, and ORs the same bits into the result.
             * Strings are copied as the stored String or ByteString, without conversion.
             */
            private void buildPartial0(DiskState result) {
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
                    result.diskBaseId_ = diskBaseId_;
                    to_bitField0_ |= 0x00000008;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.diskBaseAction_ = diskBaseAction_;
                    to_bitField0_ |= 0x00000010;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.count_ = count_;
                    to_bitField0_ |= 0x00000020;
                }
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.capacity_ = capacity_;
                    to_bitField0_ |= 0x00000040;
                }
                if (((from_bitField0_ & 0x00000080) != 0)) {
                    result.fullCount_ = fullCount_;
                    to_bitField0_ |= 0x00000080;
                }
                if (((from_bitField0_ & 0x00000100) != 0)) {
                    result.fullCapacity_ = fullCapacity_;
                    to_bitField0_ |= 0x00000100;
                }
                if (((from_bitField0_ & 0x00000200) != 0)) {
                    // A live nested builder is the current source of the value, so it is built
                    // here; active_ is only used when no builder exists.
                    result.active_ = activeBuilder_ == null
                        ? active_ : activeBuilder_.build();
                    to_bitField0_ |= 0x00000200;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public DiskState.Builder mergeFrom(Message other) {
                if (other instanceof DiskState) {
                    return mergeFrom((DiskState)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public DiskState.Builder mergeFrom(DiskState other) {
                // Merging the shared default instance changes nothing, so it returns early without
                // calling onChanged().
                if (other == DiskState.getDefaultInstance()) return this;
                // String fields copy the other message's stored object directly, so a ByteString
                // is not decoded during the merge.
                if (other.hasUuid()) {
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
                if (other.hasDiskBaseId()) {
                    diskBaseId_ = other.diskBaseId_;
                    bitField0_ |= 0x00000008;
                    onChanged();
                }
                if (other.hasDiskBaseAction()) {
                    setDiskBaseAction(other.getDiskBaseAction());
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
                // active is merged field by field into any existing value rather than replaced.
                if (other.hasActive()) {
                    mergeActive(other.getActive());
                }
                // Unknown fields are kept, including unrecognized enum numbers from parsing.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            /**
             * uuid is the only required field. build() throws when it is missing, while
             * buildPartial() does not check.
             */
            @Override
            public final boolean isInitialized() {
                if (!hasUuid()) {
                    return false;
                }
                return true;
            }

            @Override
            public DiskState.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A registry is required even though no extension fields are read.
                Objects.requireNonNull(extensionRegistry);
                boolean done = false;
                try {
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            // Tag 0 means end of input.
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Strings are stored as raw bytes here and checked for UTF-8 only
                                // when getUuid() and its siblings are called, so malformed text
                                // does not fail the parse.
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
                            case 34: {
                                diskBaseId_ = input.readBytes();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 34
                            case 40: {
                                // Field 5 is encoded as tag 40 (5 << 3, varint wire type 0). A
                                // number with no BaseAction constant is kept as an unknown varint
                                // field 5 so it survives re-serialization, and the presence bit
                                // stays clear, so hasDiskBaseAction() is false for it.
                                int tmpRaw = input.readEnum();
                                DiskState.BaseAction tmpValue =
                                    DiskState.BaseAction.forNumber(tmpRaw);
                                if (tmpValue == null) {
                                  mergeUnknownVarintField(5, tmpRaw);

                                } else {
                                    diskBaseAction_ = tmpRaw;
                                    bitField0_ |= 0x00000010;
                                }
                                break;
                            } // case 40
                            case 48: {
                                count_ = input.readInt64();
                                bitField0_ |= 0x00000020;
                                break;
                            } // case 48
                            case 56: {
                                capacity_ = input.readInt64();
                                bitField0_ |= 0x00000040;
                                break;
                            } // case 56
                            case 64: {
                                fullCount_ = input.readInt64();
                                bitField0_ |= 0x00000080;
                                break;
                            } // case 64
                            case 72: {
                                fullCapacity_ = input.readInt64();
                                bitField0_ |= 0x00000100;
                                break;
                            } // case 72
                            case 82: {
                                // If tag 82 appears more than once, each occurrence is merged into
                                // the same nested builder rather than replacing it.
                                input.readMessage(
                                  internalGetActiveFieldBuilder().getBuilder(),
                                  extensionRegistry);
                                bitField0_ |= 0x00000200;
                                break;
                            } // case 82
                            // Unrecognized tags are kept as unknown fields.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                  done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows the underlying IOException when the failure came from the stream
                    // rather than from malformed data.
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            private Object uuid_ = "";
            public boolean hasUuid() {
              return ((bitField0_ & 0x00000001) != 0);
            }
            public String getUuid() {
              Object ref = uuid_;
              // A ByteString value is decoded on each call until it proves to be valid UTF-8; only
              // then is the String cached. This keeps the original bytes for invalid input, which
              // toStringUtf8 would otherwise replace.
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
            public ByteString getUuidBytes() {
              Object ref = uuid_;
              if (ref instanceof String) {
                // Swaps the cached String for its UTF-8 bytes, so later calls return the same
                // ByteString instance.
                ByteString b = ByteString.copyFromUtf8(
                             (String) ref);
                uuid_ = b;
                return b;
              } else {
                return (ByteString) ref;
              }
            }
            public DiskState.Builder setUuid(
                    String value) {
              Objects.requireNonNull(value);
              uuid_ = value;
              bitField0_ |= 0x00000001;
              onChanged();
              return this;
            }
            /**
             * Restores the default instance's value and clears the presence bit, so hasUuid()
             * becomes false and build() will fail until uuid is set again.
             */
            public DiskState.Builder clearUuid() {
              uuid_ = getDefaultInstance().getUuid();
              bitField0_ = (bitField0_ & ~0x00000001);
              onChanged();
              return this;
            }
            public DiskState.Builder setUuidBytes(
                    ByteString value) {
              Objects.requireNonNull(value);
              uuid_ = value;
              bitField0_ |= 0x00000001;
              onChanged();
              return this;
            }

            private Object sourceBase_ = "";
            public boolean hasSourceBase() {
              return ((bitField0_ & 0x00000002) != 0);
            }
            public String getSourceBase() {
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
            public ByteString getSourceBaseBytes() {
              Object ref = sourceBase_;
              if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                             (String) ref);
                sourceBase_ = b;
                return b;
              } else {
                return (ByteString) ref;
              }
            }
            public DiskState.Builder setSourceBase(
                    String value) {
              Objects.requireNonNull(value);
              sourceBase_ = value;
              bitField0_ |= 0x00000002;
              onChanged();
              return this;
            }
            public DiskState.Builder clearSourceBase() {
              sourceBase_ = getDefaultInstance().getSourceBase();
              bitField0_ = (bitField0_ & ~0x00000002);
              onChanged();
              return this;
            }
            public DiskState.Builder setSourceBaseBytes(
                    ByteString value) {
              Objects.requireNonNull(value);
              sourceBase_ = value;
              bitField0_ |= 0x00000002;
              onChanged();
              return this;
            }

            private Object targetBase_ = "";
            public boolean hasTargetBase() {
              return ((bitField0_ & 0x00000004) != 0);
            }
            public String getTargetBase() {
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
            public ByteString getTargetBaseBytes() {
              Object ref = targetBase_;
              if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                             (String) ref);
                targetBase_ = b;
                return b;
              } else {
                return (ByteString) ref;
              }
            }
            public DiskState.Builder setTargetBase(
                    String value) {
              Objects.requireNonNull(value);
              targetBase_ = value;
              bitField0_ |= 0x00000004;
              onChanged();
              return this;
            }
            public DiskState.Builder clearTargetBase() {
              targetBase_ = getDefaultInstance().getTargetBase();
              bitField0_ = (bitField0_ & ~0x00000004);
              onChanged();
              return this;
            }
            public DiskState.Builder setTargetBaseBytes(
                    ByteString value) {
              Objects.requireNonNull(value);
              targetBase_ = value;
              bitField0_ |= 0x00000004;
              onChanged();
              return this;
            }

            private Object diskBaseId_ = "";
            public boolean hasDiskBaseId() {
              return ((bitField0_ & 0x00000008) != 0);
            }
            public String getDiskBaseId() {
              Object ref = diskBaseId_;
              if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                  diskBaseId_ = s;
                }
                return s;
              } else {
                return (String) ref;
              }
            }
            public ByteString getDiskBaseIdBytes() {
              Object ref = diskBaseId_;
              if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                             (String) ref);
                diskBaseId_ = b;
                return b;
              } else {
                return (ByteString) ref;
              }
            }
            public DiskState.Builder setDiskBaseId(
                    String value) {
              Objects.requireNonNull(value);
              diskBaseId_ = value;
              bitField0_ |= 0x00000008;
              onChanged();
              return this;
            }
            public DiskState.Builder clearDiskBaseId() {
              diskBaseId_ = getDefaultInstance().getDiskBaseId();
              bitField0_ = (bitField0_ & ~0x00000008);
              onChanged();
              return this;
            }
            public DiskState.Builder setDiskBaseIdBytes(
                    ByteString value) {
              Objects.requireNonNull(value);
              diskBaseId_ = value;
              bitField0_ |= 0x00000008;
              onChanged();
              return this;
            }

            private int diskBaseAction_ = 0;
            public boolean hasDiskBaseAction() {
              return ((bitField0_ & 0x00000010) != 0);
            }
            /**
             * Falls back to NONE when the stored number has no BaseAction constant.
             */
            public DiskState.BaseAction getDiskBaseAction() {
              DiskState.BaseAction result = DiskState.BaseAction.forNumber(diskBaseAction_);
              return result == null ? DiskState.BaseAction.NONE : result;
            }
            /**
             * Stores the enum's wire number, not the constant itself.
             */
            public DiskState.Builder setDiskBaseAction(DiskState.BaseAction value) {
              Objects.requireNonNull(value);
              bitField0_ |= 0x00000010;
              diskBaseAction_ = value.getNumber();
              onChanged();
              return this;
            }
            public DiskState.Builder clearDiskBaseAction() {
              bitField0_ = (bitField0_ & ~0x00000010);
              diskBaseAction_ = 0;
              onChanged();
              return this;
            }

            private long count_ ;
            public boolean hasCount() {
              return ((bitField0_ & 0x00000020) != 0);
            }
            public long getCount() {
              return count_;
            }
            /**
             * Any long is accepted, including negative values; there is no range check.
             */
            public DiskState.Builder setCount(long value) {

              count_ = value;
              bitField0_ |= 0x00000020;
              onChanged();
              return this;
            }
            public DiskState.Builder clearCount() {
              bitField0_ = (bitField0_ & ~0x00000020);
              count_ = 0L;
              onChanged();
              return this;
            }

            private long capacity_ ;
            public boolean hasCapacity() {
              return ((bitField0_ & 0x00000040) != 0);
            }
            public long getCapacity() {
              return capacity_;
            }
            public DiskState.Builder setCapacity(long value) {

              capacity_ = value;
              bitField0_ |= 0x00000040;
              onChanged();
              return this;
            }
            public DiskState.Builder clearCapacity() {
              bitField0_ = (bitField0_ & ~0x00000040);
              capacity_ = 0L;
              onChanged();
              return this;
            }

            private long fullCount_ ;
            public boolean hasFullCount() {
              return ((bitField0_ & 0x00000080) != 0);
            }
            public long getFullCount() {
              return fullCount_;
            }
            public DiskState.Builder setFullCount(long value) {

              fullCount_ = value;
              bitField0_ |= 0x00000080;
              onChanged();
              return this;
            }
            public DiskState.Builder clearFullCount() {
              bitField0_ = (bitField0_ & ~0x00000080);
              fullCount_ = 0L;
              onChanged();
              return this;
            }

            private long fullCapacity_ ;
            public boolean hasFullCapacity() {
              return ((bitField0_ & 0x00000100) != 0);
            }
            public long getFullCapacity() {
              return fullCapacity_;
            }
            public DiskState.Builder setFullCapacity(long value) {

              fullCapacity_ = value;
              bitField0_ |= 0x00000100;
              onChanged();
              return this;
            }
            public DiskState.Builder clearFullCapacity() {
              bitField0_ = (bitField0_ & ~0x00000100);
              fullCapacity_ = 0L;
              onChanged();
              return this;
            }

            private DiskState.ActiveState active_ ;
            private SingleFieldBuilder<
                    DiskState.ActiveState, DiskState.ActiveState.Builder, DiskState.ActiveStateOrBuilder> activeBuilder_;

            public boolean hasActive() {
              return ((bitField0_ & 0x00000200) != 0);
            }
            /**
             * Never returns null. An unset field reads as the ActiveState default instance.
             */
            public DiskState.ActiveState getActive() {
              if (activeBuilder_ == null) {
                return active_ == null ? DiskState.ActiveState.getDefaultInstance() : active_;
              } else {
                return activeBuilder_.getMessage();
              }
            }
            public DiskState.Builder setActive(DiskState.ActiveState value) {
              // The null check applies only on the plain-field path. Otherwise the value is handed
              // to the field builder.
              if (activeBuilder_ == null) {
                Objects.requireNonNull(value);
                active_ = value;
              } else {
                activeBuilder_.setMessage(value);
              }
              bitField0_ |= 0x00000200;
              onChanged();
              return this;
            }
            public DiskState.Builder setActive(DiskState.ActiveState.Builder builderForValue) {
              if (activeBuilder_ == null) {
                // The builder is built immediately, so later changes to builderForValue are not
                // reflected here.
                active_ = builderForValue.build();
              } else {
                activeBuilder_.setMessage(builderForValue.build());
              }
              bitField0_ |= 0x00000200;
              onChanged();
              return this;
            }
            public DiskState.Builder mergeActive(DiskState.ActiveState value) {
              if (activeBuilder_ == null) {
                // Merges field by field only when a non-default value is already present.
                // Otherwise the incoming message is stored as is, without copying.
                if (((bitField0_ & 0x00000200) != 0) &&
                  active_ != null &&
                  active_ != DiskState.ActiveState.getDefaultInstance()) {
                    getActiveBuilder().mergeFrom(value);
                } else {
                  active_ = value;
                }
              } else {
                activeBuilder_.mergeFrom(value);
              }
              // After a field builder exists, active_ is null (internalGetActiveFieldBuilder
              // clears it). In that case this guard leaves the presence bit to getActiveBuilder().
              if (active_ != null) {
                bitField0_ |= 0x00000200;
                onChanged();
              }
              return this;
            }
            /**
             * Disposing the nested builder detaches it, so it no longer reports changes to this
             * builder.
             */
            public DiskState.Builder clearActive() {
              bitField0_ = (bitField0_ & ~0x00000200);
              active_ = null;
              if (activeBuilder_ != null) {
                activeBuilder_.dispose();
                activeBuilder_ = null;
              }
              onChanged();
              return this;
            }
            /**
             * Marks active as present even if the returned builder is never modified.
             */
            public DiskState.ActiveState.Builder getActiveBuilder() {
              bitField0_ |= 0x00000200;
              onChanged();
              return internalGetActiveFieldBuilder().getBuilder();
            }
            /**
             * Returns the live nested builder when one exists, so the result reflects later edits.
             */
            public DiskState.ActiveStateOrBuilder getActiveOrBuilder() {
              if (activeBuilder_ != null) {
                return activeBuilder_.getMessageOrBuilder();
              } else {
                return active_ == null ?
                    DiskState.ActiveState.getDefaultInstance() : active_;
              }
            }
            private SingleFieldBuilder<
                    DiskState.ActiveState, DiskState.ActiveState.Builder, DiskState.ActiveStateOrBuilder>
                    internalGetActiveFieldBuilder() {
              // The builder is seeded with the current value, and active_ is then cleared. From
              // that point activeBuilder_ alone holds the value, and every accessor checks it
              // first.
              if (activeBuilder_ == null) {
                activeBuilder_ = new SingleFieldBuilder<>(
                        getActive(),
                        getParentForChildren(),
                        isClean());
                active_ = null;
              }
              return activeBuilder_;
            }}

        public static DiskState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<DiskState> parser() {
            return PARSER;
        }

        @Override
        public Parser<DiskState> getParserForType() {
            return PARSER;
        }

        @Override
        public DiskState getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
		private static final long serialVersionUID = 0L;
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
      DEFAULT_INSTANCE = new DiskState();}
		private int bitField0_;
		public static final int UUID_FIELD_NUMBER = 1;
		private DiskState(GeneratedMessage.Builder<?> builder) {
			super(builder);
		}
		private DiskState() {
			uuid_ = "";
			sourceBase_ = "";
			targetBase_ = "";
			diskBaseId_ = "";
			diskBaseAction_ = 0;
		}

		public static final Descriptors.Descriptor getDescriptor() {
			return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_descriptor;
		}

		@Override
		public Descriptors.Descriptor getDescriptorForType() {
			return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_descriptor;
		}

		@Override
		protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
			return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_fieldAccessorTable
					.ensureFieldAccessorsInitialized(DiskState.class, DiskState.Builder.class);
		}

		public enum BaseAction implements ProtocolMessageEnum {
			NONE(0),
			USE(1),
			REBUILD(2),
			DISCARD(3),
			;

			private final int value;

			BaseAction(int value) {
				this.value = value;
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

			static {
				RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "",
						"BaseAction");
			}

			@Override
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
			private static final Internal.EnumLiteMap<BaseAction> internalValueMap =
					new Internal.EnumLiteMap<BaseAction>() {
						@Override
						public BaseAction findValueByNumber(int number) {
							return BaseAction.forNumber(number);
						}
					};

			@Override
			public final Descriptors.EnumValueDescriptor getValueDescriptor() {
				return getDescriptor().getValue(ordinal());
			}

			@Override
			public final Descriptors.EnumDescriptor getDescriptorForType() {
				return getDescriptor();
			}

			public static final Descriptors.EnumDescriptor getDescriptor() {
				return DiskState.getDescriptor().getEnumType(0);
			}

			private static final BaseAction[] VALUES = values();

			public static BaseAction valueOf(Descriptors.EnumValueDescriptor desc) {
				if (desc.getType() != getDescriptor()) {
					throw new IllegalArgumentException(
							"EnumValueDescriptor is not for this type.");
				}
				return VALUES[desc.getIndex()];
			}}

		public interface ActiveStateOrBuilder extends MessageOrBuilder {
			boolean hasTag();
			int getTag();
			boolean hasLastGoodPoint();
			long getLastGoodPoint();
			boolean hasSourceCurrent();
			String getSourceCurrent();
			ByteString getSourceCurrentBytes();
			boolean hasTargetCurrent();
			String getTargetCurrent();
			ByteString getTargetCurrentBytes();
			boolean hasLabel();
			String getLabel();
			ByteString getLabelBytes();
			boolean hasHasChanges();
			boolean getHasChanges();
			boolean hasShouldSkip();
			boolean getShouldSkip();
			boolean hasProcessed();
			boolean getProcessed();}
		public static final class ActiveState extends GeneratedMessage implements ActiveStateOrBuilder {
			private static final long serialVersionUID = 0L;
			private ActiveState(GeneratedMessage.Builder<?> builder) {
				super(builder);
			}
			private ActiveState() {
				sourceCurrent_ = "";
				targetCurrent_ = "";
				label_ = "";
			}

			public static final Descriptors.Descriptor getDescriptor() {
				return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor;
			}

			@Override
			public Descriptors.Descriptor getDescriptorForType() {
				return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor;
			}

			@Override
			protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
				return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_ActiveState_fieldAccessorTable
						.ensureFieldAccessorsInitialized(ActiveState.class, ActiveState.Builder.class);
			}

			private int bitField0_;
			public static final int TAG_FIELD_NUMBER = 1;
			private int tag_ = 0;
			/**
			 * <code>optional uint32 tag = 1;</code>
			 * @return Whether the tag field is set.
			 */
			@Override
			public boolean hasTag() {
				return ((bitField0_ & 0x00000001) != 0);
			}
			/**
			 * <code>optional uint32 tag = 1;</code>
			 * @return The tag.
			 */
			@Override
			public int getTag() {
				return tag_;
			}

			public static final int LAST_GOOD_POINT_FIELD_NUMBER = 2;
			private long lastGoodPoint_ = 0L;
			/**
			 * <code>optional uint64 last_good_point = 2;</code>
			 * @return Whether the lastGoodPoint field is set.
			 */
			@Override
			public boolean hasLastGoodPoint() {
				return ((bitField0_ & 0x00000002) != 0);
			}
			/**
			 * <code>optional uint64 last_good_point = 2;</code>
			 * @return The lastGoodPoint.
			 */
			@Override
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
			@Override
			public boolean hasSourceCurrent() {
				return ((bitField0_ & 0x00000004) != 0);
			}
			/**
			 * <code>optional string source_current = 3;</code>
			 * @return The sourceCurrent.
			 */
			@Override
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

			public static final int TARGET_CURRENT_FIELD_NUMBER = 4;
			@SuppressWarnings("serial")
			private volatile Object targetCurrent_ = "";
			/**
			 * <code>optional string target_current = 4;</code>
			 * @return Whether the targetCurrent field is set.
			 */
			@Override
			public boolean hasTargetCurrent() {
				return ((bitField0_ & 0x00000008) != 0);
			}
			/**
			 * <code>optional string target_current = 4;</code>
			 * @return The targetCurrent.
			 */
			@Override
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

			public static final int LABEL_FIELD_NUMBER = 5;
			@SuppressWarnings("serial")
			private volatile Object label_ = "";
			/**
			 * <code>optional string label = 5;</code>
			 * @return Whether the label field is set.
			 */
			@Override
			public boolean hasLabel() {
				return ((bitField0_ & 0x00000010) != 0);
			}
			/**
			 * <code>optional string label = 5;</code>
			 * @return The label.
			 */
			@Override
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

			public static final int HAS_CHANGES_FIELD_NUMBER = 6;
			private boolean hasChanges_ = false;
			/**
			 * <code>optional bool has_changes = 6;</code>
			 * @return Whether the hasChanges field is set.
			 */
			@Override
			public boolean hasHasChanges() {
				return ((bitField0_ & 0x00000020) != 0);
			}
			/**
			 * <code>optional bool has_changes = 6;</code>
			 * @return The hasChanges.
			 */
			@Override
			public boolean getHasChanges() {
				return hasChanges_;
			}

			public static final int SHOULD_SKIP_FIELD_NUMBER = 7;
			private boolean shouldSkip_ = false;
			/**
			 * <code>optional bool should_skip = 7;</code>
			 * @return Whether the shouldSkip field is set.
			 */
			@Override
			public boolean hasShouldSkip() {
				return ((bitField0_ & 0x00000040) != 0);
			}
			/**
			 * <code>optional bool should_skip = 7;</code>
			 * @return The shouldSkip.
			 */
			@Override
			public boolean getShouldSkip() {
				return shouldSkip_;
			}

			public static final int PROCESSED_FIELD_NUMBER = 8;
			private boolean processed_ = false;

            public static final class Builder extends
                    GeneratedMessage.Builder<Builder> implements ActiveStateOrBuilder {

                public static final Descriptors.Descriptor
                getDescriptor() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor;
                }

                protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_ActiveState_fieldAccessorTable
                            .ensureFieldAccessorsInitialized(ActiveState.class,
                                    ActiveState.Builder.class);
                }

                private Builder() {
                }

                /**
                 * Used for a nested builder, which reports its changes to the parent so the
                 * parent's built result is marked out of date.
                 */
                private Builder(
                        AbstractMessage.BuilderParent parent) {
                    super(parent);
                }

                /**
                 * Resets every field and every presence bit, so a reused builder produces the same
                 * message as a new one.
                 */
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

                public Descriptors.Descriptor
                        getDescriptorForType() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor;
                }

                public ActiveState
                        getDefaultInstanceForType() {
                    return ActiveState.getDefaultInstance();
                }

                public ActiveState build() {
                    ActiveState result = buildPartial();
                    // Unlike buildPartial, build refuses a message whose initialisation check
                    // fails.
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                public ActiveState buildPartial() {
                    ActiveState result = new ActiveState(this);
                    // With no bits set nothing is copied, and the message keeps the defaults from
                    // its field initialisers.
                    if (bitField0_ != 0) {
                        buildPartial0(result);
                    }
                    onBuilt();
                    return result;
                }

                private void buildPartial0(ActiveState result) {
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    // A field is copied only when its bit is set, and only copied fields add their
                    // bit to the result.
                    if (((from_bitField0_ & 0x00000001) != 0)) {
                        result.tag_ = tag_;
                        to_bitField0_ |= 0x00000001;
                    }
                    if (((from_bitField0_ & 0x00000002) != 0)) {
                        result.lastGoodPoint_ = lastGoodPoint_;
                        to_bitField0_ |= 0x00000002;
                    }
                    if (((from_bitField0_ & 0x00000004) != 0)) {
                        result.sourceCurrent_ = sourceCurrent_;
                        to_bitField0_ |= 0x00000004;
                    }
                    if (((from_bitField0_ & 0x00000008) != 0)) {
                        result.targetCurrent_ = targetCurrent_;
                        to_bitField0_ |= 0x00000008;
                    }
                    if (((from_bitField0_ & 0x00000010) != 0)) {
                        result.label_ = label_;
                        to_bitField0_ |= 0x00000010;
                    }
                    if (((from_bitField0_ & 0x00000020) != 0)) {
                        result.hasChanges_ = hasChanges_;
                        to_bitField0_ |= 0x00000020;
                    }
                    if (((from_bitField0_ & 0x00000040) != 0)) {
                        result.shouldSkip_ = shouldSkip_;
                        to_bitField0_ |= 0x00000040;
                    }
                    if (((from_bitField0_ & 0x00000080) != 0)) {
                        result.processed_ = processed_;
                        to_bitField0_ |= 0x00000080;
                    }
                    result.bitField0_ |= to_bitField0_;
                }

                public Builder mergeFrom(Message other) {
                    if (other instanceof ActiveState) {
                        return mergeFrom((ActiveState) other);
                    } else {
                        // Other message types go through the base class merge, which matches
                        // fields by descriptor.
                        super.mergeFrom(other);
                        return this;
                    }
                }

                public Builder mergeFrom(ActiveState other) {
                    // Merging the shared default instance changes nothing, so it returns at once,
                    // before unknown fields and onChanged.
                    if (other == ActiveState.getDefaultInstance()) return this;
                    if (other.hasTag()) {
                        setTag(other.getTag());
                    }
                    if (other.hasLastGoodPoint()) {
                        setLastGoodPoint(other.getLastGoodPoint());
                    }
                    if (other.hasSourceCurrent()) {
                        // Copies the stored object as it is, String or ByteString, so merging
                        // neither decodes nor re-encodes the text.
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
                    // Unknown fields from the source are merged in alongside this builder's own,
                    // so neither side's unrecognised data is lost.
                    this.mergeUnknownFields(other.getUnknownFields());
                    onChanged();
                    return this;
                }

                /**
                 * ActiveState has no required fields, so its builder is always complete.
                 */
                public final boolean isInitialized() {
                    return true;
                }

                public Builder mergeFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    // A null registry is rejected before any input is read. It is only passed on
                    // to parseUnknownField.
                    Objects.requireNonNull(extensionRegistry);
                    boolean done = false;
                    try {
                        while (!done) {
                            // Each tag is (field number << 3) | wire type. So 8 is field 1 as a
                            // varint, 16 is field 2 as a varint, 26 is field 3 length-delimited (3
                            // << 3 | 2), and 64 is field 8 as a varint. A tag of 0 means the input
                            // has ended.
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8: {
                                    // readUInt32 returns the unsigned value in a signed int, so
                                    // values above 2147483647 come back negative and must be
                                    // treated as unsigned by whoever reads them.
                                    tag_ = input.readUInt32();
                                    bitField0_ |= 0x00000001;
                                    break;
                                } // case 8
                                case 16: {
                                    // The 64-bit field works the same way: values at or above 2^63
                                    // read as negative longs.
                                    lastGoodPoint_ = input.readUInt64();
                                    bitField0_ |= 0x00000002;
                                    break;
                                } // case 16
                                case 26: {
                                    // Stored as raw bytes without a UTF-8 check. Decoding waits
                                    // until getSourceCurrent is called, so malformed text does not
                                    // fail the parse.
                                    sourceCurrent_ = input.readBytes();
                                    bitField0_ |= 0x00000004;
                                    break;
                                } // case 26
                                case 34: {
                                    targetCurrent_ = input.readBytes();
                                    bitField0_ |= 0x00000008;
                                    break;
                                } // case 34
                                case 42: {
                                    label_ = input.readBytes();
                                    bitField0_ |= 0x00000010;
                                    break;
                                } // case 42
                                case 48: {
                                    hasChanges_ = input.readBool();
                                    bitField0_ |= 0x00000020;
                                    break;
                                } // case 48
                                case 56: {
                                    shouldSkip_ = input.readBool();
                                    bitField0_ |= 0x00000040;
                                    break;
                                } // case 56
                                case 64: {
                                    processed_ = input.readBool();
                                    bitField0_ |= 0x00000080;
                                    break;
                                } // case 64
                                default: {
                                    // parseUnknownField keeps unrecognised fields so they survive
                                    // re-serialisation. It returns false only for an end-group
                                    // tag, which ends this message.
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true; // was an endgroup tag
                                    }
                                    break;
                                } // default:
                            } // switch (tag)
                        } // while (!done)
                    } catch (InvalidProtocolBufferException e) {
                        // Turns a wrapped stream failure back into its original IOException for
                        // the caller.
                        throw e.unwrapIOException();
                    } finally {
                        // Runs even when parsing fails, so fields read before the error stay set
                        // and a parent builder is still notified.
                        onChanged();
                    }
                    return this;
                }

                private int bitField0_;

                private int tag_;
                public boolean hasTag() {
                    return ((bitField0_ & 0x00000001) != 0);
                }
                public int getTag() {
                    return tag_;
                }
                public Builder setTag(int value) {

                    // Any int is accepted. On the wire it is written as an unsigned 32-bit value,
                    // so negative ints stand for values above 2147483647.
                    tag_ = value;
                    bitField0_ |= 0x00000001;
                    onChanged();
                    return this;
                }
                public Builder clearTag() {
                    bitField0_ = (bitField0_ & ~0x00000001);
                    tag_ = 0;
                    onChanged();
                    return this;
                }

                private long lastGoodPoint_;
                public boolean hasLastGoodPoint() {
                    return ((bitField0_ & 0x00000002) != 0);
                }
                public long getLastGoodPoint() {
                    return lastGoodPoint_;
                }
                public Builder setLastGoodPoint(long value) {

                    // Any long is accepted. On the wire the field is unsigned 64-bit, so negative
                    // longs stand for values at or above 2^63.
                    lastGoodPoint_ = value;
                    bitField0_ |= 0x00000002;
                    onChanged();
                    return this;
                }
                public Builder clearLastGoodPoint() {
                    bitField0_ = (bitField0_ & ~0x00000002);
                    lastGoodPoint_ = 0L;
                    onChanged();
                    return this;
                }

                private Object sourceCurrent_ = "";
                public boolean hasSourceCurrent() {
                    return ((bitField0_ & 0x00000004) != 0);
                }
                public String getSourceCurrent() {
                    // The field holds either a String or a ByteString. Decoded text replaces the
                    // bytes only when they are valid UTF-8. Otherwise the bytes are kept so
                    // getSourceCurrentBytes returns them unchanged, and every call decodes again
                    // with replacement characters.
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
                public ByteString
                getSourceCurrentBytes() {
                    // The encoded bytes replace the String, so repeated byte access does not
                    // encode again.
                    Object ref = sourceCurrent_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8((String) ref);
                        sourceCurrent_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }
                public Builder setSourceCurrent(String value) {
                    // Null is rejected. An empty string is allowed and still marks the field
                    // present.
                    Objects.requireNonNull(value);
                    sourceCurrent_ = value;
                    bitField0_ |= 0x00000004;
                    onChanged();
                    return this;
                }
                public Builder clearSourceCurrent() {
                    // Resets to the default instance's value and clears the presence bit, so
                    // hasSourceCurrent returns false afterwards.
                    sourceCurrent_ = getDefaultInstance().getSourceCurrent();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                    return this;
                }
                public Builder setSourceCurrentBytes(
                        ByteString value) {
                    Objects.requireNonNull(value);
                    sourceCurrent_ = value;
                    bitField0_ |= 0x00000004;
                    onChanged();
                    return this;
                }

                private Object targetCurrent_ = "";
                public boolean hasTargetCurrent() {
                    return ((bitField0_ & 0x00000008) != 0);
                }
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
                public ByteString
                getTargetCurrentBytes() {
                    Object ref = targetCurrent_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8((String) ref);
                        targetCurrent_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }
                public Builder setTargetCurrent(String value) {
                    Objects.requireNonNull(value);
                    targetCurrent_ = value;
                    bitField0_ |= 0x00000008;
                    onChanged();
                    return this;
                }
                public Builder clearTargetCurrent() {
                    targetCurrent_ = getDefaultInstance().getTargetCurrent();
                    bitField0_ = (bitField0_ & ~0x00000008);
                    onChanged();
                    return this;
                }
                public Builder setTargetCurrentBytes(
                        ByteString value) {
                    Objects.requireNonNull(value);
                    targetCurrent_ = value;
                    bitField0_ |= 0x00000008;
                    onChanged();
                    return this;
                }

                private Object label_ = "";
                public boolean hasLabel() {
                    return ((bitField0_ & 0x00000010) != 0);
                }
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
                public ByteString
                getLabelBytes() {
                    Object ref = label_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8((String) ref);
                        label_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }
                public Builder setLabel(String value) {
                    Objects.requireNonNull(value);
                    label_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }
                public Builder clearLabel() {
                    label_ = getDefaultInstance().getLabel();
                    bitField0_ = (bitField0_ & ~0x00000010);
                    onChanged();
                    return this;
                }
                public Builder setLabelBytes(
                        ByteString value) {
                    Objects.requireNonNull(value);
                    label_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }

                private boolean hasChanges_;
                public boolean hasHasChanges() {
                    return ((bitField0_ & 0x00000020) != 0);
                }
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
                    bitField0_ = (bitField0_ & ~0x00000020);
                    hasChanges_ = false;
                    onChanged();
                    return this;
                }

                private boolean shouldSkip_;
                public boolean hasShouldSkip() {
                    return ((bitField0_ & 0x00000040) != 0);
                }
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
                    bitField0_ = (bitField0_ & ~0x00000040);
                    shouldSkip_ = false;
                    onChanged();
                    return this;
                }

                private boolean processed_;
                public boolean hasProcessed() {
                    return ((bitField0_ & 0x00000080) != 0);
                }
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
                    bitField0_ = (bitField0_ & ~0x00000080);
                    processed_ = false;
                    onChanged();
                    return this;
                }}

            /**
             * Shared immutable instance with no fields set. mergeFrom checks for it by identity.
             */
            public static ActiveState getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // Each presence bit guards one field: 1 tag, 2 lastGoodPoint, 4 sourceCurrent, 8
                // targetCurrent, 16 label, 32 hasChanges, 64 shouldSkip, 128 processed. Fields are
                // written in field-number order, and only when their bit is set, so a field
                // holding its default value is still written if it was explicitly set. The size
                // sum below must test the same bits, or the computed size will not match the bytes
                // written.
                if ((bitField0_ & 1) != 0) {
                    output.writeUInt32(1, tag_);
                }
                if ((bitField0_ & 2) != 0) {
                    output.writeUInt64(2, lastGoodPoint_);
                }
                if ((bitField0_ & 4) != 0) {
                    GeneratedMessage.writeString(output, 3, sourceCurrent_);
                }
                if ((bitField0_ & 8) != 0) {
                    GeneratedMessage.writeString(output, 4, targetCurrent_);
                }
                if ((bitField0_ & 16) != 0) {
                    GeneratedMessage.writeString(output, 5, label_);
                }
                if ((bitField0_ & 32) != 0) {
                    output.writeBool(6, hasChanges_);
                }
                if ((bitField0_ & 64) != 0) {
                    output.writeBool(7, shouldSkip_);
                }
                if ((bitField0_ & 128) != 0) {
                    output.writeBool(8, processed_);
                }
                // Unknown fields go last so data from a newer schema survives a parse and rewrite
                // cycle.
                getUnknownFields().writeTo(output);
            }

            /**
             * Mirrors writeTo field by field. A tag of 300 costs 3 bytes: one key byte plus a
             * two-byte varint. Each bool costs 2 bytes.
             */
            private int computeSerializedSize_0() {
                int size = 0;
                if ((bitField0_ & 1) != 0) {
                    // The int is encoded as unsigned, so a negative tag still takes 5 bytes.
                    size += CodedOutputStream.computeUInt32Size(1, tag_);
                }
                if ((bitField0_ & 2) != 0) {
                    // A negative long is encoded as unsigned and takes the full 10 bytes.
                    size += CodedOutputStream.computeUInt64Size(2, lastGoodPoint_);
                }
                if ((bitField0_ & 4) != 0) {
                    size += GeneratedMessage.computeStringSize(3, sourceCurrent_);
                }
                if ((bitField0_ & 8) != 0) {
                    size += GeneratedMessage.computeStringSize(4, targetCurrent_);
                }
                if ((bitField0_ & 16) != 0) {
                    size += GeneratedMessage.computeStringSize(5, label_);
                }
                if ((bitField0_ & 32) != 0) {
                    size += CodedOutputStream.computeBoolSize(6, hasChanges_);
                }
                if ((bitField0_ & 64) != 0) {
                    size += CodedOutputStream.computeBoolSize(7, shouldSkip_);
                }
                if ((bitField0_ & 128) != 0) {
                    size += CodedOutputStream.computeBoolSize(8, processed_);
                }
                return size;
            }

            @Override
            public int getSerializedSize() {
                // A value of -1 means not yet computed. Because the message never changes after it
                // is built, the cached size stays valid.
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

            @Override
            public boolean equals(final Object obj) {
                if (obj == this) {
                    return true;
                }
                // Anything that is not an ActiveState falls back to the superclass comparison.
                if (!(obj instanceof ActiveState other)) {
                    return super.equals(obj);
                }
                // Presence is compared before values. An unset tag therefore differs from a tag
                // explicitly set to 0, even though both read as 0.
                if (hasTag() != other.hasTag()) {
                    return false;
                }
                if (hasTag()) {
                    if (getTag() != other.getTag()) {
                        return false;
                    }
                }
                if (hasLastGoodPoint() != other.hasLastGoodPoint()) {
                    return false;
                }
                if (hasLastGoodPoint()) {
                    if (getLastGoodPoint() != other.getLastGoodPoint()) {
                        return false;
                    }
                }
                if (hasSourceCurrent() != other.hasSourceCurrent()) {
                    return false;
                }
                if (hasSourceCurrent()) {
                    if (!getSourceCurrent().equals(other.getSourceCurrent())) {
                        return false;
                    }
                }
                if (hasTargetCurrent() != other.hasTargetCurrent()) {
                    return false;
                }
                if (hasTargetCurrent()) {
                    if (!getTargetCurrent().equals(other.getTargetCurrent())) {
                        return false;
                    }
                }
                if (hasLabel() != other.hasLabel()) {
                    return false;
                }
                if (hasLabel()) {
                    if (!getLabel().equals(other.getLabel())) {
                        return false;
                    }
                }
                if (hasHasChanges() != other.hasHasChanges()) {
                    return false;
                }
                if (hasHasChanges()) {
                    if (getHasChanges() != other.getHasChanges()) {
                        return false;
                    }
                }
                if (hasShouldSkip() != other.hasShouldSkip()) {
                    return false;
                }
                if (hasShouldSkip()) {
                    if (getShouldSkip() != other.getShouldSkip()) {
                        return false;
                    }
                }
                if (hasProcessed() != other.hasProcessed()) {
                    return false;
                }
                if (hasProcessed()) {
                    if (getProcessed() != other.getProcessed()) {
                        return false;
                    }
                }
                // Two messages with the same known fields but different unknown fields are not
                // equal.
                if (!getUnknownFields().equals(other.getUnknownFields())) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                // A value of 0 means not yet cached. A hash that really comes out as 0 is
                // recomputed on every call, which is still correct.
                if (memoizedHashCode != 0) {
                    return memoizedHashCode;
                }
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                if (hasTag()) {
                    // The field number is mixed in before the value, so equal values in different
                    // fields hash differently. Only present fields contribute, which keeps the
                    // hash consistent with equals.
                    hash = 37 * hash + 1;
                    hash = 53 * hash + getTag();
                }
                if (hasLastGoodPoint()) {
                    hash = 37 * hash + 2;
                    hash = 53 * hash + Internal.hashLong(getLastGoodPoint());
                }
                if (hasSourceCurrent()) {
                    hash = 37 * hash + 3;
                    hash = 53 * hash + getSourceCurrent().hashCode();
                }
                if (hasTargetCurrent()) {
                    hash = 37 * hash + 4;
                    hash = 53 * hash + getTargetCurrent().hashCode();
                }
                if (hasLabel()) {
                    hash = 37 * hash + 5;
                    hash = 53 * hash + getLabel().hashCode();
                }
                if (hasHasChanges()) {
                    hash = 37 * hash + 6;
                    hash = 53 * hash + Internal.hashBoolean(getHasChanges());
                }
                if (hasShouldSkip()) {
                    hash = 37 * hash + 7;
                    hash = 53 * hash + Internal.hashBoolean(getShouldSkip());
                }
                if (hasProcessed()) {
                    hash = 37 * hash + 8;
                    hash = 53 * hash + Internal.hashBoolean(getProcessed());
                }
                // Unknown fields are hashed because equals compares them.
                hash = 29 * hash + getUnknownFields().hashCode();
                memoizedHashCode = hash;
                return hash;
            }

            public static ActiveState parseFrom(final ByteBuffer data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(final ByteBuffer data,
                                                final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(final ByteString data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(
                    final ByteString data,
                    final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(final byte[] data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(
                    final byte[] data,
                    final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(final InputStream input) throws IOException {
                // This wrapper lets read failures surface as IOException instead of being wrapped
                // in a protobuf exception.
                return GeneratedMessage.parseWithIOException(PARSER, input);
            }

            public static ActiveState parseFrom(
                    final InputStream input,
                    final ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
            }

            /**
             * Reads a varint length prefix first and then exactly that many bytes. This allows
             * several messages to be stored back to back in one stream.
             */
            public static ActiveState parseDelimitedFrom(final InputStream input) throws IOException {
                return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
            }

            public static ActiveState parseDelimitedFrom(
                    final InputStream input,
                    final ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
            }

            public static ActiveState parseFrom(final CodedInputStream input) throws IOException {
                return GeneratedMessage.parseWithIOException(PARSER, input);
            }

            public static ActiveState parseFrom(
                    final CodedInputStream input,
                    final ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
            }

            @Override
            public Builder newBuilderForType() {
                return newBuilder();
            }

            public static Builder newBuilder() {
                // The default instance yields an empty Builder, so every new builder starts with
                // no presence bits set.
                return DEFAULT_INSTANCE.toBuilder();
            }

            public static Builder newBuilder(ActiveState prototype) {
                // The prototype's set fields and unknown fields are copied into a fresh builder.
                // The prototype itself is left as it is.
                return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }

            @Override
            public Builder toBuilder() {
                // The default instance has nothing to merge, so it skips the mergeFrom pass.
                return this == DEFAULT_INSTANCE
                        ? new Builder() : new Builder().mergeFrom(this);
            }

            @Override
            protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
                Builder builder = new Builder(parent);
                return builder;
            }
			/**
			 * <code>optional bool processed = 8;</code>
			 * @return Whether the processed field is set.
			 */
			@Override
			public boolean hasProcessed() {
				return ((bitField0_ & 0x00000080) != 0);
			}
			/**
			 * <code>optional bool processed = 8;</code>
			 * @return The processed.
			 */
			@Override
			public boolean getProcessed() {
				return processed_;
			}

			private byte memoizedIsInitialized = -1;
			private static final ActiveState DEFAULT_INSTANCE;

            public static Parser<ActiveState> parser() {
                return PARSER;
            }
			private static final Parser<ActiveState> PARSER;

            public Parser<ActiveState> getParserForType() {
                return PARSER;
            }

            public ActiveState
            getDefaultInstanceForType() {
                return DEFAULT_INSTANCE;
            }

			static {
				RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "",
						"ActiveState");
				DEFAULT_INSTANCE = new ActiveState();
				PARSER = new AbstractParser<ActiveState>() {
					@Override
					public ActiveState parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
							throws InvalidProtocolBufferException {
						ActiveState.Builder builder = ActiveState.newBuilder();
						try {
							builder.mergeFrom(input, extensionRegistry);
						} catch (InvalidProtocolBufferException e) {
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

			@Override
			public final boolean isInitialized() {
				byte isInitialized = memoizedIsInitialized;
				if (isInitialized == 1) return true;
				if (isInitialized == 0) return false;

				memoizedIsInitialized = 1;
				return true;
			}}

        public static final int SOURCE_BASE_FIELD_NUMBER = 2;}}
