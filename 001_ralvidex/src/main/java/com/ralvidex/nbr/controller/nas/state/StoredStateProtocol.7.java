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
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holds the descriptor and reflection accessor table that ActiveBackupState returns from
 * getDescriptor and internalGetFieldAccessorTable.
 */
public final class StoredStateProtocol extends GeneratedFile {

    private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
    private static final
            GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable;

    /**
     * Outer message that nests ActiveState and ActiveBackupState. Its own bitField0_ and
     * memoizedIsInitialized follow the same conventions as in ActiveBackupState below.
     */
    public static final class ExecutionState extends GeneratedMessage implements ExecutionStateOrBuilder {
        private int bitField0_;

        private byte memoizedIsInitialized = -1;
        private static final ExecutionState DEFAULT_INSTANCE;
        private static final Parser<ExecutionState> PARSER;

        /**
         * Only the shared default instance and parser are declared here, so getDefaultInstance and
         * parser() return the same objects on every call.
         */
        public static final class ActiveState extends GeneratedMessage implements ActiveStateOrBuilder {

            private static final ActiveState DEFAULT_INSTANCE;

            public static ActiveState getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            private static final Parser<ActiveState> PARSER;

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
        }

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

            ByteString getTargetCartridgeUuidBytes();

        }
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
            }

        }

    }
}
