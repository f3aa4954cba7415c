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
import com.google.protobuf.SingleFieldBuilder;

import java.io.IOException;
import java.util.Objects;

/**
 * Holds the protobuf descriptor and the message classes for the stored per-disk state.
 */
public final class StoredStateProtocol extends GeneratedFile {
    private static final Descriptors.Descriptor internal_static_StoredStateProtocol_DiskState_descriptor;
    private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_DiskState_fieldAccessorTable;

    /**
     * Read access shared by DiskState and its Builder. Each has...() reports whether the field was
     * set, since the getters return defaults when it was not.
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

    /**
     * Immutable per-disk state record. Every field is optional except uuid, and presence is
     * tracked per field in bitField0_.
     */
    public static final class DiskState extends GeneratedMessage implements DiskStateOrBuilder {
        /**
         * Presence bits: 0x1 uuid, 0x2 sourceBase, 0x4 targetBase, 0x8 diskBaseId, 0x10
         * diskBaseAction, 0x20 count, 0x40 capacity, 0x80 fullCount, 0x100 fullCapacity, 0x200
         * active.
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
         * Each string field holds either a String or a ByteString, whichever the builder last
         * stored.
         */
        private volatile Object uuid_ = "";
        private volatile Object sourceBase_ = "";
        private volatile Object targetBase_ = "";
        private volatile Object diskBaseId_ = "";
        private int diskBaseAction_ = 0;
        private long count_ = 0L;
        private long capacity_ = 0L;
        private long fullCount_ = 0L;
        private long fullCapacity_ = 0L;
        private ActiveState active_;
        private static final DiskState DEFAULT_INSTANCE;
        private static final Parser<DiskState> PARSER;

        /**
         * Mutable builder for DiskState. It is not synchronized, so one builder should be used
         * from one thread.
         */
        public static final class Builder extends GeneratedMessage.Builder<DiskState.Builder>
            implements DiskStateOrBuilder {
            /**
             * Uses the same bit layout as DiskState.bitField0_.
             */
            private int bitField0_;

            public static final Descriptors.Descriptor getDescriptor() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_fieldAccessorTable
                         .ensureFieldAccessorsInitialized(DiskState.class, DiskState.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * A builder with a parent reports its changes upward through the parent.
             */
            private Builder(AbstractMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When alwaysUseFieldBuilders is on, the nested builder for active is created eagerly,
             * which also clears active_.
             */
            private void maybeForceBuilderInitialization() {
                if (DiskState.alwaysUseFieldBuilders) {
                    internalGetActiveFieldBuilder();
                }
            }

            @Override
            public DiskState.Builder clear() {
                super.clear();
                bitField0_ = 0;
                uuid_ = "";
                sourceBase_ = "";
                targetBase_ = "";
                diskBaseId_ = "";
                diskBaseAction_ = 0;
                count_ = 0L;
                capacity_ = 0L;
                fullCount_ = 0L;
                fullCapacity_ = 0L;
                active_ = null;
                // The nested builder is detached before it is dropped, so stale edits to it cannot
                // reach this builder.
                if (activeBuilder_ != null) {
                  activeBuilder_.dispose();
                  activeBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return StoredStateProtocol.internal_static_StoredStateProtocol_DiskState_descriptor;
            }

            @Override
            public DiskState getDefaultInstanceForType() {
                return DiskState.getDefaultInstance();
            }

            @Override
            public DiskState build() {
                DiskState result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public DiskState buildPartial() {
                DiskState result = new DiskState(this);
                // With no presence bits set, the result keeps its field defaults and copying is
                // skipped.
                if (bitField0_ != 0) {
                  buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Copies only fields whose presence bit is set, and ORs the same bits into the result.
             * Strings are copied as the stored String or ByteString, without conversion.
             */
            private void buildPartial0(DiskState result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.uuid_ = uuid_;
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.sourceBase_ = sourceBase_;
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.targetBase_ = targetBase_;
                    to_bitField0_ |= 0x00000004;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.diskBaseId_ = diskBaseId_;
                    to_bitField0_ |= 0x00000008;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.diskBaseAction_ = diskBaseAction_;
                    to_bitField0_ |= 0x00000010;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.count_ = count_;
                    to_bitField0_ |= 0x00000020;
                }
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.capacity_ = capacity_;
                    to_bitField0_ |= 0x00000040;
                }
                if (((from_bitField0_ & 0x00000080) != 0)) {
                    result.fullCount_ = fullCount_;
                    to_bitField0_ |= 0x00000080;
                }
                if (((from_bitField0_ & 0x00000100) != 0)) {
                    result.fullCapacity_ = fullCapacity_;
                    to_bitField0_ |= 0x00000100;
                }
                if (((from_bitField0_ & 0x00000200) != 0)) {
                    // A live nested builder is the current source of the value, so it is built
                    // here; active_ is only used when no builder exists.
                    result.active_ = activeBuilder_ == null
                        ? active_ : activeBuilder_.build();
                    to_bitField0_ |= 0x00000200;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public DiskState.Builder mergeFrom(Message other) {
                if (other instanceof DiskState) {
                    return mergeFrom((DiskState)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public DiskState.Builder mergeFrom(DiskState other) {
                // Merging the shared default instance changes nothing, so it returns early without
                // calling onChanged().
                if (other == DiskState.getDefaultInstance()) return this;
                // String fields copy the other message's stored object directly, so a ByteString
                // is not decoded during the merge.
                if (other.hasUuid()) {
                    uuid_ = other.uuid_;
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                if (other.hasSourceBase()) {
                    sourceBase_ = other.sourceBase_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                if (other.hasTargetBase()) {
                    targetBase_ = other.targetBase_;
                    bitField0_ |= 0x00000004;
                    onChanged();
                }
                if (other.hasDiskBaseId()) {
                    diskBaseId_ = other.diskBaseId_;
                    bitField0_ |= 0x00000008;
                    onChanged();
                }
                if (other.hasDiskBaseAction()) {
                    setDiskBaseAction(other.getDiskBaseAction());
                }
                if (other.hasCount()) {
                    setCount(other.getCount());
                }
                if (other.hasCapacity()) {
                    setCapacity(other.getCapacity());
                }
                if (other.hasFullCount()) {
                    setFullCount(other.getFullCount());
                }
                if (other.hasFullCapacity()) {
                    setFullCapacity(other.getFullCapacity());
                }
                // active is merged field by field into any existing value rather than replaced.
                if (other.hasActive()) {
                    mergeActive(other.getActive());
                }
                // Unknown fields are kept, including unrecognized enum numbers from parsing.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            /**
             * uuid is the only required field. build() throws when it is missing, while
             * buildPartial() does not check.
             */
            @Override
            public final boolean isInitialized() {
                if (!hasUuid()) {
                    return false;
                }
                return true;
            }

            @Override
            public DiskState.Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A registry is required even though no extension fields are read.
                Objects.requireNonNull(extensionRegistry);
                boolean done = false;
                try {
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            // Tag 0 means end of input.
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Strings are stored as raw bytes here and checked for UTF-8 only
                                // when getUuid() and its siblings are called, so malformed text
                                // does not fail the parse.
                                uuid_ = input.readBytes();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                sourceBase_ = input.readBytes();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 26: {
                                targetBase_ = input.readBytes();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 26
                            case 34: {
                                diskBaseId_ = input.readBytes();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 34
                            case 40: {
                                // Field 5 is encoded as tag 40 (5 << 3, varint wire type 0). A
                                // number with no BaseAction constant is kept as an unknown varint
                                // field 5 so it survives re-serialization, and the presence bit
                                // stays clear, so hasDiskBaseAction() is false for it.
                                int tmpRaw = input.readEnum();
                                DiskState.BaseAction tmpValue =
                                    DiskState.BaseAction.forNumber(tmpRaw);
                                if (tmpValue == null) {
                                  mergeUnknownVarintField(5, tmpRaw);

                                } else {
                                    diskBaseAction_ = tmpRaw;
                                    bitField0_ |= 0x00000010;
                                }
                                break;
                            } // case 40
                            case 48: {
                                count_ = input.readInt64();
                                bitField0_ |= 0x00000020;
                                break;
                            } // case 48
                            case 56: {
                                capacity_ = input.readInt64();
                                bitField0_ |= 0x00000040;
                                break;
                            } // case 56
                            case 64: {
                                fullCount_ = input.readInt64();
                                bitField0_ |= 0x00000080;
                                break;
                            } // case 64
                            case 72: {
                                fullCapacity_ = input.readInt64();
                                bitField0_ |= 0x00000100;
                                break;
                            } // case 72
                            case 82: {
                                // If tag 82 appears more than once, each occurrence is merged into
                                // the same nested builder rather than replacing it.
                                input.readMessage(
                                  internalGetActiveFieldBuilder().getBuilder(),
                                  extensionRegistry);
                                bitField0_ |= 0x00000200;
                                break;
                            } // case 82
                            // Unrecognized tags are kept as unknown fields.
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                  done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows the underlying IOException when the failure came from the stream
                    // rather than from malformed data.
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                }
                return this;
            }

            private Object uuid_ = "";
            public boolean hasUuid() {
              return ((bitField0_ & 0x00000001) != 0);
            }
            public String getUuid() {
              Object ref = uuid_;
              // A ByteString value is decoded on each call until it proves to be valid UTF-8; only
              // then is the String cached. This keeps the original bytes for invalid input, which
              // toStringUtf8 would otherwise replace.
              if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                  uuid_ = s;
                }
                return s;
              } else {
                return (String) ref;
              }
            }
            public ByteString getUuidBytes() {
              Object ref = uuid_;
              if (ref instanceof String) {
                // Swaps the cached String for its UTF-8 bytes, so later calls return the same
                // ByteString instance.
                ByteString b = ByteString.copyFromUtf8(
                             (String) ref);
                uuid_ = b;
                return b;
              } else {
                return (ByteString) ref;
              }
            }
            public DiskState.Builder setUuid(
                    String value) {
              Objects.requireNonNull(value);
              uuid_ = value;
              bitField0_ |= 0x00000001;
              onChanged();
              return this;
            }
            /**
             * Restores the default instance's value and clears the presence bit, so hasUuid()
             * becomes false and build() will fail until uuid is set again.
             */
            public DiskState.Builder clearUuid() {
              uuid_ = getDefaultInstance().getUuid();
              bitField0_ = (bitField0_ & ~0x00000001);
              onChanged();
              return this;
            }
            public DiskState.Builder setUuidBytes(
                    ByteString value) {
              Objects.requireNonNull(value);
              uuid_ = value;
              bitField0_ |= 0x00000001;
              onChanged();
              return this;
            }

            private Object sourceBase_ = "";
            public boolean hasSourceBase() {
              return ((bitField0_ & 0x00000002) != 0);
            }
            public String getSourceBase() {
              Object ref = sourceBase_;
              if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                  sourceBase_ = s;
                }
                return s;
              } else {
                return (String) ref;
              }
            }
            public ByteString getSourceBaseBytes() {
              Object ref = sourceBase_;
              if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                             (String) ref);
                sourceBase_ = b;
                return b;
              } else {
                return (ByteString) ref;
              }
            }
            public DiskState.Builder setSourceBase(
                    String value) {
              Objects.requireNonNull(value);
              sourceBase_ = value;
              bitField0_ |= 0x00000002;
              onChanged();
              return this;
            }
            public DiskState.Builder clearSourceBase() {
              sourceBase_ = getDefaultInstance().getSourceBase();
              bitField0_ = (bitField0_ & ~0x00000002);
              onChanged();
              return this;
            }
            public DiskState.Builder setSourceBaseBytes(
                    ByteString value) {
              Objects.requireNonNull(value);
              sourceBase_ = value;
              bitField0_ |= 0x00000002;
              onChanged();
              return this;
            }

            private Object targetBase_ = "";
            public boolean hasTargetBase() {
              return ((bitField0_ & 0x00000004) != 0);
            }
            public String getTargetBase() {
              Object ref = targetBase_;
              if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                  targetBase_ = s;
                }
                return s;
              } else {
                return (String) ref;
              }
            }
            public ByteString getTargetBaseBytes() {
              Object ref = targetBase_;
              if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                             (String) ref);
                targetBase_ = b;
                return b;
              } else {
                return (ByteString) ref;
              }
            }
            public DiskState.Builder setTargetBase(
                    String value) {
              Objects.requireNonNull(value);
              targetBase_ = value;
              bitField0_ |= 0x00000004;
              onChanged();
              return this;
            }
            public DiskState.Builder clearTargetBase() {
              targetBase_ = getDefaultInstance().getTargetBase();
              bitField0_ = (bitField0_ & ~0x00000004);
              onChanged();
              return this;
            }
            public DiskState.Builder setTargetBaseBytes(
                    ByteString value) {
              Objects.requireNonNull(value);
              targetBase_ = value;
              bitField0_ |= 0x00000004;
              onChanged();
              return this;
            }

            private Object diskBaseId_ = "";
            public boolean hasDiskBaseId() {
              return ((bitField0_ & 0x00000008) != 0);
            }
            public String getDiskBaseId() {
              Object ref = diskBaseId_;
              if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                  diskBaseId_ = s;
                }
                return s;
              } else {
                return (String) ref;
              }
            }
            public ByteString getDiskBaseIdBytes() {
              Object ref = diskBaseId_;
              if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8(
                             (String) ref);
                diskBaseId_ = b;
                return b;
              } else {
                return (ByteString) ref;
              }
            }
            public DiskState.Builder setDiskBaseId(
                    String value) {
              Objects.requireNonNull(value);
              diskBaseId_ = value;
              bitField0_ |= 0x00000008;
              onChanged();
              return this;
            }
            public DiskState.Builder clearDiskBaseId() {
              diskBaseId_ = getDefaultInstance().getDiskBaseId();
              bitField0_ = (bitField0_ & ~0x00000008);
              onChanged();
              return this;
            }
            public DiskState.Builder setDiskBaseIdBytes(
                    ByteString value) {
              Objects.requireNonNull(value);
              diskBaseId_ = value;
              bitField0_ |= 0x00000008;
              onChanged();
              return this;
            }

            private int diskBaseAction_ = 0;
            public boolean hasDiskBaseAction() {
              return ((bitField0_ & 0x00000010) != 0);
            }
            /**
             * Falls back to NONE when the stored number has no BaseAction constant.
             */
            public DiskState.BaseAction getDiskBaseAction() {
              DiskState.BaseAction result = DiskState.BaseAction.forNumber(diskBaseAction_);
              return result == null ? DiskState.BaseAction.NONE : result;
            }
            /**
             * Stores the enum's wire number, not the constant itself.
             */
            public DiskState.Builder setDiskBaseAction(DiskState.BaseAction value) {
              Objects.requireNonNull(value);
              bitField0_ |= 0x00000010;
              diskBaseAction_ = value.getNumber();
              onChanged();
              return this;
            }
            public DiskState.Builder clearDiskBaseAction() {
              bitField0_ = (bitField0_ & ~0x00000010);
              diskBaseAction_ = 0;
              onChanged();
              return this;
            }

            private long count_ ;
            public boolean hasCount() {
              return ((bitField0_ & 0x00000020) != 0);
            }
            public long getCount() {
              return count_;
            }
            /**
             * Any long is accepted, including negative values; there is no range check.
             */
            public DiskState.Builder setCount(long value) {

              count_ = value;
              bitField0_ |= 0x00000020;
              onChanged();
              return this;
            }
            public DiskState.Builder clearCount() {
              bitField0_ = (bitField0_ & ~0x00000020);
              count_ = 0L;
              onChanged();
              return this;
            }

            private long capacity_ ;
            public boolean hasCapacity() {
              return ((bitField0_ & 0x00000040) != 0);
            }
            public long getCapacity() {
              return capacity_;
            }
            public DiskState.Builder setCapacity(long value) {

              capacity_ = value;
              bitField0_ |= 0x00000040;
              onChanged();
              return this;
            }
            public DiskState.Builder clearCapacity() {
              bitField0_ = (bitField0_ & ~0x00000040);
              capacity_ = 0L;
              onChanged();
              return this;
            }

            private long fullCount_ ;
            public boolean hasFullCount() {
              return ((bitField0_ & 0x00000080) != 0);
            }
            public long getFullCount() {
              return fullCount_;
            }
            public DiskState.Builder setFullCount(long value) {

              fullCount_ = value;
              bitField0_ |= 0x00000080;
              onChanged();
              return this;
            }
            public DiskState.Builder clearFullCount() {
              bitField0_ = (bitField0_ & ~0x00000080);
              fullCount_ = 0L;
              onChanged();
              return this;
            }

            private long fullCapacity_ ;
            public boolean hasFullCapacity() {
              return ((bitField0_ & 0x00000100) != 0);
            }
            public long getFullCapacity() {
              return fullCapacity_;
            }
            public DiskState.Builder setFullCapacity(long value) {

              fullCapacity_ = value;
              bitField0_ |= 0x00000100;
              onChanged();
              return this;
            }
            public DiskState.Builder clearFullCapacity() {
              bitField0_ = (bitField0_ & ~0x00000100);
              fullCapacity_ = 0L;
              onChanged();
              return this;
            }

            private DiskState.ActiveState active_ ;
            private SingleFieldBuilder<
                    DiskState.ActiveState, DiskState.ActiveState.Builder, DiskState.ActiveStateOrBuilder> activeBuilder_;

            public boolean hasActive() {
              return ((bitField0_ & 0x00000200) != 0);
            }
            /**
             * Never returns null. An unset field reads as the ActiveState default instance.
             */
            public DiskState.ActiveState getActive() {
              if (activeBuilder_ == null) {
                return active_ == null ? DiskState.ActiveState.getDefaultInstance() : active_;
              } else {
                return activeBuilder_.getMessage();
              }
            }
            public DiskState.Builder setActive(DiskState.ActiveState value) {
              // The null check applies only on the plain-field path. Otherwise the value is handed
              // to the field builder.
              if (activeBuilder_ == null) {
                Objects.requireNonNull(value);
                active_ = value;
              } else {
                activeBuilder_.setMessage(value);
              }
              bitField0_ |= 0x00000200;
              onChanged();
              return this;
            }
            public DiskState.Builder setActive(DiskState.ActiveState.Builder builderForValue) {
              if (activeBuilder_ == null) {
                // The builder is built immediately, so later changes to builderForValue are not
                // reflected here.
                active_ = builderForValue.build();
              } else {
                activeBuilder_.setMessage(builderForValue.build());
              }
              bitField0_ |= 0x00000200;
              onChanged();
              return this;
            }
            public DiskState.Builder mergeActive(DiskState.ActiveState value) {
              if (activeBuilder_ == null) {
                // Merges field by field only when a non-default value is already present.
                // Otherwise the incoming message is stored as is, without copying.
                if (((bitField0_ & 0x00000200) != 0) &&
                  active_ != null &&
                  active_ != DiskState.ActiveState.getDefaultInstance()) {
                    getActiveBuilder().mergeFrom(value);
                } else {
                  active_ = value;
                }
              } else {
                activeBuilder_.mergeFrom(value);
              }
              // After a field builder exists, active_ is null (internalGetActiveFieldBuilder
              // clears it). In that case this guard leaves the presence bit to getActiveBuilder().
              if (active_ != null) {
                bitField0_ |= 0x00000200;
                onChanged();
              }
              return this;
            }
            /**
             * Disposing the nested builder detaches it, so it no longer reports changes to this
             * builder.
             */
            public DiskState.Builder clearActive() {
              bitField0_ = (bitField0_ & ~0x00000200);
              active_ = null;
              if (activeBuilder_ != null) {
                activeBuilder_.dispose();
                activeBuilder_ = null;
              }
              onChanged();
              return this;
            }
            /**
             * Marks active as present even if the returned builder is never modified.
             */
            public DiskState.ActiveState.Builder getActiveBuilder() {
              bitField0_ |= 0x00000200;
              onChanged();
              return internalGetActiveFieldBuilder().getBuilder();
            }
            /**
             * Returns the live nested builder when one exists, so the result reflects later edits.
             */
            public DiskState.ActiveStateOrBuilder getActiveOrBuilder() {
              if (activeBuilder_ != null) {
                return activeBuilder_.getMessageOrBuilder();
              } else {
                return active_ == null ?
                    DiskState.ActiveState.getDefaultInstance() : active_;
              }
            }
            private SingleFieldBuilder<
                    DiskState.ActiveState, DiskState.ActiveState.Builder, DiskState.ActiveStateOrBuilder>
                    internalGetActiveFieldBuilder() {
              // The builder is seeded with the current value, and active_ is then cleared. From
              // that point activeBuilder_ alone holds the value, and every accessor checks it
              // first.
              if (activeBuilder_ == null) {
                activeBuilder_ = new SingleFieldBuilder<>(
                        getActive(),
                        getParentForChildren(),
                        isClean());
                active_ = null;
              }
              return activeBuilder_;
            }
        }

        public static DiskState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<DiskState> parser() {
            return PARSER;
        }

        @Override
        public Parser<DiskState> getParserForType() {
            return PARSER;
        }

        @Override
        public DiskState getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

}
