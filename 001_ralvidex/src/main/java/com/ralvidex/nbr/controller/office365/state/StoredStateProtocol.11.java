package com.ralvidex.nbr.controller.office365.state;
import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.SingleFieldBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class StoredStateProtocol extends GeneratedFile {

    private static final Descriptors.FileDescriptor descriptor;

    /**
     * Read access shared by a disk message and its builder. Each has method reports whether the
     * field was set, because the getter returns a default value when it was not.
     */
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
        StoredStateProtocol.DiskState.BaseAction getDiskBaseAction();

        boolean hasCount();
        long getCount();

        boolean hasCapacity();
        long getCapacity();

        boolean hasFullCount();
        long getFullCount();

        boolean hasFullCapacity();
        long getFullCapacity();

        boolean hasActive();
        StoredStateProtocol.DiskState.ActiveState getActive();
        StoredStateProtocol.DiskState.ActiveStateOrBuilder getActiveOrBuilder();
    }

    /**
     * Stored execution state with an optional backup, a list of disks, flags, a hash, a block size
     * and an active state. Instances are built through Builder or parsed through PARSER.
     */
    public static final class ExecutionState extends GeneratedMessage implements ExecutionStateOrBuilder {

        /**
         * Presence bits for the optional fields. They let an explicitly set false, 0 or empty
         * value be told apart from an unset one.
         */
        private int bitField0_;
        private StoredStateProtocol.ActiveBackupState backup_;
        /**
         * Holds either a String or the raw UTF-8 ByteString. It is volatile so that a cached
         * conversion written by one thread is fully visible to others.
         */
        private volatile Object previousRecoveryPoint_ = "";
        private List<StoredStateProtocol.DiskState> disks_;
        private boolean reverseConnectMode_ = false;
        private boolean allowRetainCompression_ = false;
        private ByteString persistentHash_ = ByteString.EMPTY;
        private int previousBlockSize_ = 0;
        private ActiveState active_;

        private static final StoredStateProtocol.ExecutionState DEFAULT_INSTANCE;
        private static final Parser<StoredStateProtocol.ExecutionState> PARSER;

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

        public static final class Builder extends GeneratedMessage.Builder<ExecutionState.Builder> implements ExecutionStateOrBuilder {

            /**
             * Bits: 1 backup, 2 previousRecoveryPoint, 4 disks_ is a private mutable list, 8
             * reverseConnectMode, 16 allowRetainCompression, 32 persistentHash, 64
             * previousBlockSize, 128 active. Bit 4 is about ownership, not presence.
             */
            private int bitField0_;
            private StoredStateProtocol.ActiveBackupState backup_;
            private SingleFieldBuilder<StoredStateProtocol.ActiveBackupState, StoredStateProtocol.ActiveBackupState.Builder, StoredStateProtocol.ActiveBackupStateOrBuilder> backupBuilder_;
            private Object previousRecoveryPoint_ = "";
            private List<StoredStateProtocol.DiskState> disks_ = Collections.emptyList();
            private RepeatedFieldBuilder<StoredStateProtocol.DiskState, StoredStateProtocol.DiskState.Builder, StoredStateProtocol.DiskStateOrBuilder> disksBuilder_;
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

            public StoredStateProtocol.ActiveBackupState getBackup() {
                if (backupBuilder_ == null) {
                    return backup_ == null ? StoredStateProtocol.ActiveBackupState.getDefaultInstance() : backup_;
                } else {
                    return backupBuilder_.getMessage();
                }
            }

            public StoredStateProtocol.ExecutionState.Builder setBackup(StoredStateProtocol.ActiveBackupState value) {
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

            public StoredStateProtocol.ExecutionState.Builder setBackup(StoredStateProtocol.ActiveBackupState.Builder builderForValue) {
                if (backupBuilder_ == null) {
                    backup_ = builderForValue.build();
                } else {
                    backupBuilder_.setMessage(builderForValue.build());
                }

                bitField0_ |= 1;
                onChanged();
                return this;
            }

            public StoredStateProtocol.ExecutionState.Builder mergeBackup(StoredStateProtocol.ActiveBackupState value) {
                if (backupBuilder_ == null) {
                    // The field is merged field by field only when a non-default value is already
                    // present. Otherwise the incoming message simply replaces it, which avoids
                    // building a sub-builder just to merge into an empty value.
                    if ((bitField0_ & 1) != 0 && backup_ != null && backup_ != StoredStateProtocol.ActiveBackupState.getDefaultInstance()) {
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

            public StoredStateProtocol.ActiveBackupState.Builder getBackupBuilder() {
                bitField0_ |= 1;
                onChanged();
                return (StoredStateProtocol.ActiveBackupState.Builder)internalGetBackupFieldBuilder().getBuilder();
            }

            public StoredStateProtocol.ActiveBackupStateOrBuilder getBackupOrBuilder() {
                if (backupBuilder_ != null) {
                    return (StoredStateProtocol.ActiveBackupStateOrBuilder)backupBuilder_.getMessageOrBuilder();
                } else {
                    return backup_ == null ? StoredStateProtocol.ActiveBackupState.getDefaultInstance() : backup_;
                }
            }

            private SingleFieldBuilder<StoredStateProtocol.ActiveBackupState, StoredStateProtocol.ActiveBackupState.Builder, StoredStateProtocol.ActiveBackupStateOrBuilder> internalGetBackupFieldBuilder() {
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
        }
    }

    /**
     * The file descriptor that the message descriptors in this file are resolved from.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

}
