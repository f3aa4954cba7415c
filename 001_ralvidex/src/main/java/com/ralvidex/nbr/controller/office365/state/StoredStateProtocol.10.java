package com.ralvidex.nbr.controller.office365.state;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class StoredStateProtocol extends GeneratedFile {
    private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable;

    public interface DiskStateOrBuilder extends MessageOrBuilder {

        boolean hasUuid();

        String getUuid();

        ByteString
        getUuidBytes();

        boolean hasSourceBase();

        String getSourceBase();

        ByteString
        getSourceBaseBytes();

        boolean hasTargetBase();

        String getTargetBase();

        ByteString
        getTargetBaseBytes();

        boolean hasDiskBaseId();

        String getDiskBaseId();

        ByteString
        getDiskBaseIdBytes();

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

        DiskState.ActiveStateOrBuilder getActiveOrBuilder();
    }

    public static final class ExecutionState extends GeneratedMessage implements ExecutionStateOrBuilder {
        private int bitField0_;

        public static final class ActiveBackupState extends GeneratedMessage implements ActiveBackupStateOrBuilder {
            private static final ActiveBackupState DEFAULT_INSTANCE;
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
        }

        // backup = 1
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

        // previous_recovery_point = 3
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
            }
        }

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

    }

}
