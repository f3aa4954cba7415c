package com.ralvidex.nbr.controller.nas.state;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilder;

import java.io.IOException;
import java.util.List;

public final class StoredStateProtocol extends GeneratedFile {

    /**
     * Read access shared by FolderState and its Builder. Getters return defaults for absent fields
     * (empty string, 0, the shared ActiveState default, NONE for the action), so only the has*()
     * methods tell an absent field from a default one.
     */
    public interface FolderStateOrBuilder extends
            // @@protoc_insertion_point(interface_extends:StoredStateProtocol.FolderState)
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
         * <code>optional string sourceBase = 2;</code>
         * @return Whether the sourceBase field is set.
         */
        boolean hasSourceBase();
        /**
         * <code>optional string sourceBase = 2;</code>
         * @return The sourceBase.
         */
        String getSourceBase();
        /**
         * <code>optional string sourceBase = 2;</code>
         * @return The bytes for sourceBase.
         */
        ByteString
        getSourceBaseBytes();

        /**
         * <code>optional string targetBase = 3;</code>
         * @return Whether the targetBase field is set.
         */
        boolean hasTargetBase();
        /**
         * <code>optional string targetBase = 3;</code>
         * @return The targetBase.
         */
        String getTargetBase();
        /**
         * <code>optional string targetBase = 3;</code>
         * @return The bytes for targetBase.
         */
        ByteString
        getTargetBaseBytes();

        /**
         * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
         * @return Whether the active field is set.
         */
        boolean hasActive();
        /**
         * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
         * @return The active.
         */
        FolderState.ActiveState getActive();
        /**
         * <code>optional .StoredStateProtocol.FolderState.ActiveState Active = 5;</code>
         */
        FolderState.ActiveStateOrBuilder getActiveOrBuilder();

        /**
         * <code>optional .StoredStateProtocol.FolderState.BaseAction FolderBaseAction = 6;</code>
         * @return Whether the folderBaseAction field is set.
         */
        boolean hasFolderBaseAction();
        /**
         * <code>optional .StoredStateProtocol.FolderState.BaseAction FolderBaseAction = 6;</code>
         * @return The folderBaseAction.
         */
        FolderState.BaseAction getFolderBaseAction();

        /**
         * <code>optional string folderBaseId = 7;</code>
         * @return Whether the folderBaseId field is set.
         */
        boolean hasFolderBaseId();
        /**
         * <code>optional string folderBaseId = 7;</code>
         * @return The folderBaseId.
         */
        String getFolderBaseId();
        /**
         * <code>optional string folderBaseId = 7;</code>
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
         * <code>optional int64 fullCount = 10;</code>
         * @return Whether the fullCount field is set.
         */
        boolean hasFullCount();
        /**
         * <code>optional int64 fullCount = 10;</code>
         * @return The fullCount.
         */
        long getFullCount();

        /**
         * <code>optional int64 fullCapacity = 11;</code>
         * @return Whether the fullCapacity field is set.
         */
        boolean hasFullCapacity();
        /**
         * <code>optional int64 fullCapacity = 11;</code>
         * @return The fullCapacity.
         */
        long getFullCapacity();
    }
    /**
     * Protobuf type {@code StoredStateProtocol.FolderState}
     */
    public static final class FolderState extends
            GeneratedMessage implements
            // @@protoc_insertion_point(message_implements:StoredStateProtocol.FolderState)
            FolderStateOrBuilder {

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
            }

        }

        /**
         * Presence bits of the built message, same layout as in the Builder.
         */
        private int bitField0_;
        /**
         * Holds either a String or a ByteString; volatile so a form stored by one thread is seen
         * whole by others.
         */
        private volatile Object uuid_ = "";

        private volatile Object sourceBase_ = "";

        private volatile Object targetBase_ = "";

        private ActiveState active_;

        private int folderBaseAction_ = 0;

        private volatile Object folderBaseId_ = "";

        private long count_ = 0L;

        private long capacity_ = 0L;

        private long fullCount_ = 0L;

        private long fullCapacity_ = 0L;

        /**
         * Read access to the nested ActiveState carried in field 5 (Active) of FolderState.
         */
        public interface ActiveStateOrBuilder extends
                // @@protoc_insertion_point(interface_extends:StoredStateProtocol.FolderState.ActiveState)
                MessageOrBuilder {

            /**
             * @return Whether the tag field is set.
             */
            boolean hasTag();
            /**
             * @return The tag.
             */
            int getTag();

            /**
             * @return Whether the lastGoodPoint field is set.
             */
            boolean hasLastGoodPoint();
            /**
             * @return The lastGoodPoint.
             */
            long getLastGoodPoint();

            /**
             * @return Whether the sourceCurrent field is set.
             */
            boolean hasSourceCurrent();
            /**
             * @return The sourceCurrent.
             */
            String getSourceCurrent();
            /**
             * @return The bytes for sourceCurrent.
             */
            ByteString
            getSourceCurrentBytes();

            /**
             * @return Whether the targetCurrent field is set.
             */
            boolean hasTargetCurrent();
            /**
             * @return The targetCurrent.
             */
            String getTargetCurrent();
            /**
             * @return The bytes for targetCurrent.
             */
            ByteString
            getTargetCurrentBytes();

            /**
             * @return Whether the label field is set.
             */
            boolean hasLabel();
            /**
             * @return The label.
             */
            String getLabel();
            /**
             * @return The bytes for label.
             */
            ByteString
            getLabelBytes();

            /**
             * @return Whether the hasChanges field is set.
             */
            boolean hasHasChanges();
            /**
             * @return The hasChanges.
             */
            boolean getHasChanges();

            /**
             * @return Whether the shouldSkip field is set.
             */
            boolean hasShouldSkip();
            /**
             * @return The shouldSkip.
             */
            boolean getShouldSkip();

            /**
             * @return Whether the processed field is set.
             */
            boolean hasProcessed();
            /**
             * @return The processed.
             */
            boolean getProcessed();
        }

        public static FolderState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Shared empty instance; mergeFrom(FolderState) compares against it by identity, and
         * getActive() returns ActiveState's counterpart for an unset field.
         */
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

    }

    /**
     * Descriptor and accessor table shared by FolderState and its Builder for reflective field
     * access.
     */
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
        boolean getAllowRetainCompression();
    }
}
