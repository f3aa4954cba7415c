/*
 * Defines protocol-buffer-lite message classes for a stored execution state. The root
 * ExecutionState holds a repeated list of FolderState entries, an optional
 * ExecutionState.ActiveState (which has its own FolderState list), an optional ActiveBackupState
 * and a few scalar fields; each FolderState may carry a FolderState.ActiveState and a BaseAction
 * enum. Every message follows one pattern: the static PARSER runs a private constructor that reads
 * wire tags into fields and presence bits, writeTo and getSerializedSize emit present fields in
 * field-number order, and a nested Builder collects values and hands them to a new immutable
 * message in buildPartial. Unrecognised input fields are kept as raw bytes and written back, so
 * they survive a read-then-write round trip. Builder.build rejects any tree in which a FolderState
 * lacks its uuid.
 */
package com.ralvidex.nbr.controller.nas.state;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for the message types. It has no instances and no state of its own, and every type below
 * is a static nested class.
 */
public final class StoredStateProtocol {
    /**
     * Private so the holder cannot be instantiated from outside.
     */
    private StoredStateProtocol() {
    }

    /**
     * The body is empty: none of the messages below declares extensions, so nothing is added to
     * the registry passed in.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    /**
     * Read-only view shared by ExecutionState and its Builder, so code that only reads can accept
     * either. Each hasX reports whether the field was set explicitly; getX returns the default
     * (empty list, default instance, false, empty bytes, empty string or 0) when it was not.
     */
    public interface ExecutionStateOrBuilder extends MessageLiteOrBuilder {
        List<FolderState> getFoldersList();

        /**
         * An index outside 0..getFoldersCount()-1 throws IndexOutOfBoundsException from the
         * backing List.
         */
        FolderState getFolders(final int index);

        int getFoldersCount();

        boolean hasActive();

        /**
         * Refers to ExecutionState.ActiveState, which is a different class from the
         * FolderState.ActiveState of the same simple name.
         */
        ExecutionState.ActiveState getActive();

        boolean hasBackup();

        ExecutionState.ActiveBackupState getBackup();

        boolean hasReverseConnectMode();

        /**
         * Returns false both when the field is explicitly false and when it is absent;
         * hasReverseConnectMode tells the two cases apart.
         */
        boolean getReverseConnectMode();

        boolean hasPersistentHash();

        ByteString getPersistentHash();

        boolean hasPreviousRecoveryPoint();

        /**
         * The String and ByteString getters read the same stored value; one decodes it as UTF-8
         * and the other encodes it.
         */
        String getPreviousRecoveryPoint();

        ByteString getPreviousRecoveryPointBytes();

        boolean hasPreviousBlockSize();

        int getPreviousBlockSize();
    }

    /**
     * Read-only view shared by FolderState and its Builder. uuid is the only field the messages
     * treat as required: isInitialized is false when it is absent.
     */
    public interface FolderStateOrBuilder extends MessageLiteOrBuilder {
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

        /**
         * Refers to FolderState.ActiveState, the per-folder nested state, and not to
         * ExecutionState.ActiveState.
         */
        FolderState.ActiveState getActive();

        boolean hasFolderBaseAction();

        /**
         * Returns BaseAction.NONE when the field was never set or when the input held an enum
         * number with no matching constant.
         */
        FolderState.BaseAction getFolderBaseAction();

        boolean hasFolderBaseId();

        String getFolderBaseId();

        ByteString getFolderBaseIdBytes();
    }

    /**
     * Immutable root message. Presence bits in bitField0_: active 0x1, backup 0x2,
     * reverseConnectMode 0x4, persistentHash 0x8, previousRecoveryPoint 0x10, previousBlockSize
     * 0x20. The repeated folders list has no bit and counts as present when it is non-empty. The
     * Builder numbers the same fields one bit higher because it uses 0x1 to track ownership of its
     * list.
     */
    public static final class ExecutionState extends GeneratedMessageLite implements ExecutionStateOrBuilder {
        /**
         * Shared instance with every field at its default and no presence bits set. It is built
         * once in the static block, and Builder.mergeFrom compares against it by identity to skip
         * no-op merges.
         */
        private static final ExecutionState defaultInstance;
        private static final long serialVersionUID = 0L;
        /**
         * Field numbers as they appear on the wire. A tag is (fieldNumber << 3) | wireType, so
         * field 1 sent length-delimited (wire type 2) arrives as tag 10 in the parsing
         * constructor.
         */
        public static final int FOLDERS_FIELD_NUMBER = 1;
        public static final int ACTIVE_FIELD_NUMBER = 2;
        public static final int BACKUP_FIELD_NUMBER = 3;
        public static final int REVERSE_CONNECT_MODE_FIELD_NUMBER = 4;
        public static final int PERSISTENT_HASH_FIELD_NUMBER = 5;
        public static final int PREVIOUS_RECOVERY_POINT_FIELD_NUMBER = 6;
        public static final int PREVIOUS_BLOCK_SIZE_FIELD_NUMBER = 7;
        /**
         * All static parseFrom and parseDelimitedFrom overloads route through this parser.
         * AbstractParser supplies the byte-array, stream and delimited entry points on top of
         * parsePartialFrom.
         */
        public static Parser<ExecutionState> PARSER = new AbstractParser<ExecutionState>() {
            // Does not check isInitialized itself, so a message with a FolderState missing its
            // uuid can come back from this method. The library's parseFrom wrappers perform that
            // check afterward.
            public ExecutionState parsePartialFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ExecutionState(input, extensionRegistry);
            }
        };
        /**
         * Raw bytes of every field this class did not recognise, in input order. writeTo appends
         * them after the known fields, and their length counts toward getSerializedSize.
         */
        private final ByteString unknownFields;
        /**
         * Not final because Builder.buildPartial assigns it after the constructor returns.
         */
        private int bitField0_;
        /**
         * Always unmodifiable once construction ends: the shared empty list by default, a wrapped
         * ArrayList after parsing, or the list handed over by Builder.buildPartial.
         */
        private List<FolderState> folders_;
        private ActiveState active_;
        private ActiveBackupState backup_;
        private boolean reverseConnectMode_;
        private ByteString persistentHash_;
        /**
         * Holds either a String or a UTF-8 ByteString. The two getters convert between forms on
         * demand and store the converted value back here.
         */
        private Object previousRecoveryPoint_;
        private int previousBlockSize_;
        /**
         * -1 means not yet computed, 0 means false and 1 means true; isInitialized fills it on the
         * first call.
         */
        private byte memoizedIsInitialized;
        /**
         * -1 until getSerializedSize first runs. The message does not change after construction,
         * so the cached byte count stays valid.
         */
        private int memoizedSerializedSize;

        /**
         * Used only by Builder.buildPartial, which assigns the field values and bitField0_ right
         * after this returns. Unknown fields are taken from the builder here.
         */
        private ExecutionState(final GeneratedMessageLite.Builder builder) {
            super(builder);
            memoizedIsInitialized = -1;
            memoizedSerializedSize = -1;
            unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only to create defaultInstance. Fields stay at Java defaults until the static block
         * calls initFields; the flag argument only selects this overload.
         */
        private ExecutionState(final boolean noInit) {
            memoizedIsInitialized = -1;
            memoizedSerializedSize = -1;
            unknownFields = ByteString.EMPTY;
        }

        public static ExecutionState getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Instance form of getDefaultInstance; it returns the same shared object.
         */
        public ExecutionState getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Reads tag/value pairs until the input ends or parseUnknownField reports an end-group
         * tag. Values go straight into this new message. A field seen twice keeps the last scalar
         * value, appends to folders, or merges nested messages field by field.
         */
        private ExecutionState(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            memoizedIsInitialized = -1;
            memoizedSerializedSize = -1;
            // Defaults must be in place before the loop, because fields missing from the input are
            // never assigned inside it.
            initFields();
            // Local flag word. Bit 0x1 means folders_ was replaced by a fresh ArrayList during
            // this parse, so the first folder entry allocates the list and the finally block knows
            // to wrap it.
            int mutable_bitField0_ = 0;
            // Unrecognised fields are re-encoded into this in-memory buffer as they are skipped,
            // so they can later be written back unchanged.
            final ByteString.Output unknownFieldsOutput = ByteString.newOutput();
            final CodedOutputStream unknownFieldsCodedOutput = CodedOutputStream.newInstance(unknownFieldsOutput);
            try {
                boolean done;
                for (done = false; !done; ) {
                    final int tag = input.readTag();
                    ByteString bs;
                    switch (tag) {
                        // readTag returns 0 at the end of the input, which ends the loop normally.
                        case 0: {
                            done = true;
                            continue;
                        }
                        // Tag 10 = field 1, wire type 2. Each occurrence appends one FolderState.
                        // The list is created on the first occurrence, so input without folders
                        // keeps the shared empty list.
                        case 10: {
                            if ((mutable_bitField0_ & 0x1) != 0x1) {
                                folders_ = new ArrayList<FolderState>();
                                mutable_bitField0_ |= 0x1;
                            }
                            // The nested message is parsed from the length-prefixed bytes that
                            // follow the tag. It is not checked for a uuid here; the outer
                            // parseFrom checks the whole tree through isInitialized.
                            folders_.add(input.readMessage(FolderState.PARSER, extensionRegistry));
                            continue;
                        }
                        // Tag 18 = field 2, wire type 2. If active was already read, the earlier
                        // value is turned into a builder and the new one merged over it, so two
                        // partial occurrences combine field by field instead of the second
                        // replacing the first.
                        case 18: {
                            ActiveState.Builder subBuilder = null;
                            if ((bitField0_ & 0x1) == 0x1) {
                                subBuilder = active_.toBuilder();
                            }
                            active_ = input.readMessage(ActiveState.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(active_);
                                active_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x1;
                            continue;
                        }
                        // Tag 26 = field 3. Same merge-on-repeat handling as active, keyed on
                        // presence bit 0x2.
                        case 26: {
                            ActiveBackupState.Builder subBuilder = null;
                            if ((bitField0_ & 0x2) == 0x2) {
                                subBuilder = backup_.toBuilder();
                            }
                            backup_ = input.readMessage(ActiveBackupState.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(backup_);
                                backup_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x2;
                            continue;
                        }
                        // Tag 32 = field 4, wire type 0 (varint), read as a bool.
                        case 32: {
                            bitField0_ |= 0x4;
                            reverseConnectMode_ = input.readBool();
                            continue;
                        }
                        // Tag 42 = field 5, wire type 2. The raw bytes are stored as they arrive.
                        case 42: {
                            bitField0_ |= 0x8;
                            persistentHash_ = input.readBytes();
                            continue;
                        }
                        // Tag 50 = field 6. The bytes are stored undecoded and only turned into a
                        // String by getPreviousRecoveryPoint, so invalid UTF-8 does not fail the
                        // parse.
                        case 50: {
                            bs = input.readBytes();
                            bitField0_ |= 0x10;
                            previousRecoveryPoint_ = bs;
                            continue;
                        }
                        // Tag 56 = field 7, a varint read as unsigned 32-bit into a Java int.
                        case 56: {
                            bitField0_ |= 0x20;
                            previousBlockSize_ = input.readUInt32();
                            continue;
                        }
                        // Any other tag, including a known field number sent with an unexpected
                        // wire type, is copied into the unknown-field buffer. A false return means
                        // an end-group tag was reached, which ends this message.
                        default: {
                            if (!parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
                                done = true;
                                continue;
                            }
                            continue;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partial message is attached so Builder.mergeFrom(CodedInputStream, ...) can
                // still merge whatever was read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                // Other I/O failures are rewrapped as InvalidProtocolBufferException so callers
                // see one exception type, still carrying the partial message.
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so even a partial message reached through the
                // exception has an unmodifiable folders list.
                if ((mutable_bitField0_ & 0x1) == 0x1) {
                    folders_ = Collections.unmodifiableList(folders_);
                }
                // A flush error is ignored; the inner finally still assigns unknownFields from
                // whatever reached the buffer, so the final field is set on every path.
                try {
                    unknownFieldsCodedOutput.flush();
                } catch (IOException ignored) {
                } finally {
                    unknownFields = unknownFieldsOutput.toByteString();
                }
                makeExtensionsImmutable();
            }
        }

        public Parser<ExecutionState> getParserForType() {
            return ExecutionState.PARSER;
        }

        /**
         * Returns the stored unmodifiable list itself; calls that try to change it throw
         * UnsupportedOperationException.
         */
        public List<FolderState> getFoldersList() {
            return folders_;
        }

        /**
         * Same list, typed as the read-only interface.
         */
        public List<? extends FolderStateOrBuilder> getFoldersOrBuilderList() {
            return folders_;
        }

        /**
         * 0 when no folders were set or parsed.
         */
        public int getFoldersCount() {
            return folders_.size();
        }

        /**
         * An index out of range throws IndexOutOfBoundsException from the list.
         */
        public FolderState getFolders(final int index) {
            return folders_.get(index);
        }

        public FolderStateOrBuilder getFoldersOrBuilder(final int index) {
            return folders_.get(index);
        }

        /**
         * Message bit 0x1; the Builder keeps the same field under 0x2.
         */
        public boolean hasActive() {
            return (bitField0_ & 0x1) == 0x1;
        }

        /**
         * Never null: returns the ExecutionState.ActiveState default instance when the field is
         * absent.
         */
        public ActiveState getActive() {
            return active_;
        }

        /**
         * Message bit 0x2; the Builder uses 0x4 for the same field.
         */
        public boolean hasBackup() {
            return (bitField0_ & 0x2) == 0x2;
        }

        /**
         * Never null: returns the ActiveBackupState default instance when absent.
         */
        public ActiveBackupState getBackup() {
            return backup_;
        }

        /**
         * Message bit 0x4; Builder bit 0x8.
         */
        public boolean hasReverseConnectMode() {
            return (bitField0_ & 0x4) == 0x4;
        }

        public boolean getReverseConnectMode() {
            return reverseConnectMode_;
        }

        /**
         * Message bit 0x8; Builder bit 0x10.
         */
        public boolean hasPersistentHash() {
            return (bitField0_ & 0x8) == 0x8;
        }

        /**
         * Returns ByteString.EMPTY when unset; an explicitly set empty value differs only in what
         * hasPersistentHash reports.
         */
        public ByteString getPersistentHash() {
            return persistentHash_;
        }

        /**
         * Message bit 0x10; Builder bit 0x20.
         */
        public boolean hasPreviousRecoveryPoint() {
            return (bitField0_ & 0x10) == 0x10;
        }

        /**
         * Decodes stored bytes on the first call. The String is cached only when the bytes are
         * valid UTF-8; otherwise each call decodes again (with replacement characters) and the
         * original bytes stay in the field, so serialization writes them back unchanged.
         */
        public String getPreviousRecoveryPoint() {
            final Object ref = previousRecoveryPoint_;
            if (ref instanceof String) {
                return (String) ref;
            }
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                previousRecoveryPoint_ = s;
            }
            return s;
        }

        /**
         * Encodes a stored String once and caches the ByteString, so writeTo and
         * getSerializedSize, which both call this, do not encode it repeatedly. A stored
         * four-character ASCII string becomes a four-byte ByteString.
         */
        public ByteString getPreviousRecoveryPointBytes() {
            final Object ref = previousRecoveryPoint_;
            if (ref instanceof String) {
                final ByteString b = ByteString.copyFromUtf8((String) ref);
                previousRecoveryPoint_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        /**
         * Message bit 0x20; Builder bit 0x40.
         */
        public boolean hasPreviousBlockSize() {
            return (bitField0_ & 0x20) == 0x20;
        }

        /**
         * Holds an unsigned 32-bit wire value in a Java int, so values above 2147483647 read back
         * as negative numbers.
         */
        public int getPreviousBlockSize() {
            return previousBlockSize_;
        }

        /**
         * Assigns field defaults without touching presence bits. It is called by the parsing
         * constructor and for the default instance.
         */
        private void initFields() {
            folders_ = Collections.emptyList();
            active_ = ActiveState.getDefaultInstance();
            backup_ = ActiveBackupState.getDefaultInstance();
            reverseConnectMode_ = false;
            persistentHash_ = ByteString.EMPTY;
            previousRecoveryPoint_ = "";
            previousBlockSize_ = 0;
        }

        /**
         * Checks only nested messages: each folder needs a uuid (FolderState.isInitialized), and
         * when active is present its currentFolders need one too. backup is not checked, since
         * ActiveBackupState has no required fields. The answer is memoized; for example, one
         * folder without a uuid gives false, stored as 0, and later calls return that without
         * looping.
         */
        public final boolean isInitialized() {
            final byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }
            for (int i = 0; i < getFoldersCount(); ++i) {
                if (!getFolders(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            if (hasActive() && !getActive().isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields in number order 1..7, each only when present (folders once per element),
         * followed by the unknown bytes. getSerializedSize runs first so this message's size and
         * the sizes of nested messages are cached before any byte is written; writeMessage then
         * uses those cached sizes for its length prefixes.
         */
        public void writeTo(final CodedOutputStream output) throws IOException {
            getSerializedSize();
            // Each folder is a separate field-1 entry carrying its own tag and length prefix.
            for (int i = 0; i < folders_.size(); ++i) {
                output.writeMessage(1, folders_.get(i));
            }
            if ((bitField0_ & 0x1) == 0x1) {
                output.writeMessage(2, active_);
            }
            if ((bitField0_ & 0x2) == 0x2) {
                output.writeMessage(3, backup_);
            }
            if ((bitField0_ & 0x4) == 0x4) {
                output.writeBool(4, reverseConnectMode_);
            }
            if ((bitField0_ & 0x8) == 0x8) {
                output.writeBytes(5, persistentHash_);
            }
            if ((bitField0_ & 0x10) == 0x10) {
                // Uses the bytes getter, so a String value is encoded once and the result kept.
                output.writeBytes(6, getPreviousRecoveryPointBytes());
            }
            if ((bitField0_ & 0x20) == 0x20) {
                output.writeUInt32(7, previousBlockSize_);
            }
            // Unknown fields always go last, whatever their position among known fields in the
            // original input.
            output.writeRawBytes(unknownFields);
        }

        /**
         * Sums the encoded size of every present field plus the unknown bytes, then caches the
         * total. Example: with only reverseConnectMode = true and no unknown bytes, the size is 1
         * tag byte (32) + 1 value byte = 2.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            for (int i = 0; i < folders_.size(); ++i) {
                // computeMessageSize counts the tag, the varint length prefix and the nested
                // message's own size.
                size += CodedOutputStream.computeMessageSize(1, folders_.get(i));
            }
            if ((bitField0_ & 0x1) == 0x1) {
                size += CodedOutputStream.computeMessageSize(2, active_);
            }
            if ((bitField0_ & 0x2) == 0x2) {
                size += CodedOutputStream.computeMessageSize(3, backup_);
            }
            if ((bitField0_ & 0x4) == 0x4) {
                size += CodedOutputStream.computeBoolSize(4, reverseConnectMode_);
            }
            if ((bitField0_ & 0x8) == 0x8) {
                size += CodedOutputStream.computeBytesSize(5, persistentHash_);
            }
            if ((bitField0_ & 0x10) == 0x10) {
                size += CodedOutputStream.computeBytesSize(6, getPreviousRecoveryPointBytes());
            }
            if ((bitField0_ & 0x20) == 0x20) {
                // The tag takes 1 byte and the value a 1- to 5-byte varint; for example, 4096
                // needs 13 bits and so 2 varint bytes, for a total of 3.
                size += CodedOutputStream.computeUInt32Size(7, previousBlockSize_);
            }
            size += unknownFields.size();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization writes the object returned by the superclass's writeReplace in place
         * of this instance.
         */
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Parses the whole ByteString as one message. Malformed input, or a folder without a uuid,
         * raises InvalidProtocolBufferException.
         */
        public static ExecutionState parseFrom(final ByteString data)
                throws InvalidProtocolBufferException {
            return ExecutionState.PARSER.parseFrom(data);
        }

        /**
         * The registry is passed through to parsing. None of these messages declares extensions,
         * so it does not change how their fields are read.
         */
        public static ExecutionState parseFrom(final ByteString data, final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return ExecutionState.PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Same as the ByteString form, reading from a byte array.
         */
        public static ExecutionState parseFrom(final byte[] data)
                throws InvalidProtocolBufferException {
            return ExecutionState.PARSER.parseFrom(data);
        }

        public static ExecutionState parseFrom(final byte[] data, final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return ExecutionState.PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Reads the stream to its end as a single message.
         */
        public static ExecutionState parseFrom(final InputStream input)
                throws IOException {
            return ExecutionState.PARSER.parseFrom(input);
        }

        public static ExecutionState parseFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return ExecutionState.PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * be read one after another from one stream. Returns null if the stream is already at its
         * end.
         */
        public static ExecutionState parseDelimitedFrom(final InputStream input)
                throws IOException {
            return ExecutionState.PARSER.parseDelimitedFrom(input);
        }

        public static ExecutionState parseDelimitedFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return ExecutionState.PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        /**
         * Reads from the stream's current position until it ends or reaches a limit the caller
         * pushed.
         */
        public static ExecutionState parseFrom(final CodedInputStream input)
                throws IOException {
            return ExecutionState.PARSER.parseFrom(input);
        }

        public static ExecutionState parseFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return ExecutionState.PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Starts with all fields at defaults and no presence bits.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies every present field of prototype. A non-empty folders list is shared with
         * prototype until this builder first changes it.
         */
        public static Builder newBuilder(final ExecutionState prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * Builder pre-filled from this message; changing the builder never changes this message.
         */
        public Builder toBuilder() {
            return newBuilder(this);
        }

        static {
            // Built through the no-init constructor and then given defaults. Its presence bits
            // remain zero, so every hasX on it returns false.
            defaultInstance = new ExecutionState(true);
            defaultInstance.initFields();
        }

        /**
         * Mutable counterpart to ExecutionState. Its bit layout differs from the message: 0x1
         * marks folders_ as an ArrayList owned by this builder, and the optional fields sit one
         * bit higher, at 0x2 (active) through 0x40 (previousBlockSize). buildPartial shifts them
         * back down to the message layout.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<ExecutionState, Builder> implements ExecutionStateOrBuilder {
            private int bitField0_;
            /**
             * Either a list shared with a message (bit 0x1 clear, never changed in place) or an
             * ArrayList owned by this builder (bit 0x1 set).
             */
            private List<FolderState> folders_;
            private ActiveState active_;
            private ActiveBackupState backup_;
            private boolean reverseConnectMode_;
            private ByteString persistentHash_;
            /**
             * Holds a String or a ByteString, as in the message; the getters convert lazily.
             */
            private Object previousRecoveryPoint_;
            private int previousBlockSize_;

            /**
             * Primitive fields keep Java defaults (false and 0); only object fields need explicit
             * starting values.
             */
            private Builder() {
                folders_ = Collections.emptyList();
                active_ = ActiveState.getDefaultInstance();
                backup_ = ActiveBackupState.getDefaultInstance();
                persistentHash_ = ByteString.EMPTY;
                previousRecoveryPoint_ = "";
                maybeForceBuilderInitialization();
            }

            /**
             * Empty hook; the constructor calls it and it does nothing here.
             */
            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets every field and presence bit, including folder-list ownership. The old list
             * is replaced rather than cleared in place because it may be shared with an already
             * built message.
             */
            public Builder clear() {
                super.clear();
                folders_ = Collections.emptyList();
                bitField0_ &= 0xFFFFFFFE;
                active_ = ActiveState.getDefaultInstance();
                bitField0_ &= 0xFFFFFFFD;
                backup_ = ActiveBackupState.getDefaultInstance();
                bitField0_ &= 0xFFFFFFFB;
                reverseConnectMode_ = false;
                bitField0_ &= 0xFFFFFFF7;
                persistentHash_ = ByteString.EMPTY;
                bitField0_ &= 0xFFFFFFEF;
                previousRecoveryPoint_ = "";
                bitField0_ &= 0xFFFFFFDF;
                previousBlockSize_ = 0;
                bitField0_ &= 0xFFFFFFBF;
                return this;
            }

            /**
             * Goes through buildPartial, which freezes this builder's folder list if it owns one.
             * Both builders then share that list, and each copies it on its next change.
             */
            public Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public ExecutionState getDefaultInstanceForType() {
                return ExecutionState.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException when any folder, directly or under active,
             * lacks a uuid. buildPartial has already run by then, so this builder's list is frozen
             * either way.
             */
            public ExecutionState build() {
                final ExecutionState result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies values into a new message and translates presence bits: builder 0x2→message
             * 0x1, 0x4→0x2, and so on up to 0x40→0x20. Example: builder bits 0x23 (owned list,
             * active, previousRecoveryPoint) give message bits 0x11.
             */
            public ExecutionState buildPartial() {
                final ExecutionState result = new ExecutionState(this);
                final int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                // Hands the list over as unmodifiable and gives up ownership, so a later add on
                // this builder copies instead of changing the built message.
                if ((bitField0_ & 0x1) == 0x1) {
                    folders_ = Collections.unmodifiableList(folders_);
                    bitField0_ &= 0xFFFFFFFE;
                }
                // Assigned after construction, which is why the message's fields are not final.
                result.folders_ = folders_;
                if ((from_bitField0_ & 0x2) == 0x2) {
                    to_bitField0_ |= 0x1;
                }
                result.active_ = active_;
                if ((from_bitField0_ & 0x4) == 0x4) {
                    to_bitField0_ |= 0x2;
                }
                result.backup_ = backup_;
                if ((from_bitField0_ & 0x8) == 0x8) {
                    to_bitField0_ |= 0x4;
                }
                result.reverseConnectMode_ = reverseConnectMode_;
                if ((from_bitField0_ & 0x10) == 0x10) {
                    to_bitField0_ |= 0x8;
                }
                result.persistentHash_ = persistentHash_;
                if ((from_bitField0_ & 0x20) == 0x20) {
                    to_bitField0_ |= 0x10;
                }
                result.previousRecoveryPoint_ = previousRecoveryPoint_;
                if ((from_bitField0_ & 0x40) == 0x40) {
                    to_bitField0_ |= 0x20;
                }
                result.previousBlockSize_ = previousBlockSize_;
                // Only translated bits reach the message; the list-ownership bit has no message
                // counterpart.
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Overlays other onto this builder. Present scalars and strings replace ours, nested
             * messages merge field by field, folders are appended, and other's unknown bytes are
             * concatenated after ours. Merging the default instance returns at once, through an
             * identity check.
             */
            public Builder mergeFrom(final ExecutionState other) {
                if (other == ExecutionState.getDefaultInstance()) {
                    return this;
                }
                // When ours is empty, the other list is adopted by reference without copying and
                // ownership is cleared; otherwise ours is made private and other's elements
                // appended. Example: ours [A] and other's [B, C] give [A, B, C].
                if (!other.folders_.isEmpty()) {
                    if (folders_.isEmpty()) {
                        folders_ = other.folders_;
                        bitField0_ &= 0xFFFFFFFE;
                    } else {
                        ensureFoldersIsMutable();
                        folders_.addAll(other.folders_);
                    }
                }
                // Uses mergeActive rather than setActive, so fields already set on our active
                // survive unless other's active also sets them.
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
                // Copies the raw stored object, String or ByteString, without converting it; in
                // the builder this field's bit is 0x20.
                if (other.hasPreviousRecoveryPoint()) {
                    bitField0_ |= 0x20;
                    previousRecoveryPoint_ = other.previousRecoveryPoint_;
                }
                if (other.hasPreviousBlockSize()) {
                    setPreviousBlockSize(other.getPreviousBlockSize());
                }
                // Unknown bytes accumulate: ours first, then other's, so both sets are written out
                // later.
                this.setUnknownFields(this.getUnknownFields().concat(other.unknownFields));
                return this;
            }

            /**
             * Same checks as the message version, recomputed on each call because the builder can
             * still change.
             */
            public final boolean isInitialized() {
                for (int i = 0; i < getFoldersCount(); ++i) {
                    if (!getFolders(i).isInitialized()) {
                        return false;
                    }
                }
                if (hasActive() && !getActive().isInitialized()) {
                    return false;
                }
                return true;
            }

            /**
             * Parses a whole message and merges it in. On a parse error the partially read message
             * is still merged before the exception propagates, so this builder keeps everything
             * decoded up to the failure.
             */
            public Builder mergeFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ExecutionState parsedMessage = null;
                try {
                    parsedMessage = ExecutionState.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ExecutionState) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Copy-on-write: before the first in-place change, replaces a shared or empty list
             * with a new ArrayList copy and marks it owned. Later calls do nothing until
             * buildPartial or clearFolders gives ownership up again.
             */
            private void ensureFoldersIsMutable() {
                if ((bitField0_ & 0x1) != 0x1) {
                    folders_ = new ArrayList<FolderState>(folders_);
                    bitField0_ |= 0x1;
                }
            }

            /**
             * Unmodifiable view over the live list, so changes made to this builder afterward show
             * through a view taken earlier.
             */
            public List<FolderState> getFoldersList() {
                return Collections.unmodifiableList(folders_);
            }

            public int getFoldersCount() {
                return folders_.size();
            }

            public FolderState getFolders(final int index) {
                return folders_.get(index);
            }

            /**
             * Null is rejected before any copy is made; the index must already exist in the list.
             */
            public Builder setFolders(final int index, final FolderState value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFoldersIsMutable();
                folders_.set(index, value);
                return this;
            }

            /**
             * Calls build() on the given builder, which throws if that folder has no uuid.
             */
            public Builder setFolders(final int index, final FolderState.Builder builderForValue) {
                ensureFoldersIsMutable();
                folders_.set(index, builderForValue.build());
                return this;
            }

            /**
             * Null is rejected; the value is appended after making the list owned.
             */
            public Builder addFolders(final FolderState value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFoldersIsMutable();
                folders_.add(value);
                return this;
            }

            /**
             * Inserts at index and shifts later elements up; index may equal the current size.
             */
            public Builder addFolders(final int index, final FolderState value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureFoldersIsMutable();
                folders_.add(index, value);
                return this;
            }

            /**
             * build() on the folder builder runs its uuid check before anything is added.
             */
            public Builder addFolders(final FolderState.Builder builderForValue) {
                ensureFoldersIsMutable();
                folders_.add(builderForValue.build());
                return this;
            }

            public Builder addFolders(final int index, final FolderState.Builder builderForValue) {
                ensureFoldersIsMutable();
                folders_.add(index, builderForValue.build());
                return this;
            }

            /**
             * AbstractMessageLite.Builder.addAll copies every element into the owned list and
             * rejects null elements with NullPointerException.
             */
            public Builder addAllFolders(final Iterable<? extends FolderState> values) {
                ensureFoldersIsMutable();
                AbstractMessageLite.Builder.addAll(values, folders_);
                return this;
            }

            /**
             * Replaces the list instead of clearing it in place, since it may be shared with a
             * built message.
             */
            public Builder clearFolders() {
                folders_ = Collections.emptyList();
                bitField0_ &= 0xFFFFFFFE;
                return this;
            }

            /**
             * Makes the list owned first, then removes; later elements shift down by one.
             */
            public Builder removeFolders(final int index) {
                ensureFoldersIsMutable();
                folders_.remove(index);
                return this;
            }

            /**
             * Builder bit 0x2, which buildPartial turns into message bit 0x1.
             */
            public boolean hasActive() {
                return (bitField0_ & 0x2) == 0x2;
            }

            public ActiveState getActive() {
                return active_;
            }

            /**
             * Replaces any existing value wholesale; mergeActive combines instead.
             */
            public Builder setActive(final ActiveState value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                active_ = value;
                bitField0_ |= 0x2;
                return this;
            }

            /**
             * Calls build() on the given builder, which throws if any of its current folders lacks
             * a uuid.
             */
            public Builder setActive(final ActiveState.Builder builderForValue) {
                active_ = builderForValue.build();
                bitField0_ |= 0x2;
                return this;
            }

            /**
             * Merges field by field only when a non-default active is already present; otherwise
             * takes value as it is. Example: an existing step = 3 merged with a value that sets
             * firstRun = true gives step = 3 and firstRun = true, and value's currentFolders are
             * appended to ours.
             */
            public Builder mergeActive(final ActiveState value) {
                if ((bitField0_ & 0x2) == 0x2 && active_ != ActiveState.getDefaultInstance()) {
                    active_ = ActiveState.newBuilder(active_).mergeFrom(value).buildPartial();
                } else {
                    active_ = value;
                }
                bitField0_ |= 0x2;
                return this;
            }

            /**
             * Restores the default instance and clears bit 0x2, so hasActive returns false again.
             */
            public Builder clearActive() {
                active_ = ActiveState.getDefaultInstance();
                bitField0_ &= 0xFFFFFFFD;
                return this;
            }

            /**
             * Builder bit 0x4, message bit 0x2.
             */
            public boolean hasBackup() {
                return (bitField0_ & 0x4) == 0x4;
            }

            public ActiveBackupState getBackup() {
                return backup_;
            }

            /**
             * Replaces any existing backup wholesale; null is rejected.
             */
            public Builder setBackup(final ActiveBackupState value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                backup_ = value;
                bitField0_ |= 0x4;
                return this;
            }

            /**
             * build() on an ActiveBackupState builder has no required fields to check, so it does
             * not fail for missing values.
             */
            public Builder setBackup(final ActiveBackupState.Builder builderForValue) {
                backup_ = builderForValue.build();
                bitField0_ |= 0x4;
                return this;
            }

            /**
             * Same rule as mergeActive: fields present in value override ours, and fields absent
             * from value keep ours.
             */
            public Builder mergeBackup(final ActiveBackupState value) {
                if ((bitField0_ & 0x4) == 0x4 && backup_ != ActiveBackupState.getDefaultInstance()) {
                    backup_ = ActiveBackupState.newBuilder(backup_).mergeFrom(value).buildPartial();
                } else {
                    backup_ = value;
                }
                bitField0_ |= 0x4;
                return this;
            }

            /**
             * Restores the default instance and clears bit 0x4.
             */
            public Builder clearBackup() {
                backup_ = ActiveBackupState.getDefaultInstance();
                bitField0_ &= 0xFFFFFFFB;
                return this;
            }

            /**
             * Builder bit 0x8, message bit 0x4.
             */
            public boolean hasReverseConnectMode() {
                return (bitField0_ & 0x8) == 0x8;
            }

            public boolean getReverseConnectMode() {
                return reverseConnectMode_;
            }

            /**
             * Marks the field present even when value is false, so an explicit false is written to
             * the wire.
             */
            public Builder setReverseConnectMode(final boolean value) {
                bitField0_ |= 0x8;
                reverseConnectMode_ = value;
                return this;
            }

            /**
             * Clears presence and resets to false; the field is then left out of the output.
             */
            public Builder clearReverseConnectMode() {
                bitField0_ &= 0xFFFFFFF7;
                reverseConnectMode_ = false;
                return this;
            }

            /**
             * Builder bit 0x10, message bit 0x8.
             */
            public boolean hasPersistentHash() {
                return (bitField0_ & 0x10) == 0x10;
            }

            public ByteString getPersistentHash() {
                return persistentHash_;
            }

            /**
             * Null is rejected; empty bytes are a legal present value.
             */
            public Builder setPersistentHash(final ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x10;
                persistentHash_ = value;
                return this;
            }

            /**
             * Restores the default instance's value, ByteString.EMPTY.
             */
            public Builder clearPersistentHash() {
                bitField0_ &= 0xFFFFFFEF;
                persistentHash_ = getDefaultInstance().getPersistentHash();
                return this;
            }

            /**
             * Builder bit 0x20, message bit 0x10.
             */
            public boolean hasPreviousRecoveryPoint() {
                return (bitField0_ & 0x20) == 0x20;
            }

            /**
             * Same lazy decode as the message getter, with the branches in the opposite order:
             * bytes are decoded and cached as a String only when they are valid UTF-8.
             */
            public String getPreviousRecoveryPoint() {
                final Object ref = previousRecoveryPoint_;
                if (!(ref instanceof String)) {
                    final ByteString bs = (ByteString) ref;
                    final String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        previousRecoveryPoint_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            /**
             * Encodes a stored String once and keeps the ByteString in the field.
             */
            public ByteString getPreviousRecoveryPointBytes() {
                final Object ref = previousRecoveryPoint_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    previousRecoveryPoint_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            /**
             * Stores the String as given; it is encoded only when bytes are requested or the
             * message is written.
             */
            public Builder setPreviousRecoveryPoint(final String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x20;
                previousRecoveryPoint_ = value;
                return this;
            }

            /**
             * The default instance's value is the empty string.
             */
            public Builder clearPreviousRecoveryPoint() {
                bitField0_ &= 0xFFFFFFDF;
                previousRecoveryPoint_ = getDefaultInstance().getPreviousRecoveryPoint();
                return this;
            }

            /**
             * Stored without UTF-8 validation; an invalid sequence shows up only when the value is
             * read back as a String.
             */
            public Builder setPreviousRecoveryPointBytes(final ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x20;
                previousRecoveryPoint_ = value;
                return this;
            }

            /**
             * Builder bit 0x40, message bit 0x20.
             */
            public boolean hasPreviousBlockSize() {
                return (bitField0_ & 0x40) == 0x40;
            }

            public int getPreviousBlockSize() {
                return previousBlockSize_;
            }

            /**
             * Any int is accepted. A negative value is written as its unsigned 32-bit equivalent
             * and takes five varint bytes.
             */
            public Builder setPreviousBlockSize(final int value) {
                bitField0_ |= 0x40;
                previousBlockSize_ = value;
                return this;
            }

            /**
             * Clears presence and resets to 0.
             */
            public Builder clearPreviousBlockSize() {
                bitField0_ &= 0xFFFFFFBF;
                previousBlockSize_ = 0;
                return this;
            }
        }

        /**
         * Read view shared by ActiveBackupState and its Builder: three string fields, an unsigned
         * integer field and raw metadata bytes.
         */
        public interface ActiveBackupStateOrBuilder extends MessageLiteOrBuilder {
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

            /**
             * Holds an unsigned 32-bit wire value; 0 when unset.
             */
            int getBackupType();

            boolean hasMetadata();

            /**
             * Raw bytes, never decoded; ByteString.EMPTY when unset.
             */
            ByteString getMetadata();
        }

        /**
         * Read view shared by ExecutionState.ActiveState and its Builder.
         */
        public interface ActiveStateOrBuilder extends MessageLiteOrBuilder {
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

            ByteString getRecoveryPointBytes();

            boolean hasRollbackPoint();

            String getRollbackPoint();

            ByteString getRollbackPointBytes();

            /**
             * Its elements are the top-level FolderState type, the same one used for
             * ExecutionState's folders.
             */
            List<FolderState> getCurrentFoldersList();

            FolderState getCurrentFolders(final int index);

            int getCurrentFoldersCount();

            boolean hasCurrentBlockSize();

            int getCurrentBlockSize();

            boolean hasCreatedSnapshotMillis();

            /**
             * Read from a signed int64 varint; 0 when unset.
             */
            long getCreatedSnapshotMillis();
        }

        /**
         * Immutable message stored under ExecutionState field 2. Presence bits: step 0x1, firstRun
         * 0x2, mappingCompleted 0x4, remoteCallIndex 0x8, recoveryPoint 0x10, rollbackPoint 0x20,
         * currentBlockSize 0x40, createdSnapshotMillis 0x80. currentFolders (field 7) is repeated
         * and takes no bit, which is why field 8 uses 0x40.
         */
        public static final class ActiveState extends GeneratedMessageLite implements ActiveStateOrBuilder {
            /**
             * Shared all-defaults instance; Builder.mergeFrom uses it in an identity check, and
             * ExecutionState returns it for an absent active.
             */
            private static final ActiveState defaultInstance;
            private static final long serialVersionUID = 0L;
            public static final int STEP_FIELD_NUMBER = 1;
            public static final int FIRST_RUN_FIELD_NUMBER = 2;
            public static final int MAPPING_COMPLETED_FIELD_NUMBER = 3;
            public static final int REMOTE_CALL_INDEX_FIELD_NUMBER = 4;
            public static final int RECOVERY_POINT_FIELD_NUMBER = 5;
            public static final int ROLLBACK_POINT_FIELD_NUMBER = 6;
            /**
             * Field 7 is the repeated currentFolders; on the wire its tag is (7 << 3) | 2 = 58.
             */
            public static final int CURRENT_FOLDERS_FIELD_NUMBER = 7;
            public static final int CURRENT_BLOCK_SIZE_FIELD_NUMBER = 8;
            public static final int CREATED_SNAPSHOT_MILLIS_FIELD_NUMBER = 9;
            /**
             * Used by ExecutionState's parsing constructor for field 2 and by every static parse
             * method here.
             */
            public static Parser<ActiveState> PARSER = new AbstractParser<ActiveState>() {
                public ActiveState parsePartialFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new ActiveState(input, extensionRegistry);
                }
            };
            /**
             * Unrecognised fields in input order, appended after the known fields on output.
             */
            private final ByteString unknownFields;
            private int bitField0_;
            private int step_;
            private boolean firstRun_;
            private boolean mappingCompleted_;
            private int remoteCallIndex_;
            /**
             * Each of recoveryPoint_ and rollbackPoint_ holds a String or a ByteString, converted
             * lazily by the getters.
             */
            private Object recoveryPoint_;
            private Object rollbackPoint_;
            /**
             * Unmodifiable after construction: the shared empty list, a wrapped parse list, or the
             * list handed over by the Builder.
             */
            private List<FolderState> currentFolders_;
            private int currentBlockSize_;
            private long createdSnapshotMillis_;
            /**
             * -1 unknown, 0 false, 1 true.
             */
            private byte memoizedIsInitialized;
            /**
             * -1 until getSerializedSize first runs; valid afterward because the message does not
             * change.
             */
            private int memoizedSerializedSize;

            /**
             * Used only by Builder.buildPartial, which assigns the fields right after this
             * returns.
             */
            private ActiveState(final GeneratedMessageLite.Builder builder) {
                super(builder);
                memoizedIsInitialized = -1;
                memoizedSerializedSize = -1;
                unknownFields = builder.getUnknownFields();
            }

            /**
             * Used only for defaultInstance; initFields follows in the static block.
             */
            private ActiveState(final boolean noInit) {
                memoizedIsInitialized = -1;
                memoizedSerializedSize = -1;
                unknownFields = ByteString.EMPTY;
            }

            public static ActiveState getDefaultInstance() {
                return defaultInstance;
            }

            public ActiveState getDefaultInstanceForType() {
                return defaultInstance;
            }

            /**
             * Same loop as ExecutionState's: tags are read until 0 or an end-group tag, and
             * unknown fields are kept as bytes.
             */
            private ActiveState(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                memoizedIsInitialized = -1;
                memoizedSerializedSize = -1;
                // Defaults first, since fields missing from the input are never assigned in the
                // loop.
                initFields();
                // Uses 0x40 as the flag for ownership of the currentFolders list. This local word
                // is separate from bitField0_, whose 0x40 means currentBlockSize.
                int mutable_bitField0_ = 0;
                final ByteString.Output unknownFieldsOutput = ByteString.newOutput();
                final CodedOutputStream unknownFieldsCodedOutput = CodedOutputStream.newInstance(unknownFieldsOutput);
                try {
                    boolean done;
                    for (done = false; !done; ) {
                        final int tag = input.readTag();
                        ByteString bs;
                        switch (tag) {
                            case 0: {
                                done = true;
                                continue;
                            }
                            // Tag 8 = field 1, varint, read as unsigned 32-bit into an int.
                            case 8: {
                                bitField0_ |= 0x1;
                                step_ = input.readUInt32();
                                continue;
                            }
                            // Tag 16 = field 2, varint, read as a bool.
                            case 16: {
                                bitField0_ |= 0x2;
                                firstRun_ = input.readBool();
                                continue;
                            }
                            // Tag 24 = field 3, varint bool.
                            case 24: {
                                bitField0_ |= 0x4;
                                mappingCompleted_ = input.readBool();
                                continue;
                            }
                            // Tag 32 = field 4, unsigned 32-bit varint.
                            case 32: {
                                bitField0_ |= 0x8;
                                remoteCallIndex_ = input.readUInt32();
                                continue;
                            }
                            // Tag 42 = field 5. The bytes are stored undecoded, so invalid UTF-8
                            // does not fail the parse.
                            case 42: {
                                bs = input.readBytes();
                                bitField0_ |= 0x10;
                                recoveryPoint_ = bs;
                                continue;
                            }
                            // Tag 50 = field 6, stored undecoded like field 5.
                            case 50: {
                                bs = input.readBytes();
                                bitField0_ |= 0x20;
                                rollbackPoint_ = bs;
                                continue;
                            }
                            // Tag 58 = field 7. Each occurrence appends one FolderState; the list
                            // is allocated on the first occurrence only.
                            case 58: {
                                if ((mutable_bitField0_ & 0x40) != 0x40) {
                                    currentFolders_ = new ArrayList<>();
                                    mutable_bitField0_ |= 0x40;
                                }
                                currentFolders_.add(input.readMessage(FolderState.PARSER, extensionRegistry));
                                continue;
                            }
                            // Tag 64 = field 8. Presence goes to bit 0x40 even though this is
                            // field 8, because the repeated field before it has no bit.
                            case 64: {
                                bitField0_ |= 0x40;
                                currentBlockSize_ = input.readUInt32();
                                continue;
                            }
                            // Tag 72 = field 9, signed int64 varint.
                            case 72: {
                                bitField0_ |= 0x80;
                                createdSnapshotMillis_ = input.readInt64();
                                continue;
                            }
                            // Unrecognised tags go to the unknown buffer; an end-group tag stops
                            // this message.
                            default: {
                                if (!parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
                                    done = true;
                                    continue;
                                }
                                continue;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // The partial message travels with the exception so a builder can keep what
                    // was read.
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e2) {
                    // Other I/O errors become InvalidProtocolBufferException with the partial
                    // message attached.
                    throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                } finally {
                    // Runs on every path, so even a partial message has an unmodifiable
                    // currentFolders list.
                    if ((mutable_bitField0_ & 0x40) == 0x40) {
                        currentFolders_ = Collections.unmodifiableList(currentFolders_);
                    }
                    // A flush failure is ignored; unknownFields is assigned from the buffer in any
                    // case.
                    try {
                        unknownFieldsCodedOutput.flush();
                    } catch (IOException ignored) {
                    } finally {
                        unknownFields = unknownFieldsOutput.toByteString();
                    }
                    makeExtensionsImmutable();
                }
            }

            public Parser<ActiveState> getParserForType() {
                return ActiveState.PARSER;
            }

            /**
             * Message bit 0x1, the same bit in the Builder.
             */
            public boolean hasStep() {
                return (bitField0_ & 0x1) == 0x1;
            }

            /**
             * Holds an unsigned 32-bit wire value in an int; values above 2147483647 read as
             * negative numbers.
             */
            public int getStep() {
                return step_;
            }

            public boolean hasFirstRun() {
                return (bitField0_ & 0x2) == 0x2;
            }

            /**
             * false when unset; hasFirstRun separates an explicit false from absence.
             */
            public boolean getFirstRun() {
                return firstRun_;
            }

            public boolean hasMappingCompleted() {
                return (bitField0_ & 0x4) == 0x4;
            }

            public boolean getMappingCompleted() {
                return mappingCompleted_;
            }

            public boolean hasRemoteCallIndex() {
                return (bitField0_ & 0x8) == 0x8;
            }

            /**
             * 0 when unset; the value is an unsigned 32-bit varint on the wire.
             */
            public int getRemoteCallIndex() {
                return remoteCallIndex_;
            }

            public boolean hasRecoveryPoint() {
                return (bitField0_ & 0x10) == 0x10;
            }

            /**
             * Decodes stored bytes on the first call and caches the String only when the bytes are
             * valid UTF-8, so invalid input keeps its original bytes for output.
             */
            public String getRecoveryPoint() {
                final Object ref = recoveryPoint_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                final ByteString bs = (ByteString) ref;
                final String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    recoveryPoint_ = s;
                }
                return s;
            }

            /**
             * Encodes a stored String once and caches the ByteString for writeTo and
             * getSerializedSize.
             */
            public ByteString getRecoveryPointBytes() {
                final Object ref = recoveryPoint_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    recoveryPoint_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public boolean hasRollbackPoint() {
                return (bitField0_ & 0x20) == 0x20;
            }

            /**
             * Same lazy decode-and-cache rule as getRecoveryPoint, for field 6.
             */
            public String getRollbackPoint() {
                final Object ref = rollbackPoint_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                final ByteString bs = (ByteString) ref;
                final String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    rollbackPoint_ = s;
                }
                return s;
            }

            /**
             * Same encode-once rule as getRecoveryPointBytes.
             */
            public ByteString getRollbackPointBytes() {
                final Object ref = rollbackPoint_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    rollbackPoint_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            /**
             * Returns the stored unmodifiable list itself.
             */
            public List<FolderState> getCurrentFoldersList() {
                return currentFolders_;
            }

            public List<? extends FolderStateOrBuilder> getCurrentFoldersOrBuilderList() {
                return currentFolders_;
            }

            public int getCurrentFoldersCount() {
                return currentFolders_.size();
            }

            /**
             * An index out of range throws IndexOutOfBoundsException from the list.
             */
            public FolderState getCurrentFolders(final int index) {
                return currentFolders_.get(index);
            }

            public FolderStateOrBuilder getCurrentFoldersOrBuilder(final int index) {
                return currentFolders_.get(index);
            }

            public boolean hasCurrentBlockSize() {
                // Message bit 0x40; the Builder keeps this field at 0x80.
                return (bitField0_ & 0x40) == 0x40;
            }

            public int getCurrentBlockSize() {
                // Unsigned 32-bit on the wire; 0 when unset.
                return currentBlockSize_;
            }

            public boolean hasCreatedSnapshotMillis() {
                // Message bit 0x80; the Builder keeps this field at 0x100.
                return (bitField0_ & 0x80) == 0x80;
            }

            public long getCreatedSnapshotMillis() {
                return createdSnapshotMillis_;
            }

            /**
             * Sets defaults without touching presence bits.
             */
            private void initFields() {
                step_ = 0;
                firstRun_ = false;
                mappingCompleted_ = false;
                remoteCallIndex_ = 0;
                recoveryPoint_ = "";
                rollbackPoint_ = "";
                currentFolders_ = Collections.emptyList();
                currentBlockSize_ = 0;
                createdSnapshotMillis_ = 0L;
            }

            /**
             * Only the current folders are checked, and each needs a uuid. The result is memoized
             * in memoizedIsInitialized.
             */
            public final boolean isInitialized() {
                final byte isInitialized = memoizedIsInitialized;
                if (isInitialized != -1) {
                    return isInitialized == 1;
                }
                for (int i = 0; i < getCurrentFoldersCount(); ++i) {
                    if (!getCurrentFolders(i).isInitialized()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                }
                memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Fields go out in number order 1..9, so the repeated currentFolders (7) fall between
             * rollbackPoint (6) and currentBlockSize (8); unknown bytes go last. getSerializedSize
             * runs first so sizes are cached before writing.
             */
            public void writeTo(final CodedOutputStream output) throws IOException {
                getSerializedSize();
                if ((bitField0_ & 0x1) == 0x1) {
                    output.writeUInt32(1, step_);
                }
                if ((bitField0_ & 0x2) == 0x2) {
                    output.writeBool(2, firstRun_);
                }
                if ((bitField0_ & 0x4) == 0x4) {
                    output.writeBool(3, mappingCompleted_);
                }
                if ((bitField0_ & 0x8) == 0x8) {
                    output.writeUInt32(4, remoteCallIndex_);
                }
                if ((bitField0_ & 0x10) == 0x10) {
                    output.writeBytes(5, getRecoveryPointBytes());
                }
                if ((bitField0_ & 0x20) == 0x20) {
                    output.writeBytes(6, getRollbackPointBytes());
                }
                // Each folder is written as a separate field-7 entry with its own length prefix.
                for (int i = 0; i < currentFolders_.size(); ++i) {
                    output.writeMessage(7, currentFolders_.get(i));
                }
                if ((bitField0_ & 0x40) == 0x40) {
                    output.writeUInt32(8, currentBlockSize_);
                }
                if ((bitField0_ & 0x80) == 0x80) {
                    output.writeInt64(9, createdSnapshotMillis_);
                }
                output.writeRawBytes(unknownFields);
            }

            /**
             * Sums the sizes of present fields plus unknown bytes and caches the total. Example:
             * createdSnapshotMillis = -1 alone costs 1 tag byte + 10 value bytes = 11, since a
             * negative int64 always takes ten varint bytes.
             */
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) {
                    return size;
                }
                size = 0;
                if ((bitField0_ & 0x1) == 0x1) {
                    size += CodedOutputStream.computeUInt32Size(1, step_);
                }
                if ((bitField0_ & 0x2) == 0x2) {
                    size += CodedOutputStream.computeBoolSize(2, firstRun_);
                }
                if ((bitField0_ & 0x4) == 0x4) {
                    size += CodedOutputStream.computeBoolSize(3, mappingCompleted_);
                }
                if ((bitField0_ & 0x8) == 0x8) {
                    size += CodedOutputStream.computeUInt32Size(4, remoteCallIndex_);
                }
                if ((bitField0_ & 0x10) == 0x10) {
                    size += CodedOutputStream.computeBytesSize(5, getRecoveryPointBytes());
                }
                if ((bitField0_ & 0x20) == 0x20) {
                    size += CodedOutputStream.computeBytesSize(6, getRollbackPointBytes());
                }
                // computeMessageSize counts the tag, the length prefix and each folder's own size.
                for (int i = 0; i < currentFolders_.size(); ++i) {
                    size += CodedOutputStream.computeMessageSize(7, currentFolders_.get(i));
                }
                if ((bitField0_ & 0x40) == 0x40) {
                    size += CodedOutputStream.computeUInt32Size(8, currentBlockSize_);
                }
                if ((bitField0_ & 0x80) == 0x80) {
                    size += CodedOutputStream.computeInt64Size(9, createdSnapshotMillis_);
                }
                size += unknownFields.size();
                memoizedSerializedSize = size;
                return size;
            }

            /**
             * Java serialization writes the superclass's replacement object in place of this
             * instance.
             */
            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            /**
             * Parses the whole ByteString as one message; a current folder without a uuid makes it
             * fail.
             */
            public static ActiveState parseFrom(final ByteString data)
                    throws InvalidProtocolBufferException {
                return ActiveState.PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(final ByteString data, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return ActiveState.PARSER.parseFrom(data, extensionRegistry);
            }

            /**
             * Byte-array form of the same parse.
             */
            public static ActiveState parseFrom(final byte[] data)
                    throws InvalidProtocolBufferException {
                return ActiveState.PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(final byte[] data, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return ActiveState.PARSER.parseFrom(data, extensionRegistry);
            }

            /**
             * Reads the stream to its end as one message.
             */
            public static ActiveState parseFrom(final InputStream input)
                    throws IOException {
                return ActiveState.PARSER.parseFrom(input);
            }

            public static ActiveState parseFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return ActiveState.PARSER.parseFrom(input, extensionRegistry);
            }

            /**
             * Reads a varint length first, then that many bytes; returns null when the stream is
             * already at its end.
             */
            public static ActiveState parseDelimitedFrom(final InputStream input)
                    throws IOException {
                return ActiveState.PARSER.parseDelimitedFrom(input);
            }

            public static ActiveState parseDelimitedFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return ActiveState.PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            /**
             * Reads from the stream's current position until it ends or reaches a pushed limit.
             */
            public static ActiveState parseFrom(final CodedInputStream input)
                    throws IOException {
                return ActiveState.PARSER.parseFrom(input);
            }

            public static ActiveState parseFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return ActiveState.PARSER.parseFrom(input, extensionRegistry);
            }

            /**
             * New builder with defaults and no presence bits.
             */
            public static Builder newBuilder() {
                return Builder.create();
            }

            public Builder newBuilderForType() {
                return newBuilder();
            }

            /**
             * Copies every present field of prototype; a non-empty currentFolders list is shared
             * until the builder changes it.
             */
            public static Builder newBuilder(final ActiveState prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            /**
             * Builder pre-filled from this message; this message stays unchanged.
             */
            public Builder toBuilder() {
                return newBuilder(this);
            }

            static {
                // The default instance gets its defaults here; its presence bits stay zero.
                defaultInstance = new ActiveState(true);
                defaultInstance.initFields();
            }

            /**
             * Bit layout: step through rollbackPoint use the same bits as the message (0x1 to
             * 0x20), 0x40 marks currentFolders as owned, and currentBlockSize and
             * createdSnapshotMillis move to 0x80 and 0x100. buildPartial shifts those two back
             * down by one.
             */
            public static final class Builder extends GeneratedMessageLite.Builder<ActiveState, Builder> implements ActiveStateOrBuilder {
                private int bitField0_;
                private int step_;
                private boolean firstRun_;
                private boolean mappingCompleted_;
                private int remoteCallIndex_;
                private Object recoveryPoint_;
                private Object rollbackPoint_;
                /**
                 * Shared with a message while bit 0x40 is clear; an owned ArrayList while it is
                 * set.
                 */
                private List<FolderState> currentFolders_;
                private int currentBlockSize_;
                private long createdSnapshotMillis_;

                /**
                 * Primitives keep Java defaults; only strings and the list need explicit starting
                 * values.
                 */
                private Builder() {
                    recoveryPoint_ = "";
                    rollbackPoint_ = "";
                    currentFolders_ = Collections.emptyList();
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                }

                private static Builder create() {
                    return new Builder();
                }

                /**
                 * Clears all nine bits from 0x1 to 0x100, including list ownership, and replaces
                 * the list instead of clearing it.
                 */
                public Builder clear() {
                    super.clear();
                    step_ = 0;
                    bitField0_ &= 0xFFFFFFFE;
                    firstRun_ = false;
                    bitField0_ &= 0xFFFFFFFD;
                    mappingCompleted_ = false;
                    bitField0_ &= 0xFFFFFFFB;
                    remoteCallIndex_ = 0;
                    bitField0_ &= 0xFFFFFFF7;
                    recoveryPoint_ = "";
                    bitField0_ &= 0xFFFFFFEF;
                    rollbackPoint_ = "";
                    bitField0_ &= 0xFFFFFFDF;
                    currentFolders_ = Collections.emptyList();
                    bitField0_ &= 0xFFFFFFBF;
                    currentBlockSize_ = 0;
                    bitField0_ &= 0xFFFFFF7F;
                    createdSnapshotMillis_ = 0L;
                    bitField0_ &= 0xFFFFFEFF;
                    return this;
                }

                /**
                 * buildPartial freezes an owned list; both builders then share it and each copies
                 * on its next change.
                 */
                public Builder clone() {
                    return create().mergeFrom(this.buildPartial());
                }

                public ActiveState getDefaultInstanceForType() {
                    return ActiveState.getDefaultInstance();
                }

                /**
                 * Throws UninitializedMessageException when a current folder lacks a uuid.
                 */
                public ActiveState build() {
                    final ActiveState result = this.buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                /**
                 * Copies values into a new message and translates bits. Example: builder bits
                 * 0x1C1 (step, owned list, currentBlockSize, createdSnapshotMillis) give message
                 * bits 0xC1, because ownership is dropped, 0x80 becomes 0x40 and 0x100 becomes
                 * 0x80.
                 */
                public ActiveState buildPartial() {
                    final ActiveState result = new ActiveState(this);
                    final int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 0x1) == 0x1) {
                        to_bitField0_ |= 0x1;
                    }
                    result.step_ = step_;
                    if ((from_bitField0_ & 0x2) == 0x2) {
                        to_bitField0_ |= 0x2;
                    }
                    result.firstRun_ = firstRun_;
                    if ((from_bitField0_ & 0x4) == 0x4) {
                        to_bitField0_ |= 0x4;
                    }
                    result.mappingCompleted_ = mappingCompleted_;
                    if ((from_bitField0_ & 0x8) == 0x8) {
                        to_bitField0_ |= 0x8;
                    }
                    result.remoteCallIndex_ = remoteCallIndex_;
                    if ((from_bitField0_ & 0x10) == 0x10) {
                        to_bitField0_ |= 0x10;
                    }
                    result.recoveryPoint_ = recoveryPoint_;
                    if ((from_bitField0_ & 0x20) == 0x20) {
                        to_bitField0_ |= 0x20;
                    }
                    result.rollbackPoint_ = rollbackPoint_;
                    // Reads the live bitField0_ rather than the snapshot; nothing earlier in this
                    // method changes bit 0x40, so both agree.
                    if ((bitField0_ & 0x40) == 0x40) {
                        // The list goes to the message as unmodifiable, and ownership is dropped
                        // so later builder changes copy it first.
                        currentFolders_ = Collections.unmodifiableList(currentFolders_);
                        bitField0_ &= 0xFFFFFFBF;
                    }
                    result.currentFolders_ = currentFolders_;
                    if ((from_bitField0_ & 0x80) == 0x80) {
                        to_bitField0_ |= 0x40;
                    }
                    result.currentBlockSize_ = currentBlockSize_;
                    if ((from_bitField0_ & 0x100) == 0x100) {
                        to_bitField0_ |= 0x80;
                    }
                    result.createdSnapshotMillis_ = createdSnapshotMillis_;
                    // The list-ownership bit never reaches the message.
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Overlays other: present scalars and strings replace ours, currentFolders are
                 * appended, and unknown bytes are concatenated after ours. Merging the default
                 * instance returns at once.
                 */
                public Builder mergeFrom(final ActiveState other) {
                    if (other == ActiveState.getDefaultInstance()) {
                        return this;
                    }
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
                    // Copies the raw String or ByteString object without converting it.
                    if (other.hasRecoveryPoint()) {
                        bitField0_ |= 0x10;
                        recoveryPoint_ = other.recoveryPoint_;
                    }
                    if (other.hasRollbackPoint()) {
                        bitField0_ |= 0x20;
                        rollbackPoint_ = other.rollbackPoint_;
                    }
                    // If ours is empty, other's list is adopted by reference and ownership
                    // cleared; otherwise ours is made private and other's appended. Example: ours
                    // [] and other's [X] leave ours pointing at other's list.
                    if (!other.currentFolders_.isEmpty()) {
                        if (currentFolders_.isEmpty()) {
                            currentFolders_ = other.currentFolders_;
                            bitField0_ &= 0xFFFFFFBF;
                        } else {
                            ensureCurrentFoldersIsMutable();
                            currentFolders_.addAll(other.currentFolders_);
                        }
                    }
                    if (other.hasCurrentBlockSize()) {
                        setCurrentBlockSize(other.getCurrentBlockSize());
                    }
                    if (other.hasCreatedSnapshotMillis()) {
                        setCreatedSnapshotMillis(other.getCreatedSnapshotMillis());
                    }
                    // Unknown bytes from both messages are kept, ours first.
                    this.setUnknownFields(this.getUnknownFields().concat(other.unknownFields));
                    return this;
                }

                /**
                 * Recomputed on every call because the builder can change.
                 */
                public final boolean isInitialized() {
                    for (int i = 0; i < getCurrentFoldersCount(); ++i) {
                        if (!getCurrentFolders(i).isInitialized()) {
                            return false;
                        }
                    }
                    return true;
                }

                /**
                 * Merges a parsed message; on a parse error the partial message is merged before
                 * the exception propagates.
                 */
                public Builder mergeFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    ActiveState parsedMessage = null;
                    try {
                        parsedMessage = ActiveState.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (ActiveState) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            this.mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                public boolean hasStep() {
                    return (bitField0_ & 0x1) == 0x1;
                }

                public int getStep() {
                    return step_;
                }

                /**
                 * Any int is accepted; negative values are written as unsigned 32-bit numbers.
                 */
                public Builder setStep(final int value) {
                    bitField0_ |= 0x1;
                    step_ = value;
                    return this;
                }

                /**
                 * Clears presence and resets to 0, so the field is left out of the output.
                 */
                public Builder clearStep() {
                    bitField0_ &= 0xFFFFFFFE;
                    step_ = 0;
                    return this;
                }

                public boolean hasFirstRun() {
                    return (bitField0_ & 0x2) == 0x2;
                }

                public boolean getFirstRun() {
                    return firstRun_;
                }

                /**
                 * Presence is marked even for false, so an explicit false is written.
                 */
                public Builder setFirstRun(final boolean value) {
                    bitField0_ |= 0x2;
                    firstRun_ = value;
                    return this;
                }

                public Builder clearFirstRun() {
                    bitField0_ &= 0xFFFFFFFD;
                    firstRun_ = false;
                    return this;
                }

                public boolean hasMappingCompleted() {
                    return (bitField0_ & 0x4) == 0x4;
                }

                public boolean getMappingCompleted() {
                    return mappingCompleted_;
                }

                /**
                 * Marks presence for false too, like setFirstRun.
                 */
                public Builder setMappingCompleted(final boolean value) {
                    bitField0_ |= 0x4;
                    mappingCompleted_ = value;
                    return this;
                }

                public Builder clearMappingCompleted() {
                    bitField0_ &= 0xFFFFFFFB;
                    mappingCompleted_ = false;
                    return this;
                }

                public boolean hasRemoteCallIndex() {
                    return (bitField0_ & 0x8) == 0x8;
                }

                public int getRemoteCallIndex() {
                    return remoteCallIndex_;
                }

                /**
                 * Stored as given; written as an unsigned 32-bit varint.
                 */
                public Builder setRemoteCallIndex(final int value) {
                    bitField0_ |= 0x8;
                    remoteCallIndex_ = value;
                    return this;
                }

                public Builder clearRemoteCallIndex() {
                    bitField0_ &= 0xFFFFFFF7;
                    remoteCallIndex_ = 0;
                    return this;
                }

                public boolean hasRecoveryPoint() {
                    return (bitField0_ & 0x10) == 0x10;
                }

                /**
                 * Decodes bytes lazily and caches the String only for valid UTF-8.
                 */
                public String getRecoveryPoint() {
                    final Object ref = recoveryPoint_;
                    if (!(ref instanceof String)) {
                        final ByteString bs = (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            recoveryPoint_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                /**
                 * Encodes a stored String once and keeps the bytes.
                 */
                public ByteString getRecoveryPointBytes() {
                    final Object ref = recoveryPoint_;
                    if (ref instanceof String) {
                        final ByteString b = ByteString.copyFromUtf8((String) ref);
                        recoveryPoint_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                /**
                 * Null is rejected; the String is encoded only when needed.
                 */
                public Builder setRecoveryPoint(final String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x10;
                    recoveryPoint_ = value;
                    return this;
                }

                /**
                 * Resets to the default instance's empty string and clears bit 0x10.
                 */
                public Builder clearRecoveryPoint() {
                    bitField0_ &= 0xFFFFFFEF;
                    recoveryPoint_ = getDefaultInstance().getRecoveryPoint();
                    return this;
                }

                /**
                 * Stored without UTF-8 validation; invalid bytes show up only when read back as a
                 * String.
                 */
                public Builder setRecoveryPointBytes(final ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x10;
                    recoveryPoint_ = value;
                    return this;
                }

                public boolean hasRollbackPoint() {
                    return (bitField0_ & 0x20) == 0x20;
                }

                /**
                 * Same lazy decoding as getRecoveryPoint.
                 */
                public String getRollbackPoint() {
                    final Object ref = rollbackPoint_;
                    if (!(ref instanceof String)) {
                        final ByteString bs = (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            rollbackPoint_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                public ByteString getRollbackPointBytes() {
                    final Object ref = rollbackPoint_;
                    if (ref instanceof String) {
                        final ByteString b = ByteString.copyFromUtf8((String) ref);
                        rollbackPoint_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                /**
                 * Null is rejected; presence bit 0x20.
                 */
                public Builder setRollbackPoint(final String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x20;
                    rollbackPoint_ = value;
                    return this;
                }

                /**
                 * Resets to the default's empty string and clears bit 0x20.
                 */
                public Builder clearRollbackPoint() {
                    bitField0_ &= 0xFFFFFFDF;
                    rollbackPoint_ = getDefaultInstance().getRollbackPoint();
                    return this;
                }

                /**
                 * Stored unvalidated, like setRecoveryPointBytes.
                 */
                public Builder setRollbackPointBytes(final ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x20;
                    rollbackPoint_ = value;
                    return this;
                }

                /**
                 * Copy-on-write: the first in-place change copies a shared or empty list into a
                 * new ArrayList and marks it owned with 0x40.
                 */
                private void ensureCurrentFoldersIsMutable() {
                    if ((bitField0_ & 0x40) != 0x40) {
                        currentFolders_ = new ArrayList<FolderState>(currentFolders_);
                        bitField0_ |= 0x40;
                    }
                }

                /**
                 * Unmodifiable view over the live list; later builder changes show through it.
                 */
                public List<FolderState> getCurrentFoldersList() {
                    return Collections.unmodifiableList(currentFolders_);
                }

                public int getCurrentFoldersCount() {
                    return currentFolders_.size();
                }

                public FolderState getCurrentFolders(final int index) {
                    return currentFolders_.get(index);
                }

                /**
                 * Null is rejected before the list is copied; the index must already exist.
                 */
                public Builder setCurrentFolders(final int index, final FolderState value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureCurrentFoldersIsMutable();
                    currentFolders_.set(index, value);
                    return this;
                }

                /**
                 * build() on the folder builder throws if that folder lacks a uuid.
                 */
                public Builder setCurrentFolders(final int index, final FolderState.Builder builderForValue) {
                    ensureCurrentFoldersIsMutable();
                    currentFolders_.set(index, builderForValue.build());
                    return this;
                }

                /**
                 * Null is rejected; the value is appended to the owned list.
                 */
                public Builder addCurrentFolders(final FolderState value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureCurrentFoldersIsMutable();
                    currentFolders_.add(value);
                    return this;
                }

                /**
                 * Inserts at index and shifts later elements up.
                 */
                public Builder addCurrentFolders(final int index, final FolderState value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureCurrentFoldersIsMutable();
                    currentFolders_.add(index, value);
                    return this;
                }

                /**
                 * The folder builder's uuid check runs before anything is added.
                 */
                public Builder addCurrentFolders(final FolderState.Builder builderForValue) {
                    ensureCurrentFoldersIsMutable();
                    currentFolders_.add(builderForValue.build());
                    return this;
                }

                /**
                 * Indexed insert of a built folder; build() may throw first.
                 */
                public Builder addCurrentFolders(final int index, final FolderState.Builder builderForValue) {
                    ensureCurrentFoldersIsMutable();
                    currentFolders_.add(index, builderForValue.build());
                    return this;
                }

                /**
                 * AbstractMessageLite.Builder.addAll rejects null elements with
                 * NullPointerException.
                 */
                public Builder addAllCurrentFolders(final Iterable<? extends FolderState> values) {
                    ensureCurrentFoldersIsMutable();
                    AbstractMessageLite.Builder.addAll(values, currentFolders_);
                    return this;
                }

                /**
                 * Replaces the list instead of clearing it, since a built message may share it.
                 */
                public Builder clearCurrentFolders() {
                    currentFolders_ = Collections.emptyList();
                    bitField0_ &= 0xFFFFFFBF;
                    return this;
                }

                /**
                 * Copies first if shared, then removes; later elements shift down.
                 */
                public Builder removeCurrentFolders(final int index) {
                    ensureCurrentFoldersIsMutable();
                    currentFolders_.remove(index);
                    return this;
                }

                /**
                 * Builder bit 0x80, which becomes message bit 0x40.
                 */
                public boolean hasCurrentBlockSize() {
                    return (bitField0_ & 0x80) == 0x80;
                }

                public int getCurrentBlockSize() {
                    return currentBlockSize_;
                }

                /**
                 * Any int is accepted and written as an unsigned 32-bit varint.
                 */
                public Builder setCurrentBlockSize(final int value) {
                    bitField0_ |= 0x80;
                    currentBlockSize_ = value;
                    return this;
                }

                /**
                 * Clears bit 0x80 and resets to 0.
                 */
                public Builder clearCurrentBlockSize() {
                    bitField0_ &= 0xFFFFFF7F;
                    currentBlockSize_ = 0;
                    return this;
                }

                /**
                 * Builder bit 0x100, which becomes message bit 0x80.
                 */
                public boolean hasCreatedSnapshotMillis() {
                    return (bitField0_ & 0x100) == 0x100;
                }

                public long getCreatedSnapshotMillis() {
                    return createdSnapshotMillis_;
                }

                /**
                 * Stored as a signed 64-bit value; negative values cost ten varint bytes on the
                 * wire.
                 */
                public Builder setCreatedSnapshotMillis(final long value) {
                    bitField0_ |= 0x100;
                    createdSnapshotMillis_ = value;
                    return this;
                }

                /**
                 * Clears bit 0x100 and resets to 0.
                 */
                public Builder clearCreatedSnapshotMillis() {
                    bitField0_ &= 0xFFFFFEFF;
                    createdSnapshotMillis_ = 0L;
                    return this;
                }
            }
        }

        /**
         * Immutable message stored under ExecutionState field 3. It has no repeated or nested
         * message fields and nothing required, so isInitialized is always true. Presence bits:
         * backupId 0x1, hostName 0x2, config 0x4, backupType 0x8, metadata 0x10, the same in the
         * Builder.
         */
        public static final class ActiveBackupState extends GeneratedMessageLite implements ActiveBackupStateOrBuilder {
            /**
             * Shared all-defaults instance; ExecutionState returns it for an absent backup.
             */
            private static final ActiveBackupState defaultInstance;
            private static final long serialVersionUID = 0L;
            public static final int BACKUP_ID_FIELD_NUMBER = 1;
            public static final int HOST_NAME_FIELD_NUMBER = 2;
            public static final int CONFIG_FIELD_NUMBER = 3;
            public static final int BACKUP_TYPE_FIELD_NUMBER = 4;
            public static final int METADATA_FIELD_NUMBER = 5;
            /**
             * Used by ExecutionState's parsing constructor for field 3 and by the static parse
             * methods.
             */
            public static Parser<ActiveBackupState> PARSER = new AbstractParser<ActiveBackupState>() {
                public ActiveBackupState parsePartialFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new ActiveBackupState(input, extensionRegistry);
                }
            };
            /**
             * Unrecognised fields, written back after the known ones.
             */
            private final ByteString unknownFields;
            private int bitField0_;
            /**
             * Each of the three string fields holds a String or a ByteString, converted lazily.
             */
            private Object backupId_;
            private Object hostName_;
            private Object config_;
            private int backupType_;
            /**
             * Arbitrary bytes, never decoded as text.
             */
            private ByteString metadata_;
            private byte memoizedIsInitialized;
            private int memoizedSerializedSize;

            /**
             * Used only by Builder.buildPartial, which assigns the fields afterward.
             */
            private ActiveBackupState(final GeneratedMessageLite.Builder builder) {
                super(builder);
                memoizedIsInitialized = -1;
                memoizedSerializedSize = -1;
                unknownFields = builder.getUnknownFields();
            }

            /**
             * Used only for defaultInstance, which gets its defaults in the static block.
             */
            private ActiveBackupState(final boolean noInit) {
                memoizedIsInitialized = -1;
                memoizedSerializedSize = -1;
                unknownFields = ByteString.EMPTY;
            }

            public static ActiveBackupState getDefaultInstance() {
                return defaultInstance;
            }

            public ActiveBackupState getDefaultInstanceForType() {
                return defaultInstance;
            }

            /**
             * Same tag loop as the other messages. With no repeated fields, no list-ownership
             * tracking is needed.
             */
            private ActiveBackupState(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                memoizedIsInitialized = -1;
                memoizedSerializedSize = -1;
                initFields();
                final ByteString.Output unknownFieldsOutput = ByteString.newOutput();
                final CodedOutputStream unknownFieldsCodedOutput = CodedOutputStream.newInstance(unknownFieldsOutput);
                try {
                    boolean done;
                    for (done = false; !done; ) {
                        final int tag = input.readTag();
                        ByteString bs;
                        switch (tag) {
                            case 0: {
                                done = true;
                                continue;
                            }
                            // Tag 10 = field 1, length-delimited; stored undecoded.
                            case 10: {
                                bs = input.readBytes();
                                bitField0_ |= 0x1;
                                backupId_ = bs;
                                continue;
                            }
                            // Tag 18 = field 2, stored undecoded.
                            case 18: {
                                bs = input.readBytes();
                                bitField0_ |= 0x2;
                                hostName_ = bs;
                                continue;
                            }
                            // Tag 26 = field 3, stored undecoded.
                            case 26: {
                                bs = input.readBytes();
                                bitField0_ |= 0x4;
                                config_ = bs;
                                continue;
                            }
                            // Tag 32 = field 4, unsigned 32-bit varint.
                            case 32: {
                                bitField0_ |= 0x8;
                                backupType_ = input.readUInt32();
                                continue;
                            }
                            // Tag 42 = field 5, raw bytes kept as they are.
                            case 42: {
                                bitField0_ |= 0x10;
                                metadata_ = input.readBytes();
                                continue;
                            }
                            // Unknown tags are kept as bytes; an end-group tag stops this message.
                            default: {
                                if (!parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
                                    done = true;
                                    continue;
                                }
                                continue;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // The partial message travels with the exception.
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e2) {
                    // Other I/O errors are rewrapped with the partial message attached.
                    throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                } finally {
                    // A flush failure is ignored; unknownFields is assigned in any case.
                    try {
                        unknownFieldsCodedOutput.flush();
                    } catch (IOException ignored) {
                    } finally {
                        unknownFields = unknownFieldsOutput.toByteString();
                    }
                    makeExtensionsImmutable();
                }
            }

            public Parser<ActiveBackupState> getParserForType() {
                return ActiveBackupState.PARSER;
            }

            public boolean hasBackupId() {
                return (bitField0_ & 0x1) == 0x1;
            }

            /**
             * Decodes on the first call and caches the String only for valid UTF-8, so invalid
             * bytes stay intact for output.
             */
            public String getBackupId() {
                final Object ref = backupId_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                final ByteString bs = (ByteString) ref;
                final String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    backupId_ = s;
                }
                return s;
            }

            /**
             * Encodes a stored String once and caches the bytes.
             */
            public ByteString getBackupIdBytes() {
                final Object ref = backupId_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    backupId_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public boolean hasHostName() {
                return (bitField0_ & 0x2) == 0x2;
            }

            /**
             * Same lazy decoding rule as getBackupId, for field 2.
             */
            public String getHostName() {
                final Object ref = hostName_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                final ByteString bs = (ByteString) ref;
                final String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    hostName_ = s;
                }
                return s;
            }

            /**
             * Encode-once rule, for field 2.
             */
            public ByteString getHostNameBytes() {
                final Object ref = hostName_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    hostName_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public boolean hasConfig() {
                return (bitField0_ & 0x4) == 0x4;
            }

            /**
             * Same lazy decoding rule, for field 3.
             */
            public String getConfig() {
                final Object ref = config_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                final ByteString bs = (ByteString) ref;
                final String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    config_ = s;
                }
                return s;
            }

            /**
             * Encode-once rule, for field 3.
             */
            public ByteString getConfigBytes() {
                final Object ref = config_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    config_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public boolean hasBackupType() {
                return (bitField0_ & 0x8) == 0x8;
            }

            /**
             * 0 when unset; an unsigned 32-bit wire value held in an int.
             */
            public int getBackupType() {
                return backupType_;
            }

            public boolean hasMetadata() {
                return (bitField0_ & 0x10) == 0x10;
            }

            /**
             * ByteString.EMPTY when unset.
             */
            public ByteString getMetadata() {
                return metadata_;
            }

            /**
             * Sets defaults without touching presence bits.
             */
            private void initFields() {
                backupId_ = "";
                hostName_ = "";
                config_ = "";
                backupType_ = 0;
                metadata_ = ByteString.EMPTY;
            }

            /**
             * There are no required fields, so this is always true; the memo only skips the check
             * on later calls.
             */
            public final boolean isInitialized() {
                final byte isInitialized = memoizedIsInitialized;
                if (isInitialized != -1) {
                    return isInitialized == 1;
                }
                memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Writes fields 1..5 in order when present, then the unknown bytes; the size is
             * computed and cached first.
             */
            public void writeTo(final CodedOutputStream output) throws IOException {
                getSerializedSize();
                if ((bitField0_ & 0x1) == 0x1) {
                    output.writeBytes(1, getBackupIdBytes());
                }
                if ((bitField0_ & 0x2) == 0x2) {
                    output.writeBytes(2, getHostNameBytes());
                }
                if ((bitField0_ & 0x4) == 0x4) {
                    output.writeBytes(3, getConfigBytes());
                }
                if ((bitField0_ & 0x8) == 0x8) {
                    output.writeUInt32(4, backupType_);
                }
                if ((bitField0_ & 0x10) == 0x10) {
                    output.writeBytes(5, metadata_);
                }
                output.writeRawBytes(unknownFields);
            }

            /**
             * Sums present fields plus unknown bytes and caches the total. Example: backupId "abc"
             * alone gives 1 tag byte + 1 length byte + 3 data bytes = 5.
             */
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) {
                    return size;
                }
                size = 0;
                if ((bitField0_ & 0x1) == 0x1) {
                    size += CodedOutputStream.computeBytesSize(1, getBackupIdBytes());
                }
                if ((bitField0_ & 0x2) == 0x2) {
                    size += CodedOutputStream.computeBytesSize(2, getHostNameBytes());
                }
                if ((bitField0_ & 0x4) == 0x4) {
                    size += CodedOutputStream.computeBytesSize(3, getConfigBytes());
                }
                if ((bitField0_ & 0x8) == 0x8) {
                    size += CodedOutputStream.computeUInt32Size(4, backupType_);
                }
                if ((bitField0_ & 0x10) == 0x10) {
                    size += CodedOutputStream.computeBytesSize(5, metadata_);
                }
                size += unknownFields.size();
                memoizedSerializedSize = size;
                return size;
            }

            /**
             * Java serialization writes the superclass's replacement object instead of this
             * instance.
             */
            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            /**
             * Parses the whole ByteString as one message; only malformed input makes it fail,
             * since nothing is required.
             */
            public static ActiveBackupState parseFrom(final ByteString data)
                    throws InvalidProtocolBufferException {
                return ActiveBackupState.PARSER.parseFrom(data);
            }

            public static ActiveBackupState parseFrom(final ByteString data, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return ActiveBackupState.PARSER.parseFrom(data, extensionRegistry);
            }

            /**
             * Byte-array form of the same parse.
             */
            public static ActiveBackupState parseFrom(final byte[] data)
                    throws InvalidProtocolBufferException {
                return ActiveBackupState.PARSER.parseFrom(data);
            }

            public static ActiveBackupState parseFrom(final byte[] data, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return ActiveBackupState.PARSER.parseFrom(data, extensionRegistry);
            }

            /**
             * Reads the stream to its end as one message.
             */
            public static ActiveBackupState parseFrom(final InputStream input)
                    throws IOException {
                return ActiveBackupState.PARSER.parseFrom(input);
            }

            public static ActiveBackupState parseFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return ActiveBackupState.PARSER.parseFrom(input, extensionRegistry);
            }

            /**
             * Reads a varint length prefix and then that many bytes; returns null at end of
             * stream.
             */
            public static ActiveBackupState parseDelimitedFrom(final InputStream input)
                    throws IOException {
                return ActiveBackupState.PARSER.parseDelimitedFrom(input);
            }

            public static ActiveBackupState parseDelimitedFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return ActiveBackupState.PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            /**
             * Reads from the stream's current position until it ends or reaches a pushed limit.
             */
            public static ActiveBackupState parseFrom(final CodedInputStream input)
                    throws IOException {
                return ActiveBackupState.PARSER.parseFrom(input);
            }

            public static ActiveBackupState parseFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return ActiveBackupState.PARSER.parseFrom(input, extensionRegistry);
            }

            /**
             * New builder with defaults and no presence bits.
             */
            public static Builder newBuilder() {
                return Builder.create();
            }

            public Builder newBuilderForType() {
                return newBuilder();
            }

            /**
             * Copies every present field of prototype.
             */
            public static Builder newBuilder(final ActiveBackupState prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            public Builder toBuilder() {
                return newBuilder(this);
            }

            static {
                // The default instance gets its defaults here and keeps zero presence bits.
                defaultInstance = new ActiveBackupState(true);
                defaultInstance.initFields();
            }

            /**
             * Mutable counterpart using the message's bit layout unchanged, so buildPartial copies
             * presence one-for-one.
             */
            public static final class Builder extends GeneratedMessageLite.Builder<ActiveBackupState, Builder> implements ActiveBackupStateOrBuilder {
                private int bitField0_;
                private Object backupId_;
                private Object hostName_;
                private Object config_;
                private int backupType_;
                private ByteString metadata_;

                /**
                 * backupType keeps the Java default 0; the object fields need explicit empty
                 * values.
                 */
                private Builder() {
                    backupId_ = "";
                    hostName_ = "";
                    config_ = "";
                    metadata_ = ByteString.EMPTY;
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                }

                private static Builder create() {
                    return new Builder();
                }

                /**
                 * Resets all five fields and clears bits 0x1 to 0x10.
                 */
                public Builder clear() {
                    super.clear();
                    backupId_ = "";
                    bitField0_ &= 0xFFFFFFFE;
                    hostName_ = "";
                    bitField0_ &= 0xFFFFFFFD;
                    config_ = "";
                    bitField0_ &= 0xFFFFFFFB;
                    backupType_ = 0;
                    bitField0_ &= 0xFFFFFFF7;
                    metadata_ = ByteString.EMPTY;
                    bitField0_ &= 0xFFFFFFEF;
                    return this;
                }

                /**
                 * Copies through buildPartial into a fresh builder.
                 */
                public Builder clone() {
                    return create().mergeFrom(this.buildPartial());
                }

                public ActiveBackupState getDefaultInstanceForType() {
                    return ActiveBackupState.getDefaultInstance();
                }

                /**
                 * There are no required fields, so the initialization check never rejects the
                 * result.
                 */
                public ActiveBackupState build() {
                    final ActiveBackupState result = this.buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                /**
                 * Presence bits are copied bit for bit, since both classes use the same layout.
                 */
                public ActiveBackupState buildPartial() {
                    final ActiveBackupState result = new ActiveBackupState(this);
                    final int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 0x1) == 0x1) {
                        to_bitField0_ |= 0x1;
                    }
                    result.backupId_ = backupId_;
                    if ((from_bitField0_ & 0x2) == 0x2) {
                        to_bitField0_ |= 0x2;
                    }
                    result.hostName_ = hostName_;
                    if ((from_bitField0_ & 0x4) == 0x4) {
                        to_bitField0_ |= 0x4;
                    }
                    result.config_ = config_;
                    if ((from_bitField0_ & 0x8) == 0x8) {
                        to_bitField0_ |= 0x8;
                    }
                    result.backupType_ = backupType_;
                    if ((from_bitField0_ & 0x10) == 0x10) {
                        to_bitField0_ |= 0x10;
                    }
                    result.metadata_ = metadata_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Present fields of other replace ours; unknown bytes are concatenated after ours.
                 * The default instance is skipped by identity.
                 */
                public Builder mergeFrom(final ActiveBackupState other) {
                    if (other == ActiveBackupState.getDefaultInstance()) {
                        return this;
                    }
                    // The three string fields copy the raw String or ByteString object without
                    // converting it.
                    if (other.hasBackupId()) {
                        bitField0_ |= 0x1;
                        backupId_ = other.backupId_;
                    }
                    if (other.hasHostName()) {
                        bitField0_ |= 0x2;
                        hostName_ = other.hostName_;
                    }
                    if (other.hasConfig()) {
                        bitField0_ |= 0x4;
                        config_ = other.config_;
                    }
                    if (other.hasBackupType()) {
                        setBackupType(other.getBackupType());
                    }
                    if (other.hasMetadata()) {
                        setMetadata(other.getMetadata());
                    }
                    // Keeps both sets of unknown bytes, ours first.
                    this.setUnknownFields(this.getUnknownFields().concat(other.unknownFields));
                    return this;
                }

                /**
                 * Always true; nothing is required.
                 */
                public final boolean isInitialized() {
                    return true;
                }

                /**
                 * Merges a parsed message; on error the partial message is merged before the
                 * exception propagates.
                 */
                public Builder mergeFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    ActiveBackupState parsedMessage = null;
                    try {
                        parsedMessage = ActiveBackupState.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (ActiveBackupState) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            this.mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                public boolean hasBackupId() {
                    return (bitField0_ & 0x1) == 0x1;
                }

                /**
                 * Decodes bytes lazily and caches the String only for valid UTF-8.
                 */
                public String getBackupId() {
                    final Object ref = backupId_;
                    if (!(ref instanceof String)) {
                        final ByteString bs = (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            backupId_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                /**
                 * Encodes a stored String once and keeps the bytes.
                 */
                public ByteString getBackupIdBytes() {
                    final Object ref = backupId_;
                    if (ref instanceof String) {
                        final ByteString b = ByteString.copyFromUtf8((String) ref);
                        backupId_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                /**
                 * Null is rejected; presence bit 0x1.
                 */
                public Builder setBackupId(final String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x1;
                    backupId_ = value;
                    return this;
                }

                /**
                 * Resets to the default's empty string and clears bit 0x1.
                 */
                public Builder clearBackupId() {
                    bitField0_ &= 0xFFFFFFFE;
                    backupId_ = getDefaultInstance().getBackupId();
                    return this;
                }

                /**
                 * Stored without UTF-8 validation.
                 */
                public Builder setBackupIdBytes(final ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x1;
                    backupId_ = value;
                    return this;
                }

                public boolean hasHostName() {
                    return (bitField0_ & 0x2) == 0x2;
                }

                /**
                 * Lazy decoding, as for backupId.
                 */
                public String getHostName() {
                    final Object ref = hostName_;
                    if (!(ref instanceof String)) {
                        final ByteString bs = (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            hostName_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                public ByteString getHostNameBytes() {
                    final Object ref = hostName_;
                    if (ref instanceof String) {
                        final ByteString b = ByteString.copyFromUtf8((String) ref);
                        hostName_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                /**
                 * Null is rejected; presence bit 0x2.
                 */
                public Builder setHostName(final String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x2;
                    hostName_ = value;
                    return this;
                }

                /**
                 * Resets to the empty string and clears bit 0x2.
                 */
                public Builder clearHostName() {
                    bitField0_ &= 0xFFFFFFFD;
                    hostName_ = getDefaultInstance().getHostName();
                    return this;
                }

                /**
                 * Stored unvalidated.
                 */
                public Builder setHostNameBytes(final ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x2;
                    hostName_ = value;
                    return this;
                }

                public boolean hasConfig() {
                    return (bitField0_ & 0x4) == 0x4;
                }

                /**
                 * Lazy decoding, as for backupId.
                 */
                public String getConfig() {
                    final Object ref = config_;
                    if (!(ref instanceof String)) {
                        final ByteString bs = (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            config_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                public ByteString getConfigBytes() {
                    final Object ref = config_;
                    if (ref instanceof String) {
                        final ByteString b = ByteString.copyFromUtf8((String) ref);
                        config_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                /**
                 * Null is rejected; presence bit 0x4.
                 */
                public Builder setConfig(final String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x4;
                    config_ = value;
                    return this;
                }

                /**
                 * Resets to the empty string and clears bit 0x4.
                 */
                public Builder clearConfig() {
                    bitField0_ &= 0xFFFFFFFB;
                    config_ = getDefaultInstance().getConfig();
                    return this;
                }

                /**
                 * Stored unvalidated.
                 */
                public Builder setConfigBytes(final ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x4;
                    config_ = value;
                    return this;
                }

                public boolean hasBackupType() {
                    return (bitField0_ & 0x8) == 0x8;
                }

                public int getBackupType() {
                    return backupType_;
                }

                /**
                 * Any int is accepted; negative values are written as unsigned 32-bit numbers in
                 * five bytes.
                 */
                public Builder setBackupType(final int value) {
                    bitField0_ |= 0x8;
                    backupType_ = value;
                    return this;
                }

                /**
                 * Clears bit 0x8 and resets to 0.
                 */
                public Builder clearBackupType() {
                    bitField0_ &= 0xFFFFFFF7;
                    backupType_ = 0;
                    return this;
                }

                public boolean hasMetadata() {
                    return (bitField0_ & 0x10) == 0x10;
                }

                public ByteString getMetadata() {
                    return metadata_;
                }

                /**
                 * Null is rejected; empty bytes count as a present value.
                 */
                public Builder setMetadata(final ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x10;
                    metadata_ = value;
                    return this;
                }

                /**
                 * Restores ByteString.EMPTY and clears bit 0x10.
                 */
                public Builder clearMetadata() {
                    bitField0_ &= 0xFFFFFFEF;
                    metadata_ = getDefaultInstance().getMetadata();
                    return this;
                }
            }
        }
    }

    /**
     * Immutable per-folder message, used both as ExecutionState field 1 and as
     * ExecutionState.ActiveState field 7. uuid (field 1) is required: without it isInitialized is
     * false and Builder.build throws. Presence bits: uuid 0x1, sourceBase 0x2, targetBase 0x4,
     * active 0x8, folderBaseAction 0x10, folderBaseId 0x20, the same in the Builder. Field numbers
     * skip 4, so tags jump from 26 to 42.
     */
    public static final class FolderState extends GeneratedMessageLite implements FolderStateOrBuilder {
        /**
         * Assigned in the static block below, before defaultInstance, rather than at its
         * declaration.
         */
        public static Parser<FolderState> PARSER;
        private static final FolderState defaultInstance;
        private static final long serialVersionUID = 0L;
        public static final int UUID_FIELD_NUMBER = 1;
        public static final int SOURCE_BASE_FIELD_NUMBER = 2;
        public static final int TARGET_BASE_FIELD_NUMBER = 3;
        public static final int ACTIVE_FIELD_NUMBER = 5;
        public static final int FOLDER_BASE_ACTION_FIELD_NUMBER = 6;
        public static final int FOLDER_BASE_ID_FIELD_NUMBER = 7;
        /**
         * Unrecognised fields, including enum numbers with no BaseAction constant; written back
         * after the known fields.
         */
        private final ByteString unknownFields;
        private int bitField0_;
        /**
         * uuid_, sourceBase_, targetBase_ and folderBaseId_ each hold a String or a ByteString,
         * converted lazily.
         */
        private Object uuid_;
        private Object sourceBase_;
        private Object targetBase_;
        /**
         * A FolderState.ActiveState; the default instance when absent.
         */
        private ActiveState active_;
        /**
         * Never null: BaseAction.NONE by default.
         */
        private BaseAction folderBaseAction_;
        private Object folderBaseId_;
        /**
         * -1 unknown, 0 false, 1 true.
         */
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;

        /**
         * Used only by Builder.buildPartial, which assigns the fields right after this returns.
         */
        private FolderState(final GeneratedMessageLite.Builder builder) {
            super(builder);
            memoizedIsInitialized = -1;
            memoizedSerializedSize = -1;
            unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for defaultInstance.
         */
        private FolderState(final boolean noInit) {
            memoizedIsInitialized = -1;
            memoizedSerializedSize = -1;
            unknownFields = ByteString.EMPTY;
        }

        public static FolderState getDefaultInstance() {
            return defaultInstance;
        }

        public FolderState getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Same tag loop as the other messages, plus special handling for enum numbers this code
         * does not know.
         */
        private FolderState(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            memoizedIsInitialized = -1;
            memoizedSerializedSize = -1;
            initFields();
            final ByteString.Output unknownFieldsOutput = ByteString.newOutput();
            final CodedOutputStream unknownFieldsCodedOutput = CodedOutputStream.newInstance(unknownFieldsOutput);
            try {
                boolean done;
                for (done = false; !done; ) {
                    final int tag = input.readTag();
                    ByteString bs;
                    switch (tag) {
                        case 0: {
                            done = true;
                            continue;
                        }
                        // Tag 10 = field 1 (uuid), stored undecoded; receiving it sets presence,
                        // which is what isInitialized checks.
                        case 10: {
                            bs = input.readBytes();
                            bitField0_ |= 0x1;
                            uuid_ = bs;
                            continue;
                        }
                        // Tag 18 = field 2, stored undecoded.
                        case 18: {
                            bs = input.readBytes();
                            bitField0_ |= 0x2;
                            sourceBase_ = bs;
                            continue;
                        }
                        // Tag 26 = field 3, stored undecoded.
                        case 26: {
                            bs = input.readBytes();
                            bitField0_ |= 0x4;
                            targetBase_ = bs;
                            continue;
                        }
                        // Tag 42 = field 5, a nested FolderState.ActiveState. A repeat occurrence
                        // is merged over the earlier one instead of replacing it.
                        case 42: {
                            ActiveState.Builder subBuilder = null;
                            if ((bitField0_ & 0x8) == 0x8) {
                                subBuilder = active_.toBuilder();
                            }
                            active_ = input.readMessage(ActiveState.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(active_);
                                active_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x8;
                            continue;
                        }
                        // Tag 48 = field 6, an enum varint. A number with no BaseAction constant,
                        // for example 7, is not dropped: the tag and number are re-encoded into
                        // the unknown bytes, the field stays unset and reads as NONE, and writeTo
                        // later emits the original number again from the unknown bytes.
                        case 48: {
                            final int rawValue = input.readEnum();
                            final BaseAction value = BaseAction.valueOf(rawValue);
                            if (value == null) {
                                unknownFieldsCodedOutput.writeRawVarint32(tag);
                                unknownFieldsCodedOutput.writeRawVarint32(rawValue);
                                continue;
                            }
                            bitField0_ |= 0x10;
                            folderBaseAction_ = value;
                            continue;
                        }
                        // Tag 58 = field 7, stored undecoded.
                        case 58: {
                            bs = input.readBytes();
                            bitField0_ |= 0x20;
                            folderBaseId_ = bs;
                            continue;
                        }
                        // Unknown tags are kept as bytes; an end-group tag stops this message.
                        default: {
                            if (!parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
                                done = true;
                                continue;
                            }
                            continue;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partial message travels with the exception.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                // Other I/O errors are rewrapped with the partial message attached.
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                // With no repeated fields, only the unknown bytes need finishing here.
                try {
                    unknownFieldsCodedOutput.flush();
                } catch (IOException ignored) {
                } finally {
                    unknownFields = unknownFieldsOutput.toByteString();
                }
                makeExtensionsImmutable();
            }
        }

        public Parser<FolderState> getParserForType() {
            return FolderState.PARSER;
        }

        /**
         * Presence alone satisfies isInitialized, even for an empty uuid.
         */
        public boolean hasUuid() {
            return (bitField0_ & 0x1) == 0x1;
        }

        /**
         * Decodes on the first call and caches the String only for valid UTF-8.
         */
        public String getUuid() {
            final Object ref = uuid_;
            if (ref instanceof String) {
                return (String) ref;
            }
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                uuid_ = s;
            }
            return s;
        }

        /**
         * Encodes a stored String once and caches the bytes.
         */
        public ByteString getUuidBytes() {
            final Object ref = uuid_;
            if (ref instanceof String) {
                final ByteString b = ByteString.copyFromUtf8((String) ref);
                uuid_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasSourceBase() {
            return (bitField0_ & 0x2) == 0x2;
        }

        /**
         * Lazy decoding, as for uuid.
         */
        public String getSourceBase() {
            final Object ref = sourceBase_;
            if (ref instanceof String) {
                return (String) ref;
            }
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                sourceBase_ = s;
            }
            return s;
        }

        /**
         * Encode-once, as for uuid.
         */
        public ByteString getSourceBaseBytes() {
            final Object ref = sourceBase_;
            if (ref instanceof String) {
                final ByteString b = ByteString.copyFromUtf8((String) ref);
                sourceBase_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasTargetBase() {
            return (bitField0_ & 0x4) == 0x4;
        }

        /**
         * Lazy decoding, as for uuid.
         */
        public String getTargetBase() {
            final Object ref = targetBase_;
            if (ref instanceof String) {
                return (String) ref;
            }
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                targetBase_ = s;
            }
            return s;
        }

        /**
         * Encode-once, as for uuid.
         */
        public ByteString getTargetBaseBytes() {
            final Object ref = targetBase_;
            if (ref instanceof String) {
                final ByteString b = ByteString.copyFromUtf8((String) ref);
                targetBase_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasActive() {
            return (bitField0_ & 0x8) == 0x8;
        }

        /**
         * Never null: the FolderState.ActiveState default instance when absent.
         */
        public ActiveState getActive() {
            return active_;
        }

        public boolean hasFolderBaseAction() {
            return (bitField0_ & 0x10) == 0x10;
        }

        /**
         * NONE when unset, including when the input held an unrecognised enum number.
         */
        public BaseAction getFolderBaseAction() {
            return folderBaseAction_;
        }

        public boolean hasFolderBaseId() {
            return (bitField0_ & 0x20) == 0x20;
        }

        /**
         * Lazy decoding, as for uuid.
         */
        public String getFolderBaseId() {
            final Object ref = folderBaseId_;
            if (ref instanceof String) {
                return (String) ref;
            }
            final ByteString bs = (ByteString) ref;
            final String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                folderBaseId_ = s;
            }
            return s;
        }

        /**
         * Encode-once, as for uuid.
         */
        public ByteString getFolderBaseIdBytes() {
            final Object ref = folderBaseId_;
            if (ref instanceof String) {
                final ByteString b = ByteString.copyFromUtf8((String) ref);
                folderBaseId_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        /**
         * Sets defaults without touching presence bits.
         */
        private void initFields() {
            uuid_ = "";
            sourceBase_ = "";
            targetBase_ = "";
            active_ = ActiveState.getDefaultInstance();
            folderBaseAction_ = BaseAction.NONE;
            folderBaseId_ = "";
        }

        /**
         * The only required-field check among these messages: uuid must be present. Presence
         * counts, not content, so an explicitly set empty string passes. The nested active is not
         * checked because it has nothing required. Memoized.
         */
        public final boolean isInitialized() {
            final byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }
            if (!hasUuid()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields 1, 2, 3, 5, 6 and 7 in that order when present, then the unknown bytes;
         * the size is computed and cached first.
         */
        public void writeTo(final CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((bitField0_ & 0x1) == 0x1) {
                output.writeBytes(1, getUuidBytes());
            }
            if ((bitField0_ & 0x2) == 0x2) {
                output.writeBytes(2, getSourceBaseBytes());
            }
            if ((bitField0_ & 0x4) == 0x4) {
                output.writeBytes(3, getTargetBaseBytes());
            }
            if ((bitField0_ & 0x8) == 0x8) {
                output.writeMessage(5, active_);
            }
            if ((bitField0_ & 0x10) == 0x10) {
                // Writes the enum's wire number from getNumber, not its Java ordinal.
                output.writeEnum(6, folderBaseAction_.getNumber());
            }
            if ((bitField0_ & 0x20) == 0x20) {
                output.writeBytes(7, getFolderBaseIdBytes());
            }
            output.writeRawBytes(unknownFields);
        }

        /**
         * Sums present fields plus unknown bytes and caches the total. Example: uuid "abcd" and
         * folderBaseAction REBUILD give (1 + 1 + 4) + (1 + 1) = 8.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((bitField0_ & 0x1) == 0x1) {
                size += CodedOutputStream.computeBytesSize(1, getUuidBytes());
            }
            if ((bitField0_ & 0x2) == 0x2) {
                size += CodedOutputStream.computeBytesSize(2, getSourceBaseBytes());
            }
            if ((bitField0_ & 0x4) == 0x4) {
                size += CodedOutputStream.computeBytesSize(3, getTargetBaseBytes());
            }
            if ((bitField0_ & 0x8) == 0x8) {
                // Counts tag, length prefix and the nested message's own size.
                size += CodedOutputStream.computeMessageSize(5, active_);
            }
            if ((bitField0_ & 0x10) == 0x10) {
                size += CodedOutputStream.computeEnumSize(6, folderBaseAction_.getNumber());
            }
            if ((bitField0_ & 0x20) == 0x20) {
                size += CodedOutputStream.computeBytesSize(7, getFolderBaseIdBytes());
            }
            size += unknownFields.size();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization writes the superclass's replacement object instead of this instance.
         */
        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Parses the whole ByteString; input without a uuid makes it fail.
         */
        public static FolderState parseFrom(final ByteString data)
                throws InvalidProtocolBufferException {
            return FolderState.PARSER.parseFrom(data);
        }

        public static FolderState parseFrom(final ByteString data, final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return FolderState.PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Byte-array form of the same parse.
         */
        public static FolderState parseFrom(final byte[] data)
                throws InvalidProtocolBufferException {
            return FolderState.PARSER.parseFrom(data);
        }

        public static FolderState parseFrom(final byte[] data, final ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return FolderState.PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Reads the stream to its end as one message.
         */
        public static FolderState parseFrom(final InputStream input)
                throws IOException {
            return FolderState.PARSER.parseFrom(input);
        }

        public static FolderState parseFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return FolderState.PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then that many bytes; returns null at end of stream.
         */
        public static FolderState parseDelimitedFrom(final InputStream input)
                throws IOException {
            return FolderState.PARSER.parseDelimitedFrom(input);
        }

        public static FolderState parseDelimitedFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return FolderState.PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        /**
         * Reads from the current position until the stream ends or a pushed limit is reached.
         */
        public static FolderState parseFrom(final CodedInputStream input)
                throws IOException {
            return FolderState.PARSER.parseFrom(input);
        }

        public static FolderState parseFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return FolderState.PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * New builder with no presence bits; it cannot be built until a uuid is set.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies every present field of prototype.
         */
        public static Builder newBuilder(final FolderState prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        static {
            // PARSER is assigned before defaultInstance within this block, and both are set before
            // any outside code can use the class.
            PARSER = new AbstractParser<FolderState>() {
                public FolderState parsePartialFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                        throws InvalidProtocolBufferException {
                    return new FolderState(input, extensionRegistry);
                }
            };
            // The default instance gets its defaults here; it has no uuid, so its own
            // isInitialized is false.
            defaultInstance = new FolderState(true);
            defaultInstance.initFields();
        }

        /**
         * Wire numbers 0 to 3 map to NONE, USE, REBUILD and DISCARD. getNumber gives the wire
         * number, and valueOf maps back, returning null for any other number.
         */
        public enum BaseAction implements Internal.EnumLite {
            NONE(0, 0),
            USE(1, 1),
            REBUILD(2, 2),
            DISCARD(3, 3);

            /**
             * Plain int copies of the wire numbers, usable in switch statements on raw values.
             */
            public static final int NONE_VALUE = 0;
            public static final int USE_VALUE = 1;
            public static final int REBUILD_VALUE = 2;
            public static final int DISCARD_VALUE = 3;
            /**
             * Lookup object handed to the library through internalGetValueMap; it delegates to
             * valueOf, so unknown numbers give null there too.
             */
            private static Internal.EnumLiteMap<BaseAction> internalValueMap;
            private final int value;

            static {
                BaseAction.internalValueMap = new Internal.EnumLiteMap<BaseAction>() {
                    public BaseAction findValueByNumber(final int number) {
                        return valueOf(number);
                    }
                };
            }

            /**
             * The wire number written by writeTo; it is independent of the enum's ordinal.
             */
            public final int getNumber() {
                return value;
            }

            /**
             * Example: 2 gives REBUILD, while 4 or -1 gives null. The parsing constructor relies
             * on that null to keep unknown numbers as raw bytes.
             */
            public static BaseAction valueOf(final int value) {
                switch (value) {
                    case 0: {
                        return NONE;
                    }
                    case 1: {
                        return USE;
                    }
                    case 2: {
                        return REBUILD;
                    }
                    case 3: {
                        return DISCARD;
                    }
                    default: {
                        return null;
                    }
                }
            }

            /**
             * Accessor for the shared lookup object built in the static block.
             */
            public static Internal.EnumLiteMap<BaseAction> internalGetValueMap() {
                return internalValueMap;
            }

            /**
             * Stores only the wire number, which getNumber returns.
             */
            BaseAction(final int index, final int value) {
                this.value = value;
            }
        }

        /**
         * Read view shared by FolderState.ActiveState and its Builder.
         */
        public interface ActiveStateOrBuilder extends MessageLiteOrBuilder {
            boolean hasTag();

            /**
             * The stored field 1 value, not a wire tag.
             */
            int getTag();

            boolean hasLastGoodPoint();

            /**
             * An unsigned 64-bit wire value in a long, so values at or above 2^63 read as negative
             * numbers.
             */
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

            boolean getProcessed();
        }

        /**
         * Immutable message stored under FolderState field 5, distinct from
         * ExecutionState.ActiveState. All eight fields are scalars or strings and none is
         * required. Bits 0x1 to 0x80 follow field numbers 1 to 8 in order, in both the message and
         * the Builder.
         */
        public static final class ActiveState extends GeneratedMessageLite implements ActiveStateOrBuilder {
            /**
             * Shared all-defaults instance; FolderState returns it for an absent active.
             */
            private static final ActiveState defaultInstance;
            private static final long serialVersionUID = 0L;
            public static final int TAG_FIELD_NUMBER = 1;
            public static final int LAST_GOOD_POINT_FIELD_NUMBER = 2;
            public static final int SOURCE_CURRENT_FIELD_NUMBER = 3;
            public static final int TARGET_CURRENT_FIELD_NUMBER = 4;
            public static final int LABEL_FIELD_NUMBER = 5;
            public static final int HAS_CHANGES_FIELD_NUMBER = 6;
            public static final int SHOULD_SKIP_FIELD_NUMBER = 7;
            public static final int PROCESSED_FIELD_NUMBER = 8;
            /**
             * Assigned in the static block, before defaultInstance.
             */
            public static Parser<ActiveState> PARSER;
            /**
             * Unrecognised fields, written back after the known ones.
             */
            private final ByteString unknownFields;
            private int bitField0_;
            private int tag_;
            private long lastGoodPoint_;
            /**
             * sourceCurrent_, targetCurrent_ and label_ each hold a String or a ByteString,
             * converted lazily.
             */
            private Object sourceCurrent_;
            private Object targetCurrent_;
            private Object label_;
            private boolean hasChanges_;
            private boolean shouldSkip_;
            private boolean processed_;
            private byte memoizedIsInitialized;
            private int memoizedSerializedSize;

            /**
             * Used only by Builder.buildPartial.
             */
            private ActiveState(final GeneratedMessageLite.Builder builder) {
                super(builder);
                memoizedIsInitialized = -1;
                memoizedSerializedSize = -1;
                unknownFields = builder.getUnknownFields();
            }

            /**
             * Used only for defaultInstance.
             */
            private ActiveState(final boolean noInit) {
                memoizedIsInitialized = -1;
                memoizedSerializedSize = -1;
                unknownFields = ByteString.EMPTY;
            }

            public static ActiveState getDefaultInstance() {
                return defaultInstance;
            }

            public ActiveState getDefaultInstanceForType() {
                return defaultInstance;
            }

            /**
             * Same tag loop as the other messages; no repeated fields, so no list tracking.
             */
            private ActiveState(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                memoizedIsInitialized = -1;
                memoizedSerializedSize = -1;
                initFields();
                final ByteString.Output unknownFieldsOutput = ByteString.newOutput();
                final CodedOutputStream unknownFieldsCodedOutput = CodedOutputStream.newInstance(unknownFieldsOutput);
                try {
                    boolean done;
                    for (done = false; !done; ) {
                        final int tag = input.readTag();
                        ByteString bs;
                        switch (tag) {
                            case 0: {
                                done = true;
                                continue;
                            }
                            // Tag 8 = field 1, stored in tag_ (the field named tag), which is
                            // separate from the loop's wire-tag variable.
                            case 8: {
                                bitField0_ |= 0x1;
                                tag_ = input.readUInt32();
                                continue;
                            }
                            // Tag 16 = field 2, unsigned 64-bit varint into a long.
                            case 16: {
                                bitField0_ |= 0x2;
                                lastGoodPoint_ = input.readUInt64();
                                continue;
                            }
                            // Tag 26 = field 3, stored undecoded.
                            case 26: {
                                bs = input.readBytes();
                                bitField0_ |= 0x4;
                                sourceCurrent_ = bs;
                                continue;
                            }
                            // Tag 34 = field 4, stored undecoded.
                            case 34: {
                                bs = input.readBytes();
                                bitField0_ |= 0x8;
                                targetCurrent_ = bs;
                                continue;
                            }
                            // Tag 42 = field 5, stored undecoded.
                            case 42: {
                                bs = input.readBytes();
                                bitField0_ |= 0x10;
                                label_ = bs;
                                continue;
                            }
                            // Tag 48 = field 6, varint bool.
                            case 48: {
                                bitField0_ |= 0x20;
                                hasChanges_ = input.readBool();
                                continue;
                            }
                            // Tag 56 = field 7, varint bool.
                            case 56: {
                                bitField0_ |= 0x40;
                                shouldSkip_ = input.readBool();
                                continue;
                            }
                            // Tag 64 = field 8, varint bool.
                            case 64: {
                                bitField0_ |= 0x80;
                                processed_ = input.readBool();
                                continue;
                            }
                            // Unknown tags are kept as bytes; an end-group tag stops this message.
                            default: {
                                if (!parseUnknownField(input, unknownFieldsCodedOutput, extensionRegistry, tag)) {
                                    done = true;
                                    continue;
                                }
                                continue;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // The partial message travels with the exception.
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e2) {
                    // Other I/O errors are rewrapped with the partial message attached.
                    throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                } finally {
                    // A flush failure is ignored; unknownFields is assigned in any case.
                    try {
                        unknownFieldsCodedOutput.flush();
                    } catch (IOException ignored) {
                    } finally {
                        unknownFields = unknownFieldsOutput.toByteString();
                    }
                    makeExtensionsImmutable();
                }
            }

            public Parser<ActiveState> getParserForType() {
                return ActiveState.PARSER;
            }

            public boolean hasTag() {
                return (bitField0_ & 0x1) == 0x1;
            }

            /**
             * Unsigned 32-bit on the wire, held in an int; 0 when unset.
             */
            public int getTag() {
                return tag_;
            }

            public boolean hasLastGoodPoint() {
                return (bitField0_ & 0x2) == 0x2;
            }

            /**
             * 0 when unset; see the interface note on values at or above 2^63.
             */
            public long getLastGoodPoint() {
                return lastGoodPoint_;
            }

            public boolean hasSourceCurrent() {
                return (bitField0_ & 0x4) == 0x4;
            }

            /**
             * Decodes on the first call and caches the String only for valid UTF-8.
             */
            public String getSourceCurrent() {
                final Object ref = sourceCurrent_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                final ByteString bs = (ByteString) ref;
                final String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    sourceCurrent_ = s;
                }
                return s;
            }

            /**
             * Encodes a stored String once and caches the bytes.
             */
            public ByteString getSourceCurrentBytes() {
                final Object ref = sourceCurrent_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    sourceCurrent_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public boolean hasTargetCurrent() {
                return (bitField0_ & 0x8) == 0x8;
            }

            /**
             * Lazy decoding, as for sourceCurrent.
             */
            public String getTargetCurrent() {
                final Object ref = targetCurrent_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                final ByteString bs = (ByteString) ref;
                final String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    targetCurrent_ = s;
                }
                return s;
            }

            /**
             * Encode-once, as for sourceCurrent.
             */
            public ByteString getTargetCurrentBytes() {
                final Object ref = targetCurrent_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    targetCurrent_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public boolean hasLabel() {
                return (bitField0_ & 0x10) == 0x10;
            }

            /**
             * Lazy decoding, as for sourceCurrent.
             */
            public String getLabel() {
                final Object ref = label_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                final ByteString bs = (ByteString) ref;
                final String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    label_ = s;
                }
                return s;
            }

            /**
             * Encode-once, as for sourceCurrent.
             */
            public ByteString getLabelBytes() {
                final Object ref = label_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    label_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public boolean hasHasChanges() {
                return (bitField0_ & 0x20) == 0x20;
            }

            /**
             * hasHasChanges reports presence and this returns the stored flag, false when unset.
             */
            public boolean getHasChanges() {
                return hasChanges_;
            }

            public boolean hasShouldSkip() {
                return (bitField0_ & 0x40) == 0x40;
            }

            /**
             * false when unset; hasShouldSkip separates an explicit false from absence.
             */
            public boolean getShouldSkip() {
                return shouldSkip_;
            }

            public boolean hasProcessed() {
                return (bitField0_ & 0x80) == 0x80;
            }

            /**
             * false when unset; hasProcessed separates an explicit false from absence.
             */
            public boolean getProcessed() {
                return processed_;
            }

            /**
             * Sets defaults without touching presence bits.
             */
            private void initFields() {
                tag_ = 0;
                lastGoodPoint_ = 0L;
                sourceCurrent_ = "";
                targetCurrent_ = "";
                label_ = "";
                hasChanges_ = false;
                shouldSkip_ = false;
                processed_ = false;
            }

            /**
             * There are no required fields, so this is always true after the first call sets the
             * memo.
             */
            public final boolean isInitialized() {
                final byte isInitialized = memoizedIsInitialized;
                if (isInitialized != -1) {
                    return isInitialized == 1;
                }
                memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Writes fields 1 to 8 in order when present, then the unknown bytes; the size is
             * cached first.
             */
            public void writeTo(final CodedOutputStream output) throws IOException {
                getSerializedSize();
                if ((bitField0_ & 0x1) == 0x1) {
                    output.writeUInt32(1, tag_);
                }
                if ((bitField0_ & 0x2) == 0x2) {
                    output.writeUInt64(2, lastGoodPoint_);
                }
                if ((bitField0_ & 0x4) == 0x4) {
                    output.writeBytes(3, getSourceCurrentBytes());
                }
                if ((bitField0_ & 0x8) == 0x8) {
                    output.writeBytes(4, getTargetCurrentBytes());
                }
                if ((bitField0_ & 0x10) == 0x10) {
                    output.writeBytes(5, getLabelBytes());
                }
                if ((bitField0_ & 0x20) == 0x20) {
                    output.writeBool(6, hasChanges_);
                }
                if ((bitField0_ & 0x40) == 0x40) {
                    output.writeBool(7, shouldSkip_);
                }
                if ((bitField0_ & 0x80) == 0x80) {
                    output.writeBool(8, processed_);
                }
                output.writeRawBytes(unknownFields);
            }

            /**
             * Sums present fields plus unknown bytes and caches the total. Example: lastGoodPoint
             * = 300 alone gives 1 tag byte + 2 varint bytes (300 needs 9 bits) = 3.
             */
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) {
                    return size;
                }
                size = 0;
                if ((bitField0_ & 0x1) == 0x1) {
                    size += CodedOutputStream.computeUInt32Size(1, tag_);
                }
                if ((bitField0_ & 0x2) == 0x2) {
                    size += CodedOutputStream.computeUInt64Size(2, lastGoodPoint_);
                }
                if ((bitField0_ & 0x4) == 0x4) {
                    size += CodedOutputStream.computeBytesSize(3, getSourceCurrentBytes());
                }
                if ((bitField0_ & 0x8) == 0x8) {
                    size += CodedOutputStream.computeBytesSize(4, getTargetCurrentBytes());
                }
                if ((bitField0_ & 0x10) == 0x10) {
                    size += CodedOutputStream.computeBytesSize(5, getLabelBytes());
                }
                if ((bitField0_ & 0x20) == 0x20) {
                    size += CodedOutputStream.computeBoolSize(6, hasChanges_);
                }
                if ((bitField0_ & 0x40) == 0x40) {
                    size += CodedOutputStream.computeBoolSize(7, shouldSkip_);
                }
                if ((bitField0_ & 0x80) == 0x80) {
                    size += CodedOutputStream.computeBoolSize(8, processed_);
                }
                size += unknownFields.size();
                memoizedSerializedSize = size;
                return size;
            }

            /**
             * Java serialization writes the superclass's replacement object instead of this
             * instance.
             */
            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            /**
             * Parses the whole ByteString; only malformed input fails, since nothing is required.
             */
            public static ActiveState parseFrom(final ByteString data)
                    throws InvalidProtocolBufferException {
                return ActiveState.PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(final ByteString data, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return ActiveState.PARSER.parseFrom(data, extensionRegistry);
            }

            /**
             * Byte-array form of the same parse.
             */
            public static ActiveState parseFrom(final byte[] data)
                    throws InvalidProtocolBufferException {
                return ActiveState.PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(final byte[] data, final ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return ActiveState.PARSER.parseFrom(data, extensionRegistry);
            }

            /**
             * Reads the stream to its end as one message.
             */
            public static ActiveState parseFrom(final InputStream input)
                    throws IOException {
                return ActiveState.PARSER.parseFrom(input);
            }

            public static ActiveState parseFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return ActiveState.PARSER.parseFrom(input, extensionRegistry);
            }

            /**
             * Reads a varint length prefix and then that many bytes; returns null at end of
             * stream.
             */
            public static ActiveState parseDelimitedFrom(final InputStream input)
                    throws IOException {
                return ActiveState.PARSER.parseDelimitedFrom(input);
            }

            public static ActiveState parseDelimitedFrom(final InputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return ActiveState.PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            /**
             * Reads from the current position until the stream ends or a pushed limit is reached.
             */
            public static ActiveState parseFrom(final CodedInputStream input)
                    throws IOException {
                return ActiveState.PARSER.parseFrom(input);
            }

            public static ActiveState parseFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return ActiveState.PARSER.parseFrom(input, extensionRegistry);
            }

            /**
             * New builder with defaults and no presence bits.
             */
            public static Builder newBuilder() {
                return Builder.create();
            }

            public Builder newBuilderForType() {
                return newBuilder();
            }

            /**
             * Copies every present field of prototype.
             */
            public static Builder newBuilder(final ActiveState prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            public Builder toBuilder() {
                return newBuilder(this);
            }

            static {
                // PARSER is assigned first, then the default instance is built and given its
                // defaults.
                PARSER = new AbstractParser<ActiveState>() {
                    public ActiveState parsePartialFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new ActiveState(input, extensionRegistry);
                    }
                };
                defaultInstance = new ActiveState(true);
                defaultInstance.initFields();
            }

            /**
             * Mutable counterpart using the message's bit layout unchanged, so buildPartial copies
             * presence one-for-one.
             */
            public static final class Builder extends GeneratedMessageLite.Builder<ActiveState, Builder> implements ActiveStateOrBuilder {
                private int bitField0_;
                private int tag_;
                private long lastGoodPoint_;
                private Object sourceCurrent_;
                private Object targetCurrent_;
                private Object label_;
                private boolean hasChanges_;
                private boolean shouldSkip_;
                private boolean processed_;

                /**
                 * Numeric and boolean fields keep Java defaults; only the strings need explicit
                 * empty values.
                 */
                private Builder() {
                    sourceCurrent_ = "";
                    targetCurrent_ = "";
                    label_ = "";
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                }

                private static Builder create() {
                    return new Builder();
                }

                /**
                 * Resets all eight fields and clears bits 0x1 to 0x80.
                 */
                public Builder clear() {
                    super.clear();
                    tag_ = 0;
                    bitField0_ &= 0xFFFFFFFE;
                    lastGoodPoint_ = 0L;
                    bitField0_ &= 0xFFFFFFFD;
                    sourceCurrent_ = "";
                    bitField0_ &= 0xFFFFFFFB;
                    targetCurrent_ = "";
                    bitField0_ &= 0xFFFFFFF7;
                    label_ = "";
                    bitField0_ &= 0xFFFFFFEF;
                    hasChanges_ = false;
                    bitField0_ &= 0xFFFFFFDF;
                    shouldSkip_ = false;
                    bitField0_ &= 0xFFFFFFBF;
                    processed_ = false;
                    bitField0_ &= 0xFFFFFF7F;
                    return this;
                }

                /**
                 * Copies through buildPartial into a fresh builder.
                 */
                public Builder clone() {
                    return create().mergeFrom(this.buildPartial());
                }

                public ActiveState getDefaultInstanceForType() {
                    return ActiveState.getDefaultInstance();
                }

                /**
                 * No required fields, so the initialization check never rejects the result.
                 */
                public ActiveState build() {
                    final ActiveState result = this.buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                /**
                 * Presence bits copy one-for-one into the new message.
                 */
                public ActiveState buildPartial() {
                    final ActiveState result = new ActiveState(this);
                    final int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 0x1) == 0x1) {
                        to_bitField0_ |= 0x1;
                    }
                    result.tag_ = tag_;
                    if ((from_bitField0_ & 0x2) == 0x2) {
                        to_bitField0_ |= 0x2;
                    }
                    result.lastGoodPoint_ = lastGoodPoint_;
                    if ((from_bitField0_ & 0x4) == 0x4) {
                        to_bitField0_ |= 0x4;
                    }
                    result.sourceCurrent_ = sourceCurrent_;
                    if ((from_bitField0_ & 0x8) == 0x8) {
                        to_bitField0_ |= 0x8;
                    }
                    result.targetCurrent_ = targetCurrent_;
                    if ((from_bitField0_ & 0x10) == 0x10) {
                        to_bitField0_ |= 0x10;
                    }
                    result.label_ = label_;
                    if ((from_bitField0_ & 0x20) == 0x20) {
                        to_bitField0_ |= 0x20;
                    }
                    result.hasChanges_ = hasChanges_;
                    if ((from_bitField0_ & 0x40) == 0x40) {
                        to_bitField0_ |= 0x40;
                    }
                    result.shouldSkip_ = shouldSkip_;
                    if ((from_bitField0_ & 0x80) == 0x80) {
                        to_bitField0_ |= 0x80;
                    }
                    result.processed_ = processed_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Present fields of other replace ours, and unknown bytes are appended after ours.
                 * The default instance is skipped by identity.
                 */
                public Builder mergeFrom(final ActiveState other) {
                    if (other == ActiveState.getDefaultInstance()) {
                        return this;
                    }
                    if (other.hasTag()) {
                        setTag(other.getTag());
                    }
                    if (other.hasLastGoodPoint()) {
                        setLastGoodPoint(other.getLastGoodPoint());
                    }
                    // The string fields copy the raw String or ByteString object without
                    // converting it.
                    if (other.hasSourceCurrent()) {
                        bitField0_ |= 0x4;
                        sourceCurrent_ = other.sourceCurrent_;
                    }
                    if (other.hasTargetCurrent()) {
                        bitField0_ |= 0x8;
                        targetCurrent_ = other.targetCurrent_;
                    }
                    if (other.hasLabel()) {
                        bitField0_ |= 0x10;
                        label_ = other.label_;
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
                    // Keeps both sets of unknown bytes, ours first.
                    this.setUnknownFields(this.getUnknownFields().concat(other.unknownFields));
                    return this;
                }

                /**
                 * Always true; nothing is required.
                 */
                public final boolean isInitialized() {
                    return true;
                }

                /**
                 * Merges a parsed message; on error the partial message is merged before the
                 * exception propagates.
                 */
                public Builder mergeFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    ActiveState parsedMessage = null;
                    try {
                        parsedMessage = ActiveState.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (ActiveState) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            this.mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                public boolean hasTag() {
                    return (bitField0_ & 0x1) == 0x1;
                }

                public int getTag() {
                    return tag_;
                }

                /**
                 * Any int is accepted; negative values are written as unsigned 32-bit numbers.
                 */
                public Builder setTag(final int value) {
                    bitField0_ |= 0x1;
                    tag_ = value;
                    return this;
                }

                public Builder clearTag() {
                    bitField0_ &= 0xFFFFFFFE;
                    tag_ = 0;
                    return this;
                }

                public boolean hasLastGoodPoint() {
                    return (bitField0_ & 0x2) == 0x2;
                }

                public long getLastGoodPoint() {
                    return lastGoodPoint_;
                }

                /**
                 * Any long is accepted and written as an unsigned 64-bit varint; negative values
                 * take ten bytes.
                 */
                public Builder setLastGoodPoint(final long value) {
                    bitField0_ |= 0x2;
                    lastGoodPoint_ = value;
                    return this;
                }

                public Builder clearLastGoodPoint() {
                    bitField0_ &= 0xFFFFFFFD;
                    lastGoodPoint_ = 0L;
                    return this;
                }

                public boolean hasSourceCurrent() {
                    return (bitField0_ & 0x4) == 0x4;
                }

                /**
                 * Decodes lazily and caches the String only for valid UTF-8.
                 */
                public String getSourceCurrent() {
                    final Object ref = sourceCurrent_;
                    if (!(ref instanceof String)) {
                        final ByteString bs = (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            sourceCurrent_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                public ByteString getSourceCurrentBytes() {
                    final Object ref = sourceCurrent_;
                    if (ref instanceof String) {
                        final ByteString b = ByteString.copyFromUtf8((String) ref);
                        sourceCurrent_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                /**
                 * Null is rejected; presence bit 0x4.
                 */
                public Builder setSourceCurrent(final String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x4;
                    sourceCurrent_ = value;
                    return this;
                }

                /**
                 * Resets to the empty string and clears bit 0x4.
                 */
                public Builder clearSourceCurrent() {
                    bitField0_ &= 0xFFFFFFFB;
                    sourceCurrent_ = getDefaultInstance().getSourceCurrent();
                    return this;
                }

                /**
                 * Stored without UTF-8 validation.
                 */
                public Builder setSourceCurrentBytes(final ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x4;
                    sourceCurrent_ = value;
                    return this;
                }

                public boolean hasTargetCurrent() {
                    return (bitField0_ & 0x8) == 0x8;
                }

                /**
                 * Lazy decoding, as for sourceCurrent.
                 */
                public String getTargetCurrent() {
                    final Object ref = targetCurrent_;
                    if (!(ref instanceof String)) {
                        final ByteString bs = (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            targetCurrent_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                public ByteString getTargetCurrentBytes() {
                    final Object ref = targetCurrent_;
                    if (ref instanceof String) {
                        final ByteString b = ByteString.copyFromUtf8((String) ref);
                        targetCurrent_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                /**
                 * Null is rejected; presence bit 0x8.
                 */
                public Builder setTargetCurrent(final String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x8;
                    targetCurrent_ = value;
                    return this;
                }

                /**
                 * Resets to the empty string and clears bit 0x8.
                 */
                public Builder clearTargetCurrent() {
                    bitField0_ &= 0xFFFFFFF7;
                    targetCurrent_ = getDefaultInstance().getTargetCurrent();
                    return this;
                }

                /**
                 * Stored unvalidated.
                 */
                public Builder setTargetCurrentBytes(final ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x8;
                    targetCurrent_ = value;
                    return this;
                }

                public boolean hasLabel() {
                    return (bitField0_ & 0x10) == 0x10;
                }

                /**
                 * Lazy decoding, as for sourceCurrent.
                 */
                public String getLabel() {
                    final Object ref = label_;
                    if (!(ref instanceof String)) {
                        final ByteString bs = (ByteString) ref;
                        final String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            label_ = s;
                        }
                        return s;
                    }
                    return (String) ref;
                }

                public ByteString getLabelBytes() {
                    final Object ref = label_;
                    if (ref instanceof String) {
                        final ByteString b = ByteString.copyFromUtf8((String) ref);
                        label_ = b;
                        return b;
                    }
                    return (ByteString) ref;
                }

                /**
                 * Null is rejected; presence bit 0x10.
                 */
                public Builder setLabel(final String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x10;
                    label_ = value;
                    return this;
                }

                /**
                 * Resets to the empty string and clears bit 0x10.
                 */
                public Builder clearLabel() {
                    bitField0_ &= 0xFFFFFFEF;
                    label_ = getDefaultInstance().getLabel();
                    return this;
                }

                /**
                 * Stored unvalidated.
                 */
                public Builder setLabelBytes(final ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x10;
                    label_ = value;
                    return this;
                }

                public boolean hasHasChanges() {
                    return (bitField0_ & 0x20) == 0x20;
                }

                public boolean getHasChanges() {
                    return hasChanges_;
                }

                /**
                 * Marks presence even for false, so an explicit false is written.
                 */
                public Builder setHasChanges(final boolean value) {
                    bitField0_ |= 0x20;
                    hasChanges_ = value;
                    return this;
                }

                public Builder clearHasChanges() {
                    bitField0_ &= 0xFFFFFFDF;
                    hasChanges_ = false;
                    return this;
                }

                public boolean hasShouldSkip() {
                    return (bitField0_ & 0x40) == 0x40;
                }

                public boolean getShouldSkip() {
                    return shouldSkip_;
                }

                /**
                 * Marks presence even for false.
                 */
                public Builder setShouldSkip(final boolean value) {
                    bitField0_ |= 0x40;
                    shouldSkip_ = value;
                    return this;
                }

                public Builder clearShouldSkip() {
                    bitField0_ &= 0xFFFFFFBF;
                    shouldSkip_ = false;
                    return this;
                }

                public boolean hasProcessed() {
                    return (bitField0_ & 0x80) == 0x80;
                }

                public boolean getProcessed() {
                    return processed_;
                }

                /**
                 * Marks presence even for false.
                 */
                public Builder setProcessed(final boolean value) {
                    bitField0_ |= 0x80;
                    processed_ = value;
                    return this;
                }

                /**
                 * Clears bit 0x80 and resets to false, so the field is left out of the output.
                 */
                public Builder clearProcessed() {
                    bitField0_ &= 0xFFFFFF7F;
                    processed_ = false;
                    return this;
                }
            }
        }

        /**
         * Mutable counterpart to FolderState, using the same bit layout. It can only be built once
         * uuid is set.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<FolderState, Builder> implements FolderStateOrBuilder {
            private int bitField0_;
            private Object uuid_;
            private Object sourceBase_;
            private Object targetBase_;
            private ActiveState active_;
            private BaseAction folderBaseAction_;
            private Object folderBaseId_;

            /**
             * Starts with every field at its default and uuid absent.
             */
            private Builder() {
                uuid_ = "";
                sourceBase_ = "";
                targetBase_ = "";
                active_ = ActiveState.getDefaultInstance();
                folderBaseAction_ = BaseAction.NONE;
                folderBaseId_ = "";
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets all six fields and clears bits 0x1 to 0x20, so uuid must be set again before
             * build.
             */
            public Builder clear() {
                super.clear();
                uuid_ = "";
                bitField0_ &= 0xFFFFFFFE;
                sourceBase_ = "";
                bitField0_ &= 0xFFFFFFFD;
                targetBase_ = "";
                bitField0_ &= 0xFFFFFFFB;
                active_ = ActiveState.getDefaultInstance();
                bitField0_ &= 0xFFFFFFF7;
                folderBaseAction_ = BaseAction.NONE;
                bitField0_ &= 0xFFFFFFEF;
                folderBaseId_ = "";
                bitField0_ &= 0xFFFFFFDF;
                return this;
            }

            /**
             * Copies through buildPartial, which does not check uuid, so this works on an
             * incomplete builder.
             */
            public Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public FolderState getDefaultInstanceForType() {
                return FolderState.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException when uuid is absent.
             */
            public FolderState build() {
                final FolderState result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Presence bits copy one-for-one into the new message.
             */
            public FolderState buildPartial() {
                final FolderState result = new FolderState(this);
                final int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x1) == 0x1) {
                    to_bitField0_ |= 0x1;
                }
                result.uuid_ = uuid_;
                if ((from_bitField0_ & 0x2) == 0x2) {
                    to_bitField0_ |= 0x2;
                }
                result.sourceBase_ = sourceBase_;
                if ((from_bitField0_ & 0x4) == 0x4) {
                    to_bitField0_ |= 0x4;
                }
                result.targetBase_ = targetBase_;
                if ((from_bitField0_ & 0x8) == 0x8) {
                    to_bitField0_ |= 0x8;
                }
                result.active_ = active_;
                if ((from_bitField0_ & 0x10) == 0x10) {
                    to_bitField0_ |= 0x10;
                }
                result.folderBaseAction_ = folderBaseAction_;
                if ((from_bitField0_ & 0x20) == 0x20) {
                    to_bitField0_ |= 0x20;
                }
                result.folderBaseId_ = folderBaseId_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Present fields of other replace ours, active merges field by field, and unknown
             * bytes are appended after ours. The default instance is skipped by identity.
             */
            public Builder mergeFrom(final FolderState other) {
                if (other == FolderState.getDefaultInstance()) {
                    return this;
                }
                // The string fields copy the raw String or ByteString object without converting
                // it.
                if (other.hasUuid()) {
                    bitField0_ |= 0x1;
                    uuid_ = other.uuid_;
                }
                if (other.hasSourceBase()) {
                    bitField0_ |= 0x2;
                    sourceBase_ = other.sourceBase_;
                }
                if (other.hasTargetBase()) {
                    bitField0_ |= 0x4;
                    targetBase_ = other.targetBase_;
                }
                // Merges rather than replaces, so fields already set on our active survive unless
                // other's active sets them too.
                if (other.hasActive()) {
                    mergeActive(other.getActive());
                }
                if (other.hasFolderBaseAction()) {
                    setFolderBaseAction(other.getFolderBaseAction());
                }
                if (other.hasFolderBaseId()) {
                    bitField0_ |= 0x20;
                    folderBaseId_ = other.folderBaseId_;
                }
                // Keeps both sets of unknown bytes, ours first.
                this.setUnknownFields(this.getUnknownFields().concat(other.unknownFields));
                return this;
            }

            /**
             * True exactly when uuid is present.
             */
            public final boolean isInitialized() {
                return hasUuid();
            }

            /**
             * Merges a parsed message; on error the partial message is merged before the exception
             * propagates.
             */
            public Builder mergeFrom(final CodedInputStream input, final ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                FolderState parsedMessage = null;
                try {
                    parsedMessage = FolderState.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (FolderState) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasUuid() {
                return (bitField0_ & 0x1) == 0x1;
            }

            /**
             * Decodes lazily and caches the String only for valid UTF-8.
             */
            public String getUuid() {
                final Object ref = uuid_;
                if (!(ref instanceof String)) {
                    final ByteString bs = (ByteString) ref;
                    final String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        uuid_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            /**
             * Encodes a stored String once and keeps the bytes.
             */
            public ByteString getUuidBytes() {
                final Object ref = uuid_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    uuid_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            /**
             * Null is rejected. An empty string still counts as present and satisfies build.
             */
            public Builder setUuid(final String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x1;
                uuid_ = value;
                return this;
            }

            /**
             * Unsets uuid, after which build throws until it is set again.
             */
            public Builder clearUuid() {
                bitField0_ &= 0xFFFFFFFE;
                uuid_ = getDefaultInstance().getUuid();
                return this;
            }

            /**
             * Stored without UTF-8 validation; it satisfies the uuid requirement like the String
             * form.
             */
            public Builder setUuidBytes(final ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x1;
                uuid_ = value;
                return this;
            }

            public boolean hasSourceBase() {
                return (bitField0_ & 0x2) == 0x2;
            }

            public String getSourceBase() {
                final Object ref = sourceBase_;
                if (!(ref instanceof String)) {
                    final ByteString bs = (ByteString) ref;
                    final String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        sourceBase_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            public ByteString getSourceBaseBytes() {
                final Object ref = sourceBase_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    sourceBase_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            /**
             * Null is rejected; presence bit 0x2.
             */
            public Builder setSourceBase(final String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x2;
                sourceBase_ = value;
                return this;
            }

            /**
             * Resets to the empty string and clears bit 0x2.
             */
            public Builder clearSourceBase() {
                bitField0_ &= 0xFFFFFFFD;
                sourceBase_ = getDefaultInstance().getSourceBase();
                return this;
            }

            /**
             * Stored unvalidated.
             */
            public Builder setSourceBaseBytes(final ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x2;
                sourceBase_ = value;
                return this;
            }

            public boolean hasTargetBase() {
                return (bitField0_ & 0x4) == 0x4;
            }

            public String getTargetBase() {
                final Object ref = targetBase_;
                if (!(ref instanceof String)) {
                    final ByteString bs = (ByteString) ref;
                    final String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        targetBase_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            public ByteString getTargetBaseBytes() {
                final Object ref = targetBase_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    targetBase_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            /**
             * Null is rejected; presence bit 0x4.
             */
            public Builder setTargetBase(final String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x4;
                targetBase_ = value;
                return this;
            }

            /**
             * Resets to the empty string and clears bit 0x4.
             */
            public Builder clearTargetBase() {
                bitField0_ &= 0xFFFFFFFB;
                targetBase_ = getDefaultInstance().getTargetBase();
                return this;
            }

            /**
             * Stored unvalidated.
             */
            public Builder setTargetBaseBytes(final ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x4;
                targetBase_ = value;
                return this;
            }

            public boolean hasActive() {
                return (bitField0_ & 0x8) == 0x8;
            }

            public ActiveState getActive() {
                return active_;
            }

            /**
             * Replaces any existing active wholesale; null is rejected.
             */
            public Builder setActive(final ActiveState value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                active_ = value;
                bitField0_ |= 0x8;
                return this;
            }

            /**
             * build() on a FolderState.ActiveState builder has nothing required, so it does not
             * fail for missing values.
             */
            public Builder setActive(final ActiveState.Builder builderForValue) {
                active_ = builderForValue.build();
                bitField0_ |= 0x8;
                return this;
            }

            /**
             * Merges field by field when a non-default active is already present; otherwise takes
             * value as it is. Example: existing label "a" merged with a value setting processed =
             * true keeps label "a" and sets processed.
             */
            public Builder mergeActive(final ActiveState value) {
                if ((bitField0_ & 0x8) == 0x8 && active_ != ActiveState.getDefaultInstance()) {
                    active_ = ActiveState.newBuilder(active_).mergeFrom(value).buildPartial();
                } else {
                    active_ = value;
                }
                bitField0_ |= 0x8;
                return this;
            }

            /**
             * Restores the default instance and clears bit 0x8.
             */
            public Builder clearActive() {
                active_ = ActiveState.getDefaultInstance();
                bitField0_ &= 0xFFFFFFF7;
                return this;
            }

            public boolean hasFolderBaseAction() {
                return (bitField0_ & 0x10) == 0x10;
            }

            public BaseAction getFolderBaseAction() {
                return folderBaseAction_;
            }

            /**
             * Null is rejected, so getFolderBaseAction never returns null.
             */
            public Builder setFolderBaseAction(final BaseAction value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x10;
                folderBaseAction_ = value;
                return this;
            }

            /**
             * Resets to NONE and clears bit 0x10; the field is then left out of the output.
             */
            public Builder clearFolderBaseAction() {
                bitField0_ &= 0xFFFFFFEF;
                folderBaseAction_ = BaseAction.NONE;
                return this;
            }

            public boolean hasFolderBaseId() {
                return (bitField0_ & 0x20) == 0x20;
            }

            /**
             * Lazy decoding, as for uuid.
             */
            public String getFolderBaseId() {
                final Object ref = folderBaseId_;
                if (!(ref instanceof String)) {
                    final ByteString bs = (ByteString) ref;
                    final String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        folderBaseId_ = s;
                    }
                    return s;
                }
                return (String) ref;
            }

            public ByteString getFolderBaseIdBytes() {
                final Object ref = folderBaseId_;
                if (ref instanceof String) {
                    final ByteString b = ByteString.copyFromUtf8((String) ref);
                    folderBaseId_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            /**
             * Null is rejected; presence bit 0x20.
             */
            public Builder setFolderBaseId(final String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x20;
                folderBaseId_ = value;
                return this;
            }

            /**
             * Resets to the empty string and clears bit 0x20.
             */
            public Builder clearFolderBaseId() {
                bitField0_ &= 0xFFFFFFDF;
                folderBaseId_ = getDefaultInstance().getFolderBaseId();
                return this;
            }

            /**
             * Stored without UTF-8 validation.
             */
            public Builder setFolderBaseIdBytes(final ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x20;
                folderBaseId_ = value;
                return this;
            }
        }
    }
}
