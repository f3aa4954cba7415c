package com.ralvidex.nbr.controller.office365.state;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.RepeatedFieldBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class StoredStateProtocol extends GeneratedFile {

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

        DiskState.ActiveStateOrBuilder getActiveOrBuilder();
    }

    /**
     * Protobuf type {@code StoredStateProtocol.ExecutionState}
     */
    public static final class ExecutionState extends
            GeneratedMessage implements
            // @@protoc_insertion_point(message_implements:StoredStateProtocol.ExecutionState)
            ExecutionStateOrBuilder {

        private int bitField0_;

        /**
         * Protobuf type {@code StoredStateProtocol.ExecutionState.ActiveState}
         */
        public static final class ActiveState extends
                GeneratedMessage implements
                // @@protoc_insertion_point(message_implements:StoredStateProtocol.ExecutionState.ActiveState)
                ActiveStateOrBuilder {

            private int bitField0_;

            private int step_ = 0;

            private boolean firstRun_ = false;

            private boolean mappingCompleted_ = false;

            private int remoteCallIndex_ = 0;

            @SuppressWarnings("serial")
            private volatile Object recoveryPoint_ = "";

            @SuppressWarnings("serial")
            private volatile Object rollbackPoint_ = "";

            @SuppressWarnings("serial")
            private List<DiskState> currentDisks_;

            private int currentBlockSize_ = 0;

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
                }
            }

            // @@protoc_insertion_point(builder_scope:StoredStateProtocol.ExecutionState.ActiveState)
        }

    }

    private static final Descriptors.Descriptor
            internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
    private static final
    GeneratedMessage.FieldAccessorTable
            internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable;

}
