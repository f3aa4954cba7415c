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
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.Objects;

public final class StoredStateProtocol extends GeneratedFile {

    /**
     * Read side shared by DiskState and its builder. Each has-method reports whether the field was
     * set, and an unset field reads as its default: empty string, zero, NONE or the default
     * ActiveState.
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

    public static final class DiskState extends GeneratedMessage
            implements DiskStateOrBuilder {

        /**
         * Presence bits in declaration order: 0x1 uuid, 0x2 sourceBase, 0x4 targetBase, 0x8
         * diskBaseId, 0x10 diskBaseAction, 0x20 count, 0x40 capacity, 0x80 fullCount, 0x100
         * fullCapacity, 0x200 active. A has-method tests its bit, so a field explicitly set to its
         * default still reports present.
         */
        private int bitField0_;

        /**
         * Read side shared by ActiveState and its builder. Each has-method reports whether the
         * field was set, and an unset field reads as zero, empty string or false.
         */
        public interface ActiveStateOrBuilder extends MessageOrBuilder {

            boolean hasTag();
            int getTag();

            boolean hasLastGoodPoint();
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
         * Immutable once built and changed only through Builder. Reading a string field may still
         * swap its internal form.
         */
        public static final class ActiveState extends GeneratedMessage
                implements ActiveStateOrBuilder {

            /**
             * Presence bits: 0x01 tag, 0x02 lastGoodPoint, 0x04 sourceCurrent, 0x08 targetCurrent,
             * 0x10 label, 0x20 hasChanges, 0x40 shouldSkip, 0x80 processed. The builder uses the
             * same layout, and buildPartial0 relies on that when it copies bits across.
             */
            private int bitField0_;

            private int tag_ = 0;

            private long lastGoodPoint_ = 0L;

            /**
             * Volatile because getters swap between the String and ByteString forms on a message
             * that may be shared. Both forms hold the same value, so a reader racing the swap sees
             * either one.
             */
            private volatile Object sourceCurrent_ = "";

            private volatile Object targetCurrent_ = "";

            private volatile Object label_ = "";

            private boolean hasChanges_ = false;

            private boolean shouldSkip_ = false;

            private boolean processed_ = false;

            public static final class Builder extends
                    GeneratedMessage.Builder<Builder> implements ActiveStateOrBuilder {

                public static final Descriptors.Descriptor
                getDescriptor() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor;
                }

                protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_ActiveState_fieldAccessorTable
                            .ensureFieldAccessorsInitialized(ActiveState.class,
                                    ActiveState.Builder.class);
                }

                private Builder() {
                }

                /**
                 * Used for a nested builder, which reports its changes to the parent so the
                 * parent's built result is marked out of date.
                 */
                private Builder(
                        AbstractMessage.BuilderParent parent) {
                    super(parent);
                }

                /**
                 * Resets every field and every presence bit, so a reused builder produces the same
                 * message as a new one.
                 */
                public Builder clear() {
                    super.clear();
                    bitField0_ = 0;
                    tag_ = 0;
                    lastGoodPoint_ = 0L;
                    sourceCurrent_ = "";
                    targetCurrent_ = "";
                    label_ = "";
                    hasChanges_ = false;
                    shouldSkip_ = false;
                    processed_ = false;
                    return this;
                }

                public Descriptors.Descriptor
                        getDescriptorForType() {
                    return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor;
                }

                public ActiveState
                        getDefaultInstanceForType() {
                    return ActiveState.getDefaultInstance();
                }

                public ActiveState build() {
                    ActiveState result = buildPartial();
                    // Unlike buildPartial, build refuses a message whose initialisation check
                    // fails.
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                public ActiveState buildPartial() {
                    ActiveState result = new ActiveState(this);
                    // With no bits set nothing is copied, and the message keeps the defaults from
                    // its field initialisers.
                    if (bitField0_ != 0) {
                        buildPartial0(result);
                    }
                    onBuilt();
                    return result;
                }

                private void buildPartial0(ActiveState result) {
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    // A field is copied only when its bit is set, and only copied fields add their
                    // bit to the result.
                    if (((from_bitField0_ & 0x00000001) != 0)) {
                        result.tag_ = tag_;
                        to_bitField0_ |= 0x00000001;
                    }
                    if (((from_bitField0_ & 0x00000002) != 0)) {
                        result.lastGoodPoint_ = lastGoodPoint_;
                        to_bitField0_ |= 0x00000002;
                    }
                    if (((from_bitField0_ & 0x00000004) != 0)) {
                        result.sourceCurrent_ = sourceCurrent_;
                        to_bitField0_ |= 0x00000004;
                    }
                    if (((from_bitField0_ & 0x00000008) != 0)) {
                        result.targetCurrent_ = targetCurrent_;
                        to_bitField0_ |= 0x00000008;
                    }
                    if (((from_bitField0_ & 0x00000010) != 0)) {
                        result.label_ = label_;
                        to_bitField0_ |= 0x00000010;
                    }
                    if (((from_bitField0_ & 0x00000020) != 0)) {
                        result.hasChanges_ = hasChanges_;
                        to_bitField0_ |= 0x00000020;
                    }
                    if (((from_bitField0_ & 0x00000040) != 0)) {
                        result.shouldSkip_ = shouldSkip_;
                        to_bitField0_ |= 0x00000040;
                    }
                    if (((from_bitField0_ & 0x00000080) != 0)) {
                        result.processed_ = processed_;
                        to_bitField0_ |= 0x00000080;
                    }
                    result.bitField0_ |= to_bitField0_;
                }

                public Builder mergeFrom(Message other) {
                    if (other instanceof ActiveState) {
                        return mergeFrom((ActiveState) other);
                    } else {
                        // Other message types go through the base class merge, which matches
                        // fields by descriptor.
                        super.mergeFrom(other);
                        return this;
                    }
                }

                public Builder mergeFrom(ActiveState other) {
                    // Merging the shared default instance changes nothing, so it returns at once,
                    // before unknown fields and onChanged.
                    if (other == ActiveState.getDefaultInstance()) return this;
                    if (other.hasTag()) {
                        setTag(other.getTag());
                    }
                    if (other.hasLastGoodPoint()) {
                        setLastGoodPoint(other.getLastGoodPoint());
                    }
                    if (other.hasSourceCurrent()) {
                        // Copies the stored object as it is, String or ByteString, so merging
                        // neither decodes nor re-encodes the text.
                        sourceCurrent_ = other.sourceCurrent_;
                        bitField0_ |= 0x00000004;
                        onChanged();
                    }
                    if (other.hasTargetCurrent()) {
                        targetCurrent_ = other.targetCurrent_;
                        bitField0_ |= 0x00000008;
                        onChanged();
                    }
                    if (other.hasLabel()) {
                        label_ = other.label_;
                        bitField0_ |= 0x00000010;
                        onChanged();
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
                    // Unknown fields from the source are merged in alongside this builder's own,
                    // so neither side's unrecognised data is lost.
                    this.mergeUnknownFields(other.getUnknownFields());
                    onChanged();
                    return this;
                }

                /**
                 * ActiveState has no required fields, so its builder is always complete.
                 */
                public final boolean isInitialized() {
                    return true;
                }

                public Builder mergeFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    // A null registry is rejected before any input is read. It is only passed on
                    // to parseUnknownField.
                    Objects.requireNonNull(extensionRegistry);
                    boolean done = false;
                    try {
                        while (!done) {
                            // Each tag is (field number << 3) | wire type. So 8 is field 1 as a
                            // varint, 16 is field 2 as a varint, 26 is field 3 length-delimited (3
                            // << 3 | 2), and 64 is field 8 as a varint. A tag of 0 means the input
                            // has ended.
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8: {
                                    // readUInt32 returns the unsigned value in a signed int, so
                                    // values above 2147483647 come back negative and must be
                                    // treated as unsigned by whoever reads them.
                                    tag_ = input.readUInt32();
                                    bitField0_ |= 0x00000001;
                                    break;
                                } // case 8
                                case 16: {
                                    // The 64-bit field works the same way: values at or above 2^63
                                    // read as negative longs.
                                    lastGoodPoint_ = input.readUInt64();
                                    bitField0_ |= 0x00000002;
                                    break;
                                } // case 16
                                case 26: {
                                    // Stored as raw bytes without a UTF-8 check. Decoding waits
                                    // until getSourceCurrent is called, so malformed text does not
                                    // fail the parse.
                                    sourceCurrent_ = input.readBytes();
                                    bitField0_ |= 0x00000004;
                                    break;
                                } // case 26
                                case 34: {
                                    targetCurrent_ = input.readBytes();
                                    bitField0_ |= 0x00000008;
                                    break;
                                } // case 34
                                case 42: {
                                    label_ = input.readBytes();
                                    bitField0_ |= 0x00000010;
                                    break;
                                } // case 42
                                case 48: {
                                    hasChanges_ = input.readBool();
                                    bitField0_ |= 0x00000020;
                                    break;
                                } // case 48
                                case 56: {
                                    shouldSkip_ = input.readBool();
                                    bitField0_ |= 0x00000040;
                                    break;
                                } // case 56
                                case 64: {
                                    processed_ = input.readBool();
                                    bitField0_ |= 0x00000080;
                                    break;
                                } // case 64
                                default: {
                                    // parseUnknownField keeps unrecognised fields so they survive
                                    // re-serialisation. It returns false only for an end-group
                                    // tag, which ends this message.
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true; // was an endgroup tag
                                    }
                                    break;
                                } // default:
                            } // switch (tag)
                        } // while (!done)
                    } catch (InvalidProtocolBufferException e) {
                        // Turns a wrapped stream failure back into its original IOException for
                        // the caller.
                        throw e.unwrapIOException();
                    } finally {
                        // Runs even when parsing fails, so fields read before the error stay set
                        // and a parent builder is still notified.
                        onChanged();
                    }
                    return this;
                }

                private int bitField0_;

                private int tag_;
                public boolean hasTag() {
                    return ((bitField0_ & 0x00000001) != 0);
                }
                public int getTag() {
                    return tag_;
                }
                public Builder setTag(int value) {

                    // Any int is accepted. On the wire it is written as an unsigned 32-bit value,
                    // so negative ints stand for values above 2147483647.
                    tag_ = value;
                    bitField0_ |= 0x00000001;
                    onChanged();
                    return this;
                }
                public Builder clearTag() {
                    bitField0_ = (bitField0_ & ~0x00000001);
                    tag_ = 0;
                    onChanged();
                    return this;
                }

                private long lastGoodPoint_;
                public boolean hasLastGoodPoint() {
                    return ((bitField0_ & 0x00000002) != 0);
                }
                public long getLastGoodPoint() {
                    return lastGoodPoint_;
                }
                public Builder setLastGoodPoint(long value) {

                    // Any long is accepted. On the wire the field is unsigned 64-bit, so negative
                    // longs stand for values at or above 2^63.
                    lastGoodPoint_ = value;
                    bitField0_ |= 0x00000002;
                    onChanged();
                    return this;
                }
                public Builder clearLastGoodPoint() {
                    bitField0_ = (bitField0_ & ~0x00000002);
                    lastGoodPoint_ = 0L;
                    onChanged();
                    return this;
                }

                private Object sourceCurrent_ = "";
                public boolean hasSourceCurrent() {
                    return ((bitField0_ & 0x00000004) != 0);
                }
                public String getSourceCurrent() {
                    // The field holds either a String or a ByteString. Decoded text replaces the
                    // bytes only when they are valid UTF-8. Otherwise the bytes are kept so
                    // getSourceCurrentBytes returns them unchanged, and every call decodes again
                    // with replacement characters.
                    Object ref = sourceCurrent_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            sourceCurrent_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }
                public ByteString
                getSourceCurrentBytes() {
                    // The encoded bytes replace the String, so repeated byte access does not
                    // encode again.
                    Object ref = sourceCurrent_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8((String) ref);
                        sourceCurrent_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }
                public Builder setSourceCurrent(String value) {
                    // Null is rejected. An empty string is allowed and still marks the field
                    // present.
                    Objects.requireNonNull(value);
                    sourceCurrent_ = value;
                    bitField0_ |= 0x00000004;
                    onChanged();
                    return this;
                }
                public Builder clearSourceCurrent() {
                    // Resets to the default instance's value and clears the presence bit, so
                    // hasSourceCurrent returns false afterwards.
                    sourceCurrent_ = getDefaultInstance().getSourceCurrent();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                    return this;
                }
                public Builder setSourceCurrentBytes(
                        ByteString value) {
                    Objects.requireNonNull(value);
                    sourceCurrent_ = value;
                    bitField0_ |= 0x00000004;
                    onChanged();
                    return this;
                }

                private Object targetCurrent_ = "";
                public boolean hasTargetCurrent() {
                    return ((bitField0_ & 0x00000008) != 0);
                }
                public String getTargetCurrent() {
                    Object ref = targetCurrent_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            targetCurrent_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }
                public ByteString
                getTargetCurrentBytes() {
                    Object ref = targetCurrent_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8((String) ref);
                        targetCurrent_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }
                public Builder setTargetCurrent(String value) {
                    Objects.requireNonNull(value);
                    targetCurrent_ = value;
                    bitField0_ |= 0x00000008;
                    onChanged();
                    return this;
                }
                public Builder clearTargetCurrent() {
                    targetCurrent_ = getDefaultInstance().getTargetCurrent();
                    bitField0_ = (bitField0_ & ~0x00000008);
                    onChanged();
                    return this;
                }
                public Builder setTargetCurrentBytes(
                        ByteString value) {
                    Objects.requireNonNull(value);
                    targetCurrent_ = value;
                    bitField0_ |= 0x00000008;
                    onChanged();
                    return this;
                }

                private Object label_ = "";
                public boolean hasLabel() {
                    return ((bitField0_ & 0x00000010) != 0);
                }
                public String getLabel() {
                    Object ref = label_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            label_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }
                public ByteString
                getLabelBytes() {
                    Object ref = label_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8((String) ref);
                        label_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }
                public Builder setLabel(String value) {
                    Objects.requireNonNull(value);
                    label_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }
                public Builder clearLabel() {
                    label_ = getDefaultInstance().getLabel();
                    bitField0_ = (bitField0_ & ~0x00000010);
                    onChanged();
                    return this;
                }
                public Builder setLabelBytes(
                        ByteString value) {
                    Objects.requireNonNull(value);
                    label_ = value;
                    bitField0_ |= 0x00000010;
                    onChanged();
                    return this;
                }

                private boolean hasChanges_;
                public boolean hasHasChanges() {
                    return ((bitField0_ & 0x00000020) != 0);
                }
                public boolean getHasChanges() {
                    return hasChanges_;
                }
                public Builder setHasChanges(boolean value) {

                    hasChanges_ = value;
                    bitField0_ |= 0x00000020;
                    onChanged();
                    return this;
                }
                public Builder clearHasChanges() {
                    bitField0_ = (bitField0_ & ~0x00000020);
                    hasChanges_ = false;
                    onChanged();
                    return this;
                }

                private boolean shouldSkip_;
                public boolean hasShouldSkip() {
                    return ((bitField0_ & 0x00000040) != 0);
                }
                public boolean getShouldSkip() {
                    return shouldSkip_;
                }
                public Builder setShouldSkip(boolean value) {

                    shouldSkip_ = value;
                    bitField0_ |= 0x00000040;
                    onChanged();
                    return this;
                }
                public Builder clearShouldSkip() {
                    bitField0_ = (bitField0_ & ~0x00000040);
                    shouldSkip_ = false;
                    onChanged();
                    return this;
                }

                private boolean processed_;
                public boolean hasProcessed() {
                    return ((bitField0_ & 0x00000080) != 0);
                }
                public boolean getProcessed() {
                    return processed_;
                }
                public Builder setProcessed(boolean value) {

                    processed_ = value;
                    bitField0_ |= 0x00000080;
                    onChanged();
                    return this;
                }
                public Builder clearProcessed() {
                    bitField0_ = (bitField0_ & ~0x00000080);
                    processed_ = false;
                    onChanged();
                    return this;
                }
            }

            /**
             * Shared immutable instance with no fields set. mergeFrom checks for it by identity.
             */
            public static ActiveState getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            private static final ActiveState DEFAULT_INSTANCE;

            public static Parser<ActiveState> parser() {
                return PARSER;
            }

            private static final Parser<ActiveState>
                    PARSER;

            public Parser<ActiveState> getParserForType() {
                return PARSER;
            }

            public ActiveState
            getDefaultInstanceForType() {
                return DEFAULT_INSTANCE;
            }

        }

        public static final int SOURCE_BASE_FIELD_NUMBER = 2;
        @SuppressWarnings("serial")
        private volatile Object sourceBase_ = "";
        public boolean hasUuid() {
            return ((bitField0_ & 0x00000001) != 0);
        }
        public String getUuid() {
            // Same lazy String/ByteString handling as the builder. Only valid UTF-8 is cached as
            // text, so invalid bytes keep round-tripping through getUuidBytes.
            Object ref = uuid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    uuid_ = s;
                }
                return s;
            }
        }
        public ByteString
        getUuidBytes() {
            Object ref = uuid_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                uuid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int TARGET_BASE_FIELD_NUMBER = 3;
        @SuppressWarnings("serial")
        private volatile Object targetBase_ = "";
        public boolean hasSourceBase() {
            return ((bitField0_ & 0x00000002) != 0);
        }
        public String getSourceBase() {
            Object ref = sourceBase_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    sourceBase_ = s;
                }
                return s;
            }
        }
        public ByteString
        getSourceBaseBytes() {
            Object ref = sourceBase_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                sourceBase_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DISK_BASE_ID_FIELD_NUMBER = 4;
        @SuppressWarnings("serial")
        private volatile Object diskBaseId_ = "";
        public boolean hasTargetBase() {
            return ((bitField0_ & 0x00000004) != 0);
        }
        public String getTargetBase() {
            Object ref = targetBase_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    targetBase_ = s;
                }
                return s;
            }
        }
        public ByteString
        getTargetBaseBytes() {
            Object ref = targetBase_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                targetBase_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DISK_BASE_ACTION_FIELD_NUMBER = 5;
        @SuppressWarnings("serial")
        private volatile Object uuid_ = "";
        public boolean hasDiskBaseId() {
            return ((bitField0_ & 0x00000008) != 0);
        }
        public String getDiskBaseId() {
            Object ref = diskBaseId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    diskBaseId_ = s;
                }
                return s;
            }
        }
        public ByteString
        getDiskBaseIdBytes() {
            Object ref = diskBaseId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                diskBaseId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int COUNT_FIELD_NUMBER = 6;
        private int diskBaseAction_ = 0;
        public boolean hasDiskBaseAction() {
            return ((bitField0_ & 0x00000010) != 0);
        }
        public DiskState.BaseAction getDiskBaseAction() {
            // Numbers this enum does not define read as NONE rather than null, while
            // hasDiskBaseAction still reports the field as present.
            DiskState.BaseAction result = DiskState.BaseAction.forNumber(diskBaseAction_);
            return result == null ? DiskState.BaseAction.NONE : result;
        }

        public static final int CAPACITY_FIELD_NUMBER = 7;
        private long count_ = 0L;
        public boolean hasCount() {
            return ((bitField0_ & 0x00000020) != 0);
        }
        public long getCount() {
            return count_;
        }

        public static final int FULL_COUNT_FIELD_NUMBER = 8;
        private long capacity_ = 0L;
        public boolean hasCapacity() {
            return ((bitField0_ & 0x00000040) != 0);
        }
        public long getCapacity() {
            return capacity_;
        }

        public static final int FULL_CAPACITY_FIELD_NUMBER = 9;
        private long fullCount_ = 0L;
        public boolean hasFullCount() {
            return ((bitField0_ & 0x00000080) != 0);
        }
        public long getFullCount() {
            return fullCount_;
        }

        public static final int ACTIVE_FIELD_NUMBER = 10;
        private long fullCapacity_ = 0L;
        public boolean hasFullCapacity() {
            return ((bitField0_ & 0x00000100) != 0);
        }
        public long getFullCapacity() {
            return fullCapacity_;
        }

        private DiskState.ActiveState active_;
        public boolean hasActive() {
            return ((bitField0_ & 0x00000200) != 0);
        }
        public DiskState.ActiveState getActive() {
            // Never returns null. An unset sub-message reads as the shared default ActiveState, so
            // use hasActive to tell unset from empty.
            return active_ == null ? DiskState.ActiveState.getDefaultInstance() : active_;
        }
        public DiskState.ActiveStateOrBuilder getActiveOrBuilder() {
            return active_ == null ? DiskState.ActiveState.getDefaultInstance() : active_;
        }

        /**
         * Cached result of the initialisation check: -1 not yet computed, 0 false, 1 true.
         */
        private byte memoizedIsInitialized = -1;

        private static final DiskState DEFAULT_INSTANCE;

        private static final Parser<DiskState>
                PARSER;

    }

    private static final Descriptors.Descriptor
            internal_static_StoredStateProtocol_DiskState_ActiveState_descriptor;
    private static final GeneratedMessage.FieldAccessorTable
            internal_static_StoredStateProtocol_DiskState_ActiveState_fieldAccessorTable;
}
