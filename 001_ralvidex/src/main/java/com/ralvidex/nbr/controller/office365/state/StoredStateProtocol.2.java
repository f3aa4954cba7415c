package com.ralvidex.nbr.controller.office365.state;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class StoredStateProtocol extends GeneratedFile {
    /**
     * Every get method returns the field default when the field is unset. Call the matching has
     * method to tell "unset" apart from "set to the default".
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

    public static final class DiskState extends GeneratedMessage implements DiskStateOrBuilder {
        /**
         * Presence bits for DiskState's optional fields. Each bit is kept apart from that field's
         * value.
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

        private static final DiskState DEFAULT_INSTANCE;
        private static final Parser<DiskState> PARSER;

        public static final class ActiveState extends GeneratedMessage implements ActiveStateOrBuilder {
            private static final ActiveState DEFAULT_INSTANCE;
            private static final Parser<ActiveState> PARSER;

            /**
             * Presence bits for the eight optional fields. The initial values below are only what
             * the getters return when a bit is clear.
             */
            private int bitField0_;
            private int tag_ = 0;

            private long lastGoodPoint_ = 0L;

            /**
             * The field is declared Object so it can hold either the String or its encoded bytes.
             * writeString and computeStringSize accept both forms.
             */
            private volatile Object sourceCurrent_ = "";

            private volatile Object targetCurrent_ = "";

            private volatile Object label_ = "";

            private boolean hasChanges_ = false;

            private boolean shouldSkip_ = false;

            private boolean processed_ = false;

            @Override
            public void writeTo(CodedOutputStream output) throws IOException {
                // Each presence bit guards one field: 1 tag, 2 lastGoodPoint, 4 sourceCurrent, 8
                // targetCurrent, 16 label, 32 hasChanges, 64 shouldSkip, 128 processed. Fields are
                // written in field-number order, and only when their bit is set, so a field
                // holding its default value is still written if it was explicitly set. The size
                // sum below must test the same bits, or the computed size will not match the bytes
                // written.
                if ((bitField0_ & 1) != 0) {
                    output.writeUInt32(1, tag_);
                }
                if ((bitField0_ & 2) != 0) {
                    output.writeUInt64(2, lastGoodPoint_);
                }
                if ((bitField0_ & 4) != 0) {
                    GeneratedMessage.writeString(output, 3, sourceCurrent_);
                }
                if ((bitField0_ & 8) != 0) {
                    GeneratedMessage.writeString(output, 4, targetCurrent_);
                }
                if ((bitField0_ & 16) != 0) {
                    GeneratedMessage.writeString(output, 5, label_);
                }
                if ((bitField0_ & 32) != 0) {
                    output.writeBool(6, hasChanges_);
                }
                if ((bitField0_ & 64) != 0) {
                    output.writeBool(7, shouldSkip_);
                }
                if ((bitField0_ & 128) != 0) {
                    output.writeBool(8, processed_);
                }
                // Unknown fields go last so data from a newer schema survives a parse and rewrite
                // cycle.
                getUnknownFields().writeTo(output);
            }

            /**
             * Mirrors writeTo field by field. A tag of 300 costs 3 bytes: one key byte plus a
             * two-byte varint. Each bool costs 2 bytes.
             */
            private int computeSerializedSize_0() {
                int size = 0;
                if ((bitField0_ & 1) != 0) {
                    // The int is encoded as unsigned, so a negative tag still takes 5 bytes.
                    size += CodedOutputStream.computeUInt32Size(1, tag_);
                }
                if ((bitField0_ & 2) != 0) {
                    // A negative long is encoded as unsigned and takes the full 10 bytes.
                    size += CodedOutputStream.computeUInt64Size(2, lastGoodPoint_);
                }
                if ((bitField0_ & 4) != 0) {
                    size += GeneratedMessage.computeStringSize(3, sourceCurrent_);
                }
                if ((bitField0_ & 8) != 0) {
                    size += GeneratedMessage.computeStringSize(4, targetCurrent_);
                }
                if ((bitField0_ & 16) != 0) {
                    size += GeneratedMessage.computeStringSize(5, label_);
                }
                if ((bitField0_ & 32) != 0) {
                    size += CodedOutputStream.computeBoolSize(6, hasChanges_);
                }
                if ((bitField0_ & 64) != 0) {
                    size += CodedOutputStream.computeBoolSize(7, shouldSkip_);
                }
                if ((bitField0_ & 128) != 0) {
                    size += CodedOutputStream.computeBoolSize(8, processed_);
                }
                return size;
            }

            @Override
            public int getSerializedSize() {
                // A value of -1 means not yet computed. Because the message never changes after it
                // is built, the cached size stays valid.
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

            @Override
            public boolean equals(final Object obj) {
                if (obj == this) {
                    return true;
                }
                // Anything that is not an ActiveState falls back to the superclass comparison.
                if (!(obj instanceof ActiveState other)) {
                    return super.equals(obj);
                }
                // Presence is compared before values. An unset tag therefore differs from a tag
                // explicitly set to 0, even though both read as 0.
                if (hasTag() != other.hasTag()) {
                    return false;
                }
                if (hasTag()) {
                    if (getTag() != other.getTag()) {
                        return false;
                    }
                }
                if (hasLastGoodPoint() != other.hasLastGoodPoint()) {
                    return false;
                }
                if (hasLastGoodPoint()) {
                    if (getLastGoodPoint() != other.getLastGoodPoint()) {
                        return false;
                    }
                }
                if (hasSourceCurrent() != other.hasSourceCurrent()) {
                    return false;
                }
                if (hasSourceCurrent()) {
                    if (!getSourceCurrent().equals(other.getSourceCurrent())) {
                        return false;
                    }
                }
                if (hasTargetCurrent() != other.hasTargetCurrent()) {
                    return false;
                }
                if (hasTargetCurrent()) {
                    if (!getTargetCurrent().equals(other.getTargetCurrent())) {
                        return false;
                    }
                }
                if (hasLabel() != other.hasLabel()) {
                    return false;
                }
                if (hasLabel()) {
                    if (!getLabel().equals(other.getLabel())) {
                        return false;
                    }
                }
                if (hasHasChanges() != other.hasHasChanges()) {
                    return false;
                }
                if (hasHasChanges()) {
                    if (getHasChanges() != other.getHasChanges()) {
                        return false;
                    }
                }
                if (hasShouldSkip() != other.hasShouldSkip()) {
                    return false;
                }
                if (hasShouldSkip()) {
                    if (getShouldSkip() != other.getShouldSkip()) {
                        return false;
                    }
                }
                if (hasProcessed() != other.hasProcessed()) {
                    return false;
                }
                if (hasProcessed()) {
                    if (getProcessed() != other.getProcessed()) {
                        return false;
                    }
                }
                // Two messages with the same known fields but different unknown fields are not
                // equal.
                if (!getUnknownFields().equals(other.getUnknownFields())) {
                    return false;
                }
                return true;
            }

            @Override
            public int hashCode() {
                // A value of 0 means not yet cached. A hash that really comes out as 0 is
                // recomputed on every call, which is still correct.
                if (memoizedHashCode != 0) {
                    return memoizedHashCode;
                }
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                if (hasTag()) {
                    // The field number is mixed in before the value, so equal values in different
                    // fields hash differently. Only present fields contribute, which keeps the
                    // hash consistent with equals.
                    hash = 37 * hash + 1;
                    hash = 53 * hash + getTag();
                }
                if (hasLastGoodPoint()) {
                    hash = 37 * hash + 2;
                    hash = 53 * hash + Internal.hashLong(getLastGoodPoint());
                }
                if (hasSourceCurrent()) {
                    hash = 37 * hash + 3;
                    hash = 53 * hash + getSourceCurrent().hashCode();
                }
                if (hasTargetCurrent()) {
                    hash = 37 * hash + 4;
                    hash = 53 * hash + getTargetCurrent().hashCode();
                }
                if (hasLabel()) {
                    hash = 37 * hash + 5;
                    hash = 53 * hash + getLabel().hashCode();
                }
                if (hasHasChanges()) {
                    hash = 37 * hash + 6;
                    hash = 53 * hash + Internal.hashBoolean(getHasChanges());
                }
                if (hasShouldSkip()) {
                    hash = 37 * hash + 7;
                    hash = 53 * hash + Internal.hashBoolean(getShouldSkip());
                }
                if (hasProcessed()) {
                    hash = 37 * hash + 8;
                    hash = 53 * hash + Internal.hashBoolean(getProcessed());
                }
                // Unknown fields are hashed because equals compares them.
                hash = 29 * hash + getUnknownFields().hashCode();
                memoizedHashCode = hash;
                return hash;
            }

            public static ActiveState parseFrom(final ByteBuffer data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(final ByteBuffer data,
                                                final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(final ByteString data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(
                    final ByteString data,
                    final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(final byte[] data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(
                    final byte[] data,
                    final ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(final InputStream input) throws IOException {
                // This wrapper lets read failures surface as IOException instead of being wrapped
                // in a protobuf exception.
                return GeneratedMessage.parseWithIOException(PARSER, input);
            }

            public static ActiveState parseFrom(
                    final InputStream input,
                    final ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
            }

            /**
             * Reads a varint length prefix first and then exactly that many bytes. This allows
             * several messages to be stored back to back in one stream.
             */
            public static ActiveState parseDelimitedFrom(final InputStream input) throws IOException {
                return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
            }

            public static ActiveState parseDelimitedFrom(
                    final InputStream input,
                    final ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
            }

            public static ActiveState parseFrom(final CodedInputStream input) throws IOException {
                return GeneratedMessage.parseWithIOException(PARSER, input);
            }

            public static ActiveState parseFrom(
                    final CodedInputStream input,
                    final ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
            }

            @Override
            public Builder newBuilderForType() {
                return newBuilder();
            }

            public static Builder newBuilder() {
                // The default instance yields an empty Builder, so every new builder starts with
                // no presence bits set.
                return DEFAULT_INSTANCE.toBuilder();
            }

            public static Builder newBuilder(ActiveState prototype) {
                // The prototype's set fields and unknown fields are copied into a fresh builder.
                // The prototype itself is left as it is.
                return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }

            @Override
            public Builder toBuilder() {
                // The default instance has nothing to merge, so it skips the mergeFrom pass.
                return this == DEFAULT_INSTANCE
                        ? new Builder() : new Builder().mergeFrom(this);
            }

            @Override
            protected Builder newBuilderForType(AbstractMessage.BuilderParent parent) {
                Builder builder = new Builder(parent);
                return builder;
            }
        }
    }
}
