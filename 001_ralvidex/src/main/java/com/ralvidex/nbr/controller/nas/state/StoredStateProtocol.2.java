package com.ralvidex.nbr.controller.nas.state;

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
     * Read-only view shared by FolderState and its builder. For each field, hasX reports presence
     * and getX returns the field's default when it is absent. The string fields also expose raw
     * UTF-8 bytes through getXBytes.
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
     * Immutable per-folder state: identifiers, source and target bases, an optional nested
     * ActiveState, a base action, and counters. Changes go through a builder.
     */
    public static final class FolderState extends GeneratedMessage implements FolderStateOrBuilder {
        /**
         * Presence bits for FolderState's own optional fields, one bit per field.
         */
        private int bitField0_;

        /**
         * Read-only view shared by ActiveState and its builder.
         */
        public interface ActiveStateOrBuilder extends
                MessageOrBuilder {

            /**
             * <code>optional uint32 tag = 1;</code>
             *
             * @return Whether the tag field is set.
             */
            boolean hasTag();

            /**
             * <code>optional uint32 tag = 1;</code>
             *
             * @return The tag.
             */
            int getTag();

            /**
             * <code>optional uint64 lastGoodPoint = 2;</code>
             *
             * @return Whether the lastGoodPoint field is set.
             */
            boolean hasLastGoodPoint();

            /**
             * <code>optional uint64 lastGoodPoint = 2;</code>
             *
             * @return The lastGoodPoint.
             */
            long getLastGoodPoint();

            /**
             * <code>optional string sourceCurrent = 3;</code>
             *
             * @return Whether the sourceCurrent field is set.
             */
            boolean hasSourceCurrent();

            /**
             * <code>optional string sourceCurrent = 3;</code>
             *
             * @return The sourceCurrent.
             */
            String getSourceCurrent();

            /**
             * <code>optional string sourceCurrent = 3;</code>
             *
             * @return The bytes for sourceCurrent.
             */
            ByteString
            getSourceCurrentBytes();

            /**
             * <code>optional string targetCurrent = 4;</code>
             *
             * @return Whether the targetCurrent field is set.
             */
            boolean hasTargetCurrent();

            /**
             * <code>optional string targetCurrent = 4;</code>
             *
             * @return The targetCurrent.
             */
            String getTargetCurrent();

            /**
             * <code>optional string targetCurrent = 4;</code>
             *
             * @return The bytes for targetCurrent.
             */
            ByteString
            getTargetCurrentBytes();

            /**
             * <code>optional string label = 5;</code>
             *
             * @return Whether the label field is set.
             */
            boolean hasLabel();

            /**
             * <code>optional string label = 5;</code>
             *
             * @return The label.
             */
            String getLabel();

            /**
             * <code>optional string label = 5;</code>
             *
             * @return The bytes for label.
             */
            ByteString
            getLabelBytes();

            /**
             * <code>optional bool hasChanges = 6;</code>
             *
             * @return Whether the hasChanges field is set.
             */
            boolean hasHasChanges();

            /**
             * <code>optional bool hasChanges = 6;</code>
             *
             * @return The hasChanges.
             */
            boolean getHasChanges();

            /**
             * <code>optional bool shouldSkip = 7;</code>
             *
             * @return Whether the shouldSkip field is set.
             */
            boolean hasShouldSkip();

            /**
             * <code>optional bool shouldSkip = 7;</code>
             *
             * @return The shouldSkip.
             */
            boolean getShouldSkip();

            /**
             * <code>optional bool processed = 8;</code>
             *
             * @return Whether the processed field is set.
             */
            boolean hasProcessed();

            /**
             * <code>optional bool processed = 8;</code>
             *
             * @return The processed.
             */
            boolean getProcessed();
        }

        /**
         * One shared, unmodifiable empty FolderState. Getters on it return field defaults.
         */
        private static final FolderState DEFAULT_INSTANCE;
        private static final Parser<FolderState> PARSER;

        /**
         * A nested message recording one folder's in-progress position: last good point, current
         * source and target paths, label and three status flags. Every field is optional, and each
         * one is tracked as present or absent.
         */
        public static final class ActiveState extends
                GeneratedMessage implements ActiveStateOrBuilder {

            /**
             * Presence bits in field-number order: 0x01 tag, 0x02 lastGoodPoint, 0x04
             * sourceCurrent, 0x08 targetCurrent, 0x10 label, 0x20 hasChanges, 0x40 shouldSkip,
             * 0x80 processed. Size, equality and hashing all consult these bits, not the stored
             * values.
             */
            private int bitField0_;
            private int tag_ = 0;
            private long lastGoodPoint_ = 0L;
            /**
             * Typed as Object so one slot can hold either a String or a ByteString. Volatile so a
             * value swapped in on one thread is seen whole by others.
             */
            private volatile Object sourceCurrent_ = "";
            private volatile Object targetCurrent_ = "";
            private volatile Object label_ = "";
            private boolean hasChanges_ = false;
            private boolean shouldSkip_ = false;
            private boolean processed_ = false;
            private static final ActiveState DEFAULT_INSTANCE;
            private static final Parser<ActiveState> PARSER;

            /**
             * Sums the encoded size of the fields whose presence bit is set, even when the value
             * equals the field's default. For example, tag = 5 costs 2 bytes (a 1-byte key and a
             * 1-byte varint), and lastGoodPoint = 300 costs 3 bytes (a 1-byte key and a 2-byte
             * varint).
             */
            private int computeSerializedSize_0() {
                int size = 0;
                if (((bitField0_ & 0x00000001) != 0)) {
                    size += CodedOutputStream.computeUInt32Size(1, tag_);
                }
                if (((bitField0_ & 0x00000002) != 0)) {
                    size += CodedOutputStream.computeUInt64Size(2, lastGoodPoint_);
                }
                if (((bitField0_ & 0x00000004) != 0)) {
                    size += GeneratedMessage.computeStringSize(3, sourceCurrent_);
                }
                if (((bitField0_ & 0x00000008) != 0)) {
                    size += GeneratedMessage.computeStringSize(4, targetCurrent_);
                }
                if (((bitField0_ & 0x00000010) != 0)) {
                    size += GeneratedMessage.computeStringSize(5, label_);
                }
                if (((bitField0_ & 0x00000020) != 0)) {
                    size += CodedOutputStream.computeBoolSize(6, hasChanges_);
                }
                if (((bitField0_ & 0x00000040) != 0)) {
                    size += CodedOutputStream.computeBoolSize(7, shouldSkip_);
                }
                if (((bitField0_ & 0x00000080) != 0)) {
                    size += CodedOutputStream.computeBoolSize(8, processed_);
                }
                return size;
            }

            /**
             * Total size equals known fields plus unknown fields, computed once and then reused.
             */
            @Override
            public int getSerializedSize() {
                // -1 means the size has not been computed yet. Caching is sound only because a
                // built message never changes.
                int size = memoizedSize;
                if (size != -1) {
                    return size;
                }

                size = 0;
                size += computeSerializedSize_0();
                // Unknown fields kept from parsing are written back, so they count toward the
                // size.
                size += getUnknownFields().getSerializedSize();
                memoizedSize = size;
                return size;
            }

            @Override
            public boolean equals(final Object obj) {
                if (obj == this) {
                    return true;
                }
                if (!(obj instanceof ActiveState)) {
                    // Any other type is handed to the superclass comparison instead of returning
                    // false directly.
                    return super.equals(obj);
                }
                ActiveState other = (ActiveState) obj;

                // Presence is compared before values. A field explicitly set to its default (0, ""
                // or false) is not equal to the same field left unset.
                if (hasTag() != other.hasTag()) return false;
                if (hasTag()) {
                    if (getTag()
                            != other.getTag()) return false;
                }
                if (hasLastGoodPoint() != other.hasLastGoodPoint()) return false;
                if (hasLastGoodPoint()) {
                    if (getLastGoodPoint()
                            != other.getLastGoodPoint()) return false;
                }
                if (hasSourceCurrent() != other.hasSourceCurrent()) return false;
                if (hasSourceCurrent()) {
                    if (!getSourceCurrent()
                            .equals(other.getSourceCurrent())) return false;
                }
                if (hasTargetCurrent() != other.hasTargetCurrent()) return false;
                if (hasTargetCurrent()) {
                    if (!getTargetCurrent()
                            .equals(other.getTargetCurrent())) return false;
                }
                if (hasLabel() != other.hasLabel()) return false;
                if (hasLabel()) {
                    if (!getLabel()
                            .equals(other.getLabel())) return false;
                }
                if (hasHasChanges() != other.hasHasChanges()) return false;
                if (hasHasChanges()) {
                    if (getHasChanges()
                            != other.getHasChanges()) return false;
                }
                if (hasShouldSkip() != other.hasShouldSkip()) return false;
                if (hasShouldSkip()) {
                    if (getShouldSkip()
                            != other.getShouldSkip()) return false;
                }
                if (hasProcessed() != other.hasProcessed()) return false;
                if (hasProcessed()) {
                    if (getProcessed()
                            != other.getProcessed()) return false;
                }
                // Unknown fields take part in equality. Two messages with identical known fields
                // can still differ here.
                if (!getUnknownFields().equals(other.getUnknownFields()))
                    return false;
                return true;
            }

            @Override
            public int hashCode() {
                // 0 doubles as the "not computed" marker. A hash that really comes out as 0 is
                // recomputed on every call, but the result stays the same.
                if (memoizedHashCode != 0) {
                    return memoizedHashCode;
                }
                // Each present field mixes in its field number (times 37) and then its value
                // (times 53), so identical values in different fields give different hashes.
                // Absent fields add nothing, which matches the presence rule in equals.
                int hash = 41;
                hash = (19 * hash) + getDescriptor().hashCode();
                if (hasTag()) {
                    hash = (37 * hash) + 1;
                    hash = (53 * hash) + getTag();
                }
                if (hasLastGoodPoint()) {
                    hash = (37 * hash) + 2;
                    hash = (53 * hash) + Internal.hashLong(
                            getLastGoodPoint());
                }
                if (hasSourceCurrent()) {
                    hash = (37 * hash) + 3;
                    hash = (53 * hash) + getSourceCurrent().hashCode();
                }
                if (hasTargetCurrent()) {
                    hash = (37 * hash) + 4;
                    hash = (53 * hash) + getTargetCurrent().hashCode();
                }
                if (hasLabel()) {
                    hash = (37 * hash) + 5;
                    hash = (53 * hash) + getLabel().hashCode();
                }
                if (hasHasChanges()) {
                    hash = (37 * hash) + 6;
                    hash = (53 * hash) + Internal.hashBoolean(
                            getHasChanges());
                }
                if (hasShouldSkip()) {
                    hash = (37 * hash) + 7;
                    hash = (53 * hash) + Internal.hashBoolean(
                            getShouldSkip());
                }
                if (hasProcessed()) {
                    hash = (37 * hash) + 8;
                    hash = (53 * hash) + Internal.hashBoolean(
                            getProcessed());
                }
                // Unknown fields go into the hash too, keeping it consistent with equals.
                hash = (29 * hash) + getUnknownFields().hashCode();
                memoizedHashCode = hash;
                return hash;
            }

            /**
             * All parseFrom overloads go through the single PARSER. Input that is not a valid
             * encoding raises InvalidProtocolBufferException rather than returning a partial
             * message.
             */
            public static ActiveState parseFrom(
                    ByteBuffer data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            /**
             * The extension registry only matters if extensions are present in the input. Known
             * fields parse the same way without it.
             */
            public static ActiveState parseFrom(
                    ByteBuffer data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(
                    ByteString data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(
                    ByteString data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static ActiveState parseFrom(byte[] data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static ActiveState parseFrom(
                    byte[] data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            /**
             * Read failures and malformed data both surface as IOException. Without a length
             * prefix the whole remaining stream is taken as one message.
             */
            public static ActiveState parseFrom(InputStream input)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input);
            }

            public static ActiveState parseFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input, extensionRegistry);
            }

            /**
             * Expects a varint length prefix before the message bytes. If the stream is already at
             * its end, null is returned instead of throwing.
             */
            public static ActiveState parseDelimitedFrom(InputStream input)
                    throws IOException {
                return GeneratedMessage
                        .parseDelimitedWithIOException(PARSER, input);
            }

            public static ActiveState parseDelimitedFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessage
                        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
            }

            public static ActiveState parseFrom(
                    CodedInputStream input)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input);
            }

            public static ActiveState parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return GeneratedMessage
                        .parseWithIOException(PARSER, input, extensionRegistry);
            }

            @Override
            public ActiveState.Builder newBuilderForType() {
                return newBuilder();
            }

            public static ActiveState.Builder newBuilder() {
                // Every new builder starts from the shared empty instance, so it begins with no
                // fields present.
                return DEFAULT_INSTANCE.toBuilder();
            }

            /**
             * Fields present in the prototype overwrite the empty defaults, and unknown fields are
             * carried over.
             */
            public static ActiveState.Builder newBuilder(ActiveState prototype) {
                return DEFAULT_INSTANCE.toBuilder()
                        .mergeFrom(prototype);
            }

            @Override
            public ActiveState.Builder toBuilder() {
                // The empty instance has nothing to copy, so the merge is skipped for it.
                return this == DEFAULT_INSTANCE
                        ? new ActiveState.Builder() : new ActiveState.Builder().mergeFrom(this);
            }

            @Override
            protected ActiveState.Builder newBuilderForType(
                    AbstractMessage.BuilderParent parent) {
                // The builder is tied to a parent builder so that edits made through it can be
                // reported upward to the enclosing message.
                ActiveState.Builder builder = new ActiveState.Builder(parent);
                return builder;
            }
        }

    }
}
