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
import java.util.List;
import java.util.Objects;

public final class StoredStateProtocol extends GeneratedFile {
  private static final Descriptors.Descriptor
      internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
      internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable;

  /**
   * Read view shared by FolderState and its builder. Each has* method reports presence separately
   * from its getter, which returns a default when the field is absent.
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

  public static final class ExecutionState extends
      GeneratedMessage implements
      ExecutionStateOrBuilder {
    private int bitField0_;
    private List<FolderState> folders_;
    private ActiveState active_;
    private ActiveBackupState backup_;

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

    public static final class ActiveBackupState extends
        GeneratedMessage implements
        ActiveBackupStateOrBuilder {
      private int bitField0_;

      /**
       * Volatile because getters on a shared, built message may replace the stored ByteString with
       * its decoded String. The volatile write makes that cached reference visible to other
       * threads.
       */
      private volatile Object backupId_ = "";

      private volatile Object hostName_ = "";

      private volatile Object config_ = "";

      private int backupType_ = 0;

      private ByteString metadata_ = ByteString.EMPTY;

      private volatile Object sourceCartridgeUuid_ = "";

      private volatile Object targetCartridgeUuid_ = "";
      private static final ActiveBackupState DEFAULT_INSTANCE;
      private static final Parser<ActiveBackupState> PARSER;

      public static final class Builder extends
          GeneratedMessage.Builder<ActiveBackupState.Builder> implements
          ActiveBackupStateOrBuilder {
        /**
         * Presence bits: 0x1 backupId, 0x2 hostName, 0x4 config, 0x8 backupType, 0x10 metadata,
         * 0x20 sourceCartridgeUuid, 0x40 targetCartridgeUuid. A set bit separates an explicit
         * empty or zero value from an absent one.
         */
        private int bitField0_;

        public static final Descriptors.Descriptor getDescriptor() {
          return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
          // Accessors are bound on the first call only, so calling this on every lookup costs
          // little after that.
          return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable
              .ensureFieldAccessorsInitialized(ActiveBackupState.class, ActiveBackupState.Builder.class);
        }

        private Builder() {
        }

        /**
         * A builder created with a parent reports its changes to the enclosing builder through
         * onChanged.
         */
        private Builder(AbstractMessage.BuilderParent parent) {
          super(parent);
        }

        @Override
        public ActiveBackupState.Builder clear() {
          super.clear();
          // Presence bits are reset along with the values, so every has* method reports absent
          // afterwards.
          bitField0_ = 0;
          backupId_ = "";
          hostName_ = "";
          config_ = "";
          backupType_ = 0;
          metadata_ = ByteString.EMPTY;
          sourceCartridgeUuid_ = "";
          targetCartridgeUuid_ = "";
          return this;
        }

        public Descriptors.Descriptor getDescriptorForType() {
          return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
        }

        @Override
        public ActiveBackupState getDefaultInstanceForType() {
          return ActiveBackupState.getDefaultInstance();
        }

        @Override
        public ActiveBackupState build() {
          ActiveBackupState result = buildPartial();
          // isInitialized is always true for this builder, so this never throws and build behaves
          // like buildPartial.
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        @Override
        public ActiveBackupState buildPartial() {
          ActiveBackupState result = new ActiveBackupState(this);
          // With no presence bits set, nothing is copied and the result keeps all its defaults.
          if (bitField0_ != 0) {
            buildPartial0(result);
          }
          onBuilt();
          return result;
        }

        /**
         * Copies references without duplicating them. String and ByteString are immutable, so the
         * builder and result can share them. The result's bits are ORed in, so bits already set on
         * it are kept.
         */
        private void buildPartial0(ActiveBackupState result) {
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if ((from_bitField0_ & 0x00000001) != 0) {
            result.backupId_ = backupId_;
            to_bitField0_ |= 0x00000001;
          }
          if ((from_bitField0_ & 0x00000002) != 0) {
            result.hostName_ = hostName_;
            to_bitField0_ |= 0x00000002;
          }
          if ((from_bitField0_ & 0x00000004) != 0) {
            result.config_ = config_;
            to_bitField0_ |= 0x00000004;
          }
          if ((from_bitField0_ & 0x00000008) != 0) {
            result.backupType_ = backupType_;
            to_bitField0_ |= 0x00000008;
          }
          if ((from_bitField0_ & 0x00000010) != 0) {
            result.metadata_ = metadata_;
            to_bitField0_ |= 0x00000010;
          }
          if ((from_bitField0_ & 0x00000020) != 0) {
            result.sourceCartridgeUuid_ = sourceCartridgeUuid_;
            to_bitField0_ |= 0x00000020;
          }
          if ((from_bitField0_ & 0x00000040) != 0) {
            result.targetCartridgeUuid_ = targetCartridgeUuid_;
            to_bitField0_ |= 0x00000040;
          }
          result.bitField0_ |= to_bitField0_;
        }

        @Override
        public ActiveBackupState.Builder mergeFrom(Message other) {
          if (other instanceof ActiveBackupState) {
            return mergeFrom((ActiveBackupState) other);
          } else {
            // Messages of any other type go through the descriptor-based merge in the base class.
            super.mergeFrom(other);
            return this;
          }
        }

        public ActiveBackupState.Builder mergeFrom(ActiveBackupState other) {
          // This is a reference comparison. Merging the shared default instance is a no-op, but a
          // different empty instance still runs through the field checks.
          if (other == ActiveBackupState.getDefaultInstance()) {
            return this;
          }
          // Only fields present in other overwrite this builder; absent ones leave current values
          // alone. The stored object is copied as is, so a String or an unvalidated ByteString
          // keeps its form.
          if (other.hasBackupId()) {
            backupId_ = other.backupId_;
            bitField0_ |= 0x00000001;
            onChanged();
          }
          if (other.hasHostName()) {
            hostName_ = other.hostName_;
            bitField0_ |= 0x00000002;
            onChanged();
          }
          if (other.hasConfig()) {
            config_ = other.config_;
            bitField0_ |= 0x00000004;
            onChanged();
          }
          if (other.hasBackupType()) {
            setBackupType(other.getBackupType());
          }
          if (other.hasMetadata()) {
            setMetadata(other.getMetadata());
          }
          if (other.hasSourceCartridgeUuid()) {
            sourceCartridgeUuid_ = other.sourceCartridgeUuid_;
            bitField0_ |= 0x00000020;
            onChanged();
          }
          if (other.hasTargetCartridgeUuid()) {
            targetCartridgeUuid_ = other.targetCartridgeUuid_;
            bitField0_ |= 0x00000040;
            onChanged();
          }
          // Unknown fields from other are merged as well, so fields this class does not recognise
          // survive the merge.
          mergeUnknownFields(other.getUnknownFields());
          onChanged();
          return this;
        }

        public final boolean isInitialized() {
          return true;
        }

        @Override
        public ActiveBackupState.Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) throws IOException {
          // A null registry is rejected before any input is read, not partway through a parse.
          Objects.requireNonNull(extensionRegistry);
          boolean done = false;
          try {
            while (!done) {
              int tag = input.readTag();
              // Each tag packs field number and wire type as (number << 3) | type, so 10 is field
              // 1 length-delimited (type 2) and 32 is field 4 varint (type 0). Renumbering a field
              // in the schema changes these cases and leaves state already stored unreadable.
              switch (tag) {
                // A zero tag means the input is exhausted and ends the loop normally.
                case 0:
                  done = true;
                  break;
                case 10:
                  // Raw bytes are stored without UTF-8 checking. Validation is left to the string
                  // getter, so malformed text does not fail the parse.
                  backupId_ = input.readBytes();
                  bitField0_ |= 0x00000001;
                  break;
                case 18:
                  hostName_ = input.readBytes();
                  bitField0_ |= 0x00000002;
                  break;
                case 26:
                  config_ = input.readBytes();
                  bitField0_ |= 0x00000004;
                  break;
                case 32:
                  // readUInt32 returns an int, so a stored value above 2147483647 appears here as
                  // a negative number.
                  backupType_ = input.readUInt32();
                  bitField0_ |= 0x00000008;
                  break;
                case 42:
                  metadata_ = input.readBytes();
                  bitField0_ |= 0x00000010;
                  break;
                case 50:
                  sourceCartridgeUuid_ = input.readBytes();
                  bitField0_ |= 0x00000020;
                  break;
                case 58:
                  targetCartridgeUuid_ = input.readBytes();
                  bitField0_ |= 0x00000040;
                  break;
                default:
                  // Unrecognised fields are kept for re-serialisation. The call returns false only
                  // on an end-group tag, which also stops this loop.
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true;
                  }
                  break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // If the parse error wraps an underlying I/O failure, that IOException is rethrown
            // instead, so callers see the real cause.
            throw e.unwrapIOException();
          } finally {
            // Runs even when parsing fails. Fields read before the error stay in the builder, and
            // the parent is still notified.
            onChanged();
          }
          return this;
        }

        private Object backupId_ = "";

        @Override
        public boolean hasBackupId() {
          return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public String getBackupId() {
          Object ref = backupId_;
          // The field holds either a String or the raw ByteString from parsing. Bytes are decoded
          // on each call, and the String is cached only when the bytes are valid UTF-8. Invalid
          // bytes are kept unchanged, so re-serialising reproduces them exactly, while callers get
          // the decoded text each time.
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              backupId_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
        public ByteString getBackupIdBytes() {
          Object ref = backupId_;
          // The reverse conversion always caches the encoded bytes in place of the String. A later
          // getBackupId decodes them again.
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8((String) ref);
            backupId_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        public ActiveBackupState.Builder setBackupId(String value) {
          Objects.requireNonNull(value);
          backupId_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearBackupId() {
          // Takes the default instance's value, the empty string, and clears presence, so
          // hasBackupId becomes false.
          backupId_ = ActiveBackupState.getDefaultInstance().getBackupId();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setBackupIdBytes(ByteString value) {
          Objects.requireNonNull(value);
          backupId_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }

        private Object hostName_ = "";

        @Override
        public boolean hasHostName() {
          return ((bitField0_ & 0x00000002) != 0);
        }

        @Override
        public String getHostName() {
          // Same String/ByteString caching as getBackupId, and the same rule that invalid UTF-8
          // stays as raw bytes.
          Object ref = hostName_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              hostName_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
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

        public ActiveBackupState.Builder setHostName(String value) {
          Objects.requireNonNull(value);
          hostName_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearHostName() {
          hostName_ = ActiveBackupState.getDefaultInstance().getHostName();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setHostNameBytes(ByteString value) {
          Objects.requireNonNull(value);
          hostName_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }

        private Object config_ = "";
        private int backupType_;

        @Override
        public boolean hasConfig() {
          return ((bitField0_ & 0x00000004) != 0);
        }

        @Override
        public String getConfig() {
          // Same lazy conversion as getBackupId.
          Object ref = config_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              config_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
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

        public ActiveBackupState.Builder setConfig(String value) {
          Objects.requireNonNull(value);
          config_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearConfig() {
          config_ = ActiveBackupState.getDefaultInstance().getConfig();
          bitField0_ = (bitField0_ & ~0x00000004);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setConfigBytes(ByteString value) {
          Objects.requireNonNull(value);
          config_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }

        @Override
        public boolean hasBackupType() {
          return ((bitField0_ & 0x00000008) != 0);
        }

        @Override
        public int getBackupType() {
          return backupType_;
        }

        public ActiveBackupState.Builder setBackupType(int value) {
          backupType_ = value;
          bitField0_ |= 0x00000008;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearBackupType() {
          // The bit is cleared along with the value, so an explicit 0 and an absent field are no
          // longer told apart.
          bitField0_ = (bitField0_ & ~0x00000008);
          backupType_ = 0;
          onChanged();
          return this;
        }

        private ByteString metadata_ = ByteString.EMPTY;

        @Override
        public boolean hasMetadata() {
          return ((bitField0_ & 0x00000010) != 0);
        }

        @Override
        public ByteString getMetadata() {
          return metadata_;
        }

        public ActiveBackupState.Builder setMetadata(ByteString value) {
          Objects.requireNonNull(value);
          metadata_ = value;
          bitField0_ |= 0x00000010;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearMetadata() {
          // Restores the default instance's empty bytes and clears presence.
          bitField0_ = (bitField0_ & ~0x00000010);
          metadata_ = ActiveBackupState.getDefaultInstance().getMetadata();
          onChanged();
          return this;
        }

        private Object sourceCartridgeUuid_ = "";

        @Override
        public boolean hasSourceCartridgeUuid() {
          return ((bitField0_ & 0x00000020) != 0);
        }

        @Override
        public String getSourceCartridgeUuid() {
          // Same lazy conversion as getBackupId.
          Object ref = sourceCartridgeUuid_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              sourceCartridgeUuid_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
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

        public ActiveBackupState.Builder setSourceCartridgeUuid(String value) {
          Objects.requireNonNull(value);
          sourceCartridgeUuid_ = value;
          bitField0_ |= 0x00000020;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearSourceCartridgeUuid() {
          sourceCartridgeUuid_ = ActiveBackupState.getDefaultInstance().getSourceCartridgeUuid();
          bitField0_ = (bitField0_ & ~0x00000020);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setSourceCartridgeUuidBytes(ByteString value) {
          Objects.requireNonNull(value);
          sourceCartridgeUuid_ = value;
          bitField0_ |= 0x00000020;
          onChanged();
          return this;
        }

        private Object targetCartridgeUuid_ = "";

        @Override
        public boolean hasTargetCartridgeUuid() {
          return ((bitField0_ & 0x00000040) != 0);
        }

        @Override
        public String getTargetCartridgeUuid() {
          // Same lazy conversion as getBackupId.
          Object ref = targetCartridgeUuid_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              targetCartridgeUuid_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }

        @Override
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

        public ActiveBackupState.Builder setTargetCartridgeUuid(String value) {
          Objects.requireNonNull(value);
          targetCartridgeUuid_ = value;
          bitField0_ |= 0x00000040;
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder clearTargetCartridgeUuid() {
          targetCartridgeUuid_ = ActiveBackupState.getDefaultInstance().getTargetCartridgeUuid();
          bitField0_ = (bitField0_ & ~0x00000040);
          onChanged();
          return this;
        }

        public ActiveBackupState.Builder setTargetCartridgeUuidBytes(ByteString value) {
          Objects.requireNonNull(value);
          targetCartridgeUuid_ = value;
          bitField0_ |= 0x00000040;
          onChanged();
          return this;
        }
      }

      public static ActiveBackupState getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      public static Parser<ActiveBackupState> parser() {
        return PARSER;
      }

      public Parser<ActiveBackupState> getParserForType() {
        return PARSER;
      }

      @Override
      public ActiveBackupState getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    @Override
    public List<FolderState> getFoldersList() {
      return folders_;
    }

    @Override
    public List<? extends FolderStateOrBuilder>
        getFoldersOrBuilderList() {
      return folders_;
    }

    @Override
    public int getFoldersCount() {
      return folders_.size();
    }

    @Override
    public FolderState getFolders(int index) {
      return folders_.get(index);
    }

    @Override
    public FolderStateOrBuilder getFoldersOrBuilder(
        int index) {
      return folders_.get(index);
    }

    @Override
    public boolean hasActive() {
      // Presence bits for this message: 0x1 active, 0x2 backup, 0x4 reverseConnectMode, 0x8
      // persistentHash, 0x10 previousRecoveryPoint, 0x20 previousBlockSize, 0x40
      // allowRetainCompression.
      return ((bitField0_ & 0x00000001) != 0);
    }

    @Override
    public ActiveState getActive() {
      // Never returns null. An unset submessage reads as the default instance, so use hasActive to
      // tell absent from empty.
      return active_ == null ? ActiveState.getDefaultInstance() : active_;
    }

    @Override
    public ActiveStateOrBuilder getActiveOrBuilder() {
      return active_ == null ? ActiveState.getDefaultInstance() : active_;
    }

    @Override
    public boolean hasBackup() {
      return ((bitField0_ & 0x00000002) != 0);
    }

    @Override
    public ActiveBackupState getBackup() {
      // Never returns null. An unset backup reads as the default instance, so use hasBackup to
      // tell absent from empty.
      return backup_ == null ? ActiveBackupState.getDefaultInstance() : backup_;
    }

    @Override
    public ActiveBackupStateOrBuilder getBackupOrBuilder() {
      return backup_ == null ? ActiveBackupState.getDefaultInstance() : backup_;
    }

    private boolean reverseConnectMode_ = false;
    /**
     * Field numbers are what identify fields on the wire. For a bytes field numbered 5, the tag is
     * (5 << 3) | 2 = 42. Changing a number breaks reading state already stored.
     */
    public static final int PERSISTENT_HASH_FIELD_NUMBER = 5;

    @Override
    public boolean hasReverseConnectMode() {
      return ((bitField0_ & 0x00000004) != 0);
    }

    @Override
    public boolean getReverseConnectMode() {
      return reverseConnectMode_;
    }

    private ByteString persistentHash_ = ByteString.EMPTY;
    public static final int PREVIOUS_RECOVERY_POINT_FIELD_NUMBER = 6;

    @Override
    public boolean hasPersistentHash() {
      return ((bitField0_ & 0x00000008) != 0);
    }

    @Override
    public ByteString getPersistentHash() {
      return persistentHash_;
    }

    private volatile Object previousRecoveryPoint_ = "";
    public static final int PREVIOUS_BLOCK_SIZE_FIELD_NUMBER = 7;

    @Override
    public boolean hasPreviousRecoveryPoint() {
      return ((bitField0_ & 0x00000010) != 0);
    }

    @Override
    public String getPreviousRecoveryPoint() {
      // Same lazy String/ByteString caching as the builder getters. On a shared message, the cache
      // write goes through the volatile field.
      Object ref = previousRecoveryPoint_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          previousRecoveryPoint_ = s;
        }
        return s;
      }
    }

    @Override
    public ByteString getPreviousRecoveryPointBytes() {
      Object ref = previousRecoveryPoint_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        previousRecoveryPoint_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private int previousBlockSize_ = 0;
    public static final int ALLOW_RETAIN_COMPRESSION_FIELD_NUMBER = 8;

    @Override
    public boolean hasPreviousBlockSize() {
      return ((bitField0_ & 0x00000020) != 0);
    }

    @Override
    public int getPreviousBlockSize() {
      return previousBlockSize_;
    }

    private boolean allowRetainCompression_ = false;

    @Override
    public boolean hasAllowRetainCompression() {
      return ((bitField0_ & 0x00000040) != 0);
    }

    @Override
    public boolean getAllowRetainCompression() {
      return allowRetainCompression_;
    }

    /**
     * A value of -1 means the check has not been computed yet.
     */
    private byte memoizedIsInitialized = -1;
    private static final ExecutionState DEFAULT_INSTANCE;
    private static final Parser<ExecutionState> PARSER;
  }

}
