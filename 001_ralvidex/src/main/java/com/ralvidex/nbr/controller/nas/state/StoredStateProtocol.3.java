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

import java.io.IOException;

/**
 * Message classes for FolderState and its nested ActiveState, with the descriptor and accessor
 * table they share.
 */
public final class StoredStateProtocol extends GeneratedFile {

/**
 * Descriptor and accessor table shared by all ActiveState messages and builders.
 */
private static final com.google.protobuf.Descriptors.Descriptor internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_FolderState_ActiveState_fieldAccessorTable;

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

public static final class FolderState extends GeneratedMessage implements FolderStateOrBuilder {

    /**
     * Presence bits follow declaration order, not field numbers: uuid 0x01, sourceBase 0x02,
     * targetBase 0x04, active 0x08, folderBaseAction 0x10, folderBaseId 0x20, count 0x40, capacity
     * 0x80, fullCount 0x100, fullCapacity 0x200. For example, ACTIVE is field 5 but uses bit 0x08.
     */
    private int bitField0_;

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
     * Every field has its own presence bit, so a field explicitly set to 0, false or "" still
     * reports hasX as true.
     */
    public static final class ActiveState extends GeneratedMessage implements ActiveStateOrBuilder {

        /**
         * Presence bits in declaration order: tag 0x01, lastGoodPoint 0x02, sourceCurrent 0x04,
         * targetCurrent 0x08, label 0x10, hasChanges 0x20, shouldSkip 0x40, processed 0x80.
         */
        private int bitField0_;

        private int tag_ = 0;

        private long lastGoodPoint_ = 0L;

        /**
         * volatile because the getters swap between the String and ByteString forms after
         * construction. Both forms are immutable, so a racing reader sees one valid form or the
         * other.
         */
        private volatile java.lang.Object sourceCurrent_ = "";

        private volatile java.lang.Object targetCurrent_ = "";

        private volatile java.lang.Object label_ = "";

        private boolean hasChanges_ = false;

        private boolean shouldSkip_ = false;

        private boolean processed_ = false;

        private static final ActiveState DEFAULT_INSTANCE;
        private static final Parser<ActiveState> PARSER;

        @Override
        public Parser<ActiveState> getParserForType() {
            return PARSER;
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements ActiveStateOrBuilder {

            private int bitField0_;
            private int tag_;
            private long lastGoodPoint_;

            public static final Descriptors.Descriptor getDescriptor() {
                return internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
            }

            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable() {
                // Reflection accessors are bound to ActiveState and Builder on first use.
                return internal_static_StoredStateProtocol_FolderState_ActiveState_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(ActiveState.class, Builder.class);
            }

            private Builder() {}

            /**
             * A builder attached to a parent reports its onChanged calls to that parent.
             */
            private Builder(AbstractMessage.BuilderParent parent) {
                super(parent);
            }

            /**
             * Every value and every presence bit is reset, so each hasX returns false afterwards.
             */
            @Override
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

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
            }

            @Override
            public ActiveState getDefaultInstanceForType() {
                return ActiveState.getDefaultInstance();
            }

            @Override
            public ActiveState build() {
                ActiveState result = buildPartial();
                // This throws only if the built message reports itself uninitialized.
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ActiveState buildPartial() {
                ActiveState result = new ActiveState(this);

                // With no presence bits set, the copy is skipped and the result keeps every
                // default.
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }

                onBuilt();

                return result;
            }

            /**
             * Only fields whose presence bit is set are copied, and those bits are ORed into the
             * result. For example, bitField0_ 0x05 copies tag_ and sourceCurrent_ and leaves
             * lastGoodPoint_ at 0L.
             */
            private void buildPartial0(ActiveState result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;

                if ((from_bitField0_ & 0x00000001) != 0) {
                    result.tag_ = tag_;
                    to_bitField0_ |= 0x00000001;
                }

                if ((from_bitField0_ & 0x00000002) != 0) {
                    result.lastGoodPoint_ = lastGoodPoint_;
                    to_bitField0_ |= 0x00000002;
                }

                if ((from_bitField0_ & 0x00000004) != 0) {
                    result.sourceCurrent_ = sourceCurrent_;
                    to_bitField0_ |= 0x00000004;
                }

                if ((from_bitField0_ & 0x00000008) != 0) {
                    result.targetCurrent_ = targetCurrent_;
                    to_bitField0_ |= 0x00000008;
                }

                if ((from_bitField0_ & 0x00000010) != 0) {
                    result.label_ = label_;
                    to_bitField0_ |= 0x00000010;
                }

                if ((from_bitField0_ & 0x00000020) != 0) {
                    result.hasChanges_ = hasChanges_;
                    to_bitField0_ |= 0x00000020;
                }

                if ((from_bitField0_ & 0x00000040) != 0) {
                    result.shouldSkip_ = shouldSkip_;
                    to_bitField0_ |= 0x00000040;
                }

                if ((from_bitField0_ & 0x00000080) != 0) {
                    result.processed_ = processed_;
                    to_bitField0_ |= 0x00000080;
                }

                // OR rather than assignment, so bits already present on result are kept.
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder mergeFrom(Message other) {
                // Other message types go through the reflective merge in the superclass.
                if (other instanceof ActiveState) {
                    return mergeFrom((ActiveState) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ActiveState other) {
                // Merging the shared default instance changes nothing, so the method returns
                // before onChanged is called.
                if (other == ActiveState.getDefaultInstance()) {
                    return this;
                }

                // Only fields set on other overwrite values here; fields unset in other never
                // clear anything in this builder.
                if (other.hasTag()) {
                    setTag(other.getTag());
                }

                if (other.hasLastGoodPoint()) {
                    setLastGoodPoint(other.getLastGoodPoint());
                }

                // String fields are taken in whatever form other holds, String or ByteString, with
                // no re-encoding and no UTF-8 check.
                if (other.hasSourceCurrent()) {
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

                // Unknown fields from other are merged into this builder's unknown fields, not
                // substituted for them.
                mergeUnknownFields(other.getUnknownFields());

                onChanged();

                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected up front, even though only unknown-field parsing
                // uses it.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }

                try {
                    boolean done = false;
                    while (!done) {
                        // This local tag is the wire key, (field number << 3) | wire type, and is
                        // unrelated to the tag_ field. For example, 26 is field 3 with wire type 2
                        // (3 * 8 + 2), and 48 is field 6 with wire type 0.
                        int tag = input.readTag();
                        switch (tag) {
                            // A key of 0 means the input has ended, so parsing stops with whatever
                            // fields were read so far.
                            case 0:
                                done = true;

                                break;
                            case 8: {
                                // The value is read as an unsigned 32-bit number into a signed
                                // int, so values above 2147483647 come back from getTag as
                                // negative numbers.
                                tag_ = (int) input.readUInt32();
                                bitField0_ |= 0x00000001;

                                break;
                            }
                            case 16: {
                                // Unsigned 64-bit values above Long.MAX_VALUE come back negative
                                // from getLastGoodPoint.
                                lastGoodPoint_ = (long) input.readUInt64();
                                bitField0_ |= 0x00000002;

                                break;
                            }
                            case 26: {
                                // The raw bytes are stored without a UTF-8 check. Decoding waits
                                // until getSourceCurrent is called.
                                sourceCurrent_ = (java.lang.Object) input.readBytes();
                                bitField0_ |= 0x00000004;

                                break;
                            }
                            case 34: {
                                targetCurrent_ = (java.lang.Object) input.readBytes();
                                bitField0_ |= 0x00000008;

                                break;
                            }
                            case 42: {
                                label_ = (java.lang.Object) input.readBytes();
                                bitField0_ |= 0x00000010;

                                break;
                            }
                            case 48: {
                                hasChanges_ = (boolean) input.readBool();
                                bitField0_ |= 0x00000020;

                                break;
                            }
                            case 56: {
                                shouldSkip_ = (boolean) input.readBool();
                                bitField0_ |= 0x00000040;

                                break;
                            }
                            case 64: {
                                processed_ = (boolean) input.readBool();
                                bitField0_ |= 0x00000080;

                                break;
                            }
                            // Keys with numbers or wire types not handled above are kept as
                            // unknown fields. parseUnknownField returns false on an end-group key,
                            // which also ends this message.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true;
                                }

                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // When the parse error wraps an IOException, that IOException is rethrown;
                    // otherwise the protocol exception itself is thrown.
                    throw e.unwrapIOException();
                } finally {
                    // This runs on success and on failure alike, so a parent builder is told of
                    // fields assigned before a parse error. Those fields stay set on this builder.
                    onChanged();
                }

                return this;
            }

            @Override
            public boolean hasTag() {
                return (bitField0_ & 0x00000001) != 0;
            }

            @Override
            public int getTag() {
                return tag_;
            }

            /**
             * Setting 0 still marks the field present, unlike clearTag.
             */
            public Builder setTag(int value) {
                tag_ = value;
                bitField0_ |= 0x00000001;

                onChanged();

                return this;
            }

            public Builder clearTag() {
                // Clearing drops the presence bit along with the value, so hasTag turns false.
                // Calling setTag(0) instead would leave hasTag true.
                bitField0_ &= ~0x00000001;
                tag_ = 0;

                onChanged();

                return this;
            }

            @Override
            public boolean hasLastGoodPoint() {
                return (bitField0_ & 0x00000002) != 0;
            }

            @Override
            public long getLastGoodPoint() {
                return lastGoodPoint_;
            }

            public Builder setLastGoodPoint(long value) {
                lastGoodPoint_ = value;
                bitField0_ |= 0x00000002;

                onChanged();

                return this;
            }

            public Builder clearLastGoodPoint() {
                bitField0_ &= ~0x00000002;
                lastGoodPoint_ = 0L;

                onChanged();

                return this;
            }

            private java.lang.Object sourceCurrent_ = "";

            @Override
            public boolean hasSourceCurrent() {
                return (bitField0_ & 0x00000004) != 0;
            }

            /**
             * sourceCurrent_ holds either a String or a ByteString. The decoded String replaces
             * the bytes only when they are valid UTF-8. Invalid input is decoded again on every
             * call, with replacement characters, and the original bytes stay available from
             * getSourceCurrentBytes.
             */
            @Override
            public String getSourceCurrent() {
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

            /**
             * The encoded bytes replace the cached String, so alternating between the two getters
             * re-encodes and re-decodes each time.
             */
            @Override
            public ByteString getSourceCurrentBytes() {
                Object ref = sourceCurrent_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    sourceCurrent_ = b;

                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * Null is rejected. An empty string is accepted and marks the field present.
             */
            public Builder setSourceCurrent(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                sourceCurrent_ = value;

                bitField0_ |= 0x00000004;

                onChanged();

                return this;
            }

            public Builder clearSourceCurrent() {
                // The value resets to the default instance's value, and the presence bit is
                // dropped so hasSourceCurrent turns false.
                sourceCurrent_ = getDefaultInstance().getSourceCurrent();

                bitField0_ &= ~0x00000004;

                onChanged();

                return this;
            }

            /**
             * The bytes are stored without a UTF-8 check. Invalid bytes read back through
             * getSourceCurrent with replacement characters.
             */
            public Builder setSourceCurrentBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                sourceCurrent_ = value;

                bitField0_ |= 0x00000004;

                onChanged();

                return this;
            }

            private java.lang.Object targetCurrent_ = "";

            @Override
            public boolean hasTargetCurrent() {
                return (bitField0_ & 0x00000008) != 0;
            }

            @Override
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

            @Override
            public ByteString getTargetCurrentBytes() {
                Object ref = targetCurrent_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    targetCurrent_ = b;

                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setTargetCurrent(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                targetCurrent_ = value;

                bitField0_ |= 0x00000008;

                onChanged();

                return this;
            }

            public Builder clearTargetCurrent() {
                targetCurrent_ = getDefaultInstance().getTargetCurrent();

                bitField0_ &= ~0x00000008;

                onChanged();

                return this;
            }

            public Builder setTargetCurrentBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                targetCurrent_ = value;

                bitField0_ |= 0x00000008;

                onChanged();

                return this;
            }

            private java.lang.Object label_ = "";
            private boolean hasChanges_;
            private boolean shouldSkip_;
            private boolean processed_;

            @Override
            public boolean hasLabel() {
                return (bitField0_ & 0x00000010) != 0;
            }

            @Override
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

            @Override
            public ByteString getLabelBytes() {
                Object ref = label_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    label_ = b;

                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setLabel(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }

                label_ = value;

                bitField0_ |= 0x00000010;

                onChanged();

                return this;
            }

            public Builder clearLabel() {
                label_ = getDefaultInstance().getLabel();

                bitField0_ &= ~0x00000010;

                onChanged();

                return this;
            }

            public Builder setLabelBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                label_ = value;

                bitField0_ |= 0x00000010;

                onChanged();

                return this;
            }

            @Override
            public boolean hasHasChanges() {
                return (bitField0_ & 0x00000020) != 0;
            }

            @Override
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
                bitField0_ &= ~0x00000020;
                hasChanges_ = false;

                onChanged();

                return this;
            }

            @Override
            public boolean hasShouldSkip() {
                return (bitField0_ & 0x00000040) != 0;
            }

            @Override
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
                bitField0_ &= ~0x00000040;
                shouldSkip_ = false;

                onChanged();

                return this;
            }

            @Override
            public boolean hasProcessed() {
                return (bitField0_ & 0x00000080) != 0;
            }

            @Override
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
                bitField0_ &= ~0x00000080;
                processed_ = false;

                onChanged();

                return this;
            }
        }

        public static ActiveState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ActiveState> parser() {
            return PARSER;
        }

        @Override
        public ActiveState getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    private volatile java.lang.Object uuid_ = "";

    @Override
    public boolean hasUuid() {
        return (bitField0_ & 0x00000001) != 0;
    }

    @Override
    public String getUuid() {
        // Same lazy conversion as the builder getters. Only valid UTF-8 is cached as a String.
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

    @Override
    public ByteString getUuidBytes() {
        // The encoded form replaces the cached String, so later getUuid calls decode again.
        Object ref = uuid_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            uuid_ = b;

            return b;
        } else {
            return (ByteString) ref;
        }
    }

    private volatile java.lang.Object sourceBase_ = "";
    public static final int SOURCE_BASE_FIELD_NUMBER = 2;

    @Override
    public boolean hasSourceBase() {
        return (bitField0_ & 0x00000002) != 0;
    }

    @Override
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

    @Override
    public ByteString getSourceBaseBytes() {
        Object ref = sourceBase_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            sourceBase_ = b;

            return b;
        } else {
            return (ByteString) ref;
        }
    }

    private volatile java.lang.Object targetBase_ = "";
    public static final int TARGET_BASE_FIELD_NUMBER = 3;

    @Override
    public boolean hasTargetBase() {
        return (bitField0_ & 0x00000004) != 0;
    }

    @Override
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

    @Override
    public ByteString getTargetBaseBytes() {
        Object ref = targetBase_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            targetBase_ = b;

            return b;
        } else {
            return (ByteString) ref;
        }
    }

    private ActiveState active_;
    public static final int ACTIVE_FIELD_NUMBER = 5;

    @Override
    public boolean hasActive() {
        return (bitField0_ & 0x00000008) != 0;
    }

    /**
     * This never returns null: an unset submessage reads as the default instance, so use hasActive
     * to tell the two apart.
     */
    @Override
    public ActiveState getActive() {
        return active_ == null ? ActiveState.getDefaultInstance() : active_;
    }

    @Override
    public ActiveStateOrBuilder getActiveOrBuilder() {
        return active_ == null ? ActiveState.getDefaultInstance() : active_;
    }

    private int folderBaseAction_ = 0;
    public static final int FOLDER_BASE_ACTION_FIELD_NUMBER = 6;

    @Override
    public boolean hasFolderBaseAction() {
        return (bitField0_ & 0x00000010) != 0;
    }

    @Override
    public BaseAction getFolderBaseAction() {
        // Numbers that BaseAction does not define read as NONE, while hasFolderBaseAction can
        // still be true for them.
        BaseAction result = BaseAction.forNumber(folderBaseAction_);
        return result == null ? BaseAction.NONE : result;
    }

    private volatile java.lang.Object folderBaseId_ = "";
    public static final int FOLDER_BASE_ID_FIELD_NUMBER = 7;

    @Override
    public boolean hasFolderBaseId() {
        return (bitField0_ & 0x00000020) != 0;
    }

    @Override
    public String getFolderBaseId() {
        Object ref = folderBaseId_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;

            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                folderBaseId_ = s;
            }

            return s;
        }
    }

    @Override
    public ByteString getFolderBaseIdBytes() {
        Object ref = folderBaseId_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            folderBaseId_ = b;

            return b;
        } else {
            return (ByteString) ref;
        }
    }

    private long count_ = 0L;
    public static final int COUNT_FIELD_NUMBER = 8;

    @Override
    public boolean hasCount() {
        return (bitField0_ & 0x00000040) != 0;
    }

    @Override
    public long getCount() {
        return count_;
    }

    private long capacity_ = 0L;
    public static final int CAPACITY_FIELD_NUMBER = 9;

    @Override
    public boolean hasCapacity() {
        return (bitField0_ & 0x00000080) != 0;
    }

    @Override
    public long getCapacity() {
        return capacity_;
    }

    private long fullCount_ = 0L;
    public static final int FULL_COUNT_FIELD_NUMBER = 10;

    @Override
    public boolean hasFullCount() {
        return (bitField0_ & 0x00000100) != 0;
    }

    @Override
    public long getFullCount() {
        return fullCount_;
    }

    private long fullCapacity_ = 0L;
    public static final int FULL_CAPACITY_FIELD_NUMBER = 11;

    @Override
    public boolean hasFullCapacity() {
        return (bitField0_ & 0x00000200) != 0;
    }

    @Override
    public long getFullCapacity() {
        return fullCapacity_;
    }

    private byte memoizedIsInitialized = -1;

    private static final FolderState DEFAULT_INSTANCE;

    private static final com.google.protobuf.Parser<FolderState> PARSER;
}
}
