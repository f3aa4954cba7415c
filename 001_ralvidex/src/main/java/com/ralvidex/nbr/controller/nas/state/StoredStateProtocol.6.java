package com.ralvidex.nbr.controller.nas.state;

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
    private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable;

    /**
     * A read view shared by FolderState and its Builder. Each has method reports whether the field
     * was set, which a default value such as 0 or "" cannot show.
     */
    public interface FolderStateOrBuilder extends MessageOrBuilder {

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

        boolean hasActive();

        FolderState.ActiveState getActive();

        FolderState.ActiveStateOrBuilder getActiveOrBuilder();

        boolean hasFolderBaseAction();

        FolderState.BaseAction getFolderBaseAction();

        boolean hasFolderBaseId();

        String getFolderBaseId();

        ByteString
                getFolderBaseIdBytes();

        boolean hasCount();

        long getCount();

        boolean hasCapacity();

        long getCapacity();

        boolean hasFullCount();

        long getFullCount();

        boolean hasFullCapacity();

        long getFullCapacity();
    }
    public static final class ExecutionState extends GeneratedMessage implements ExecutionStateOrBuilder {
        private int bitField0_;

        public static final class ActiveState extends GeneratedMessage implements ActiveStateOrBuilder {
            /**
             * Presence bits of the built message: 0x01 step through 0x20 rollbackPoint, 0x40
             * currentBlockSize, 0x80 createdSnapshotMillis. The repeated folders have no bit here,
             * unlike in the Builder.
             */
            private int bitField0_;

            private int step_ = 0;

            private boolean firstRun_ = false;

            private boolean mappingCompleted_ = false;

            private int remoteCallIndex_ = 0;

            /**
             * Holds either a String or undecoded ByteString, which is why it is typed Object.
             */
            private volatile Object recoveryPoint_ = "";

            private volatile Object rollbackPoint_ = "";
            private List<FolderState> currentFolders_;

            private int currentBlockSize_ = 0;

            private long createdSnapshotMillis_ = 0L;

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
                }

            }

        }

    }

}
