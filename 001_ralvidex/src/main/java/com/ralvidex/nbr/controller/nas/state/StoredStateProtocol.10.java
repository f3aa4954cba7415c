package com.ralvidex.nbr.controller.nas.state;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.SingleFieldBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holds the message types for stored execution state and the file descriptor that describes them.
 */
public final class StoredStateProtocol extends GeneratedFile {
    private static final com.google.protobuf.Descriptors.FileDescriptor descriptor;

    /**
     * Read view shared by FolderState messages and their builders. Each has method reports whether
     * the field was set. The plain getter returns a default when the field is unset.
     */
    public interface FolderStateOrBuilder extends MessageOrBuilder {

        boolean hasUuid();

        String getUuid();

        ByteString getUuidBytes();

        boolean hasSourceBase();

        String getSourceBase();

        ByteString getSourceBaseBytes();

        boolean hasTargetBase();

        String getTargetBase();

        ByteString getTargetBaseBytes();

        boolean hasActive();

        FolderState.ActiveState getActive();

        FolderState.ActiveStateOrBuilder getActiveOrBuilder();

        boolean hasFolderBaseAction();

        FolderState.BaseAction getFolderBaseAction();

        boolean hasFolderBaseId();

        String getFolderBaseId();

        ByteString getFolderBaseIdBytes();

        boolean hasCount();

        long getCount();

        boolean hasCapacity();

        long getCapacity();

        boolean hasFullCount();

        long getFullCount();

        boolean hasFullCapacity();

        long getFullCapacity();
    }

    /**
     * Stored execution state: a list of folder states, optional active and backup sub-messages,
     * and scalar settings. bitField0_ records which optional fields were set.
     */
    public static final class ExecutionState extends GeneratedMessage implements ExecutionStateOrBuilder {
        private int bitField0_;

        private List<FolderState> folders_;

        private ActiveState active_;

        private ActiveBackupState backup_;

        /**
         * Read view for the backup sub-message. Each string field can also be read as raw bytes
         * through its Bytes getter.
         */
        public interface ActiveBackupStateOrBuilder extends MessageOrBuilder {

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

            ByteString getTargetCartridgeUuidBytes();
        }

        private boolean reverseConnectMode_ = false;

        private ByteString persistentHash_ = ByteString.EMPTY;

        /**
         * Holds either a String or a ByteString. Each getter converts on demand and may swap the
         * stored form, so code must never assume which type it holds.
         */
        private volatile Object previousRecoveryPoint_ = "";

        private int previousBlockSize_ = 0;

        private boolean allowRetainCompression_ = false;

        private static final ExecutionState DEFAULT_INSTANCE;

        private static final Parser<ExecutionState> PARSER;

        /**
         * Mutable builder for ExecutionState. Setters return this so calls can be chained, and
         * each change calls onChanged().
         */
        public static final class Builder extends GeneratedMessage.Builder<ExecutionState.Builder>
                implements ExecutionStateOrBuilder {

            /**
             * Bit 0x1 means folders_ is this builder's own mutable copy, not that the field is
             * present. Bits 0x2 to 0x80 record presence of active, backup, reverseConnectMode,
             * persistentHash, previousRecoveryPoint, previousBlockSize and allowRetainCompression,
             * in that order.
             */
            private int bitField0_;

            private List<FolderState> folders_ = Collections.emptyList();

            private RepeatedFieldBuilder<FolderState, FolderState.Builder, FolderStateOrBuilder> foldersBuilder_;

            private ActiveState active_;

            private SingleFieldBuilder<ActiveState, ActiveState.Builder,
                    ActiveStateOrBuilder> activeBuilder_;

            private ActiveBackupState backup_;

            private SingleFieldBuilder<ActiveBackupState, ActiveBackupState.Builder,
                    ActiveBackupStateOrBuilder> backupBuilder_;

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
            }

        }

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

    }

    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
