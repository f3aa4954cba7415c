package com.ralvidex.nbr.controller.office365.state;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.Objects;

/**
 * Holds the descriptor and the reflection accessor table shared by ActiveBackupState and its
 * Builder.
 */
public final class StoredStateProtocol extends GeneratedFile {
    private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable;

    public static final class ExecutionState extends GeneratedMessage implements ExecutionStateOrBuilder {
        private int bitField0_;
        private static final ExecutionState DEFAULT_INSTANCE;

        /**
         * A stored record of one active backup. Ten optional fields, each with presence tracked in
         * bitField0_.
         */
        public static final class ActiveBackupState extends GeneratedMessage implements ActiveBackupStateOrBuilder {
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
                }
            }

            /**
             * Text fields hold either a String or a ByteString, and the stored form may be swapped
             * for a converted one. volatile makes such a swap visible to other threads reading the
             * message.
             */
            private volatile Object backupId_ = "";
            private volatile Object pointId_ = "";
            private volatile Object config_ = "";
            /**
             * backupType and metadata are never swapped between forms, so they are not volatile.
             */
            private int backupType_ = 0;
            private volatile Object sourceCartridgeUuid_ = "";
            private volatile Object targetCartridgeUuid_ = "";
            private volatile Object statistics_ = "";
            private ByteString metadata_ = ByteString.EMPTY;
            private volatile Object name_ = "";
            private volatile Object instanceType_ = "";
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
        }
    }
}
