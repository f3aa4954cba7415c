package com.ralvidex.nbr.controller.nas.state;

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
import java.util.Objects;

/**
 * Container for the generated message types of the stored-state protocol and their descriptors.
 */
public final class StoredStateProtocol extends GeneratedFile {

    /**
     * Persisted execution state: repeated folders (field 1), optional active (2) and backup (3)
     * sub-messages, and optional scalars in fields 4 to 8. Instances are immutable once built, so
     * the memo fields below are safe to fill in lazily.
     */
    public static final class ExecutionState extends GeneratedMessage implements ExecutionStateOrBuilder {
        /**
         * Presence bits for the optional fields: 0x1 active, 0x2 backup, 0x4 reverseConnectMode,
         * 0x8 persistentHash, 0x10 previousRecoveryPoint, 0x20 previousBlockSize, 0x40
         * allowRetainCompression. The repeated folders field has no bit here.
         */
        private int bitField0_;
        private List<FolderState> folders_;

        private ActiveState active_;

        private ActiveBackupState backup_;

        private boolean reverseConnectMode_ = false;

        private ByteString persistentHash_ = ByteString.EMPTY;

        /**
         * Holds either a String or the raw ByteString read from the wire (the parser stores
         * bytes), so every reader must handle both types.
         */
        private volatile Object previousRecoveryPoint_ = "";

        private int previousBlockSize_ = 0;

        private boolean allowRetainCompression_ = false;

        /**
         * Tri-state cache: -1 means not yet computed, 0 means not initialized, 1 means
         * initialized.
         */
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
            private ByteString persistentHash_ = ByteString.EMPTY;
            private Object previousRecoveryPoint_ = "";
            private int previousBlockSize_;
            private boolean allowRetainCompression_;
        }

        private static final ExecutionState DEFAULT_INSTANCE;

        private static final Parser<ExecutionState> PARSER;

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
    }

    private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable;
}
