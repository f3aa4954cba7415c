package com.ralvidex.nbr.controller.office365.state;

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
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class StoredStateProtocol extends GeneratedFile {
  private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable;
  private static final Descriptors.Descriptor internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable;

  /**
   * Read access shared by DiskState and its builder. String fields also expose their UTF-8 bytes.
   */
  public interface DiskStateOrBuilder extends MessageOrBuilder {

    boolean hasUuid();
    String getUuid();
    ByteString
        getUuidBytes();

    boolean hasSourceBase();
    String getSourceBase();
    ByteString
        getSourceBaseBytes();

    boolean hasTargetBase();
    String getTargetBase();
    ByteString
        getTargetBaseBytes();

    boolean hasDiskBaseId();
    String getDiskBaseId();
    ByteString
        getDiskBaseIdBytes();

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
   * Read access shared by ExecutionState and its builder. Each optional field pairs hasX with
   * getX, and getX returns the default when the field is unset.
   */
  public interface ExecutionStateOrBuilder extends
      MessageOrBuilder {

    boolean hasBackup();
    ExecutionState.ActiveBackupState getBackup();
    ExecutionState.ActiveBackupStateOrBuilder getBackupOrBuilder();

    boolean hasPreviousRecoveryPoint();
    String getPreviousRecoveryPoint();
    ByteString
        getPreviousRecoveryPointBytes();

    List<DiskState>
        getDisksList();
    DiskState getDisks(int index);
    int getDisksCount();
    List<? extends DiskStateOrBuilder>
        getDisksOrBuilderList();
    DiskStateOrBuilder getDisksOrBuilder(
        int index);

    boolean hasReverseConnectMode();
    boolean getReverseConnectMode();

    boolean hasAllowRetainCompression();
    boolean getAllowRetainCompression();

    /**
     * Exposed only as raw bytes, with no String form.
     */
    boolean hasPersistentHash();
    ByteString getPersistentHash();

    boolean hasPreviousBlockSize();
    int getPreviousBlockSize();

    boolean hasActive();
    ExecutionState.ActiveState getActive();
    ExecutionState.ActiveStateOrBuilder getActiveOrBuilder();
  }

  /**
   * Message with an optional backup state, a repeated list of DiskState and an optional nested
   * ActiveState.
   */
  public static final class ExecutionState extends
      GeneratedMessage implements
      ExecutionStateOrBuilder {
    /**
     * Holds either a String or a ByteString, like the string fields of ActiveState.
     */
    private volatile Object previousRecoveryPoint_ = "";
    private List<DiskState> disks_;

    private ByteString persistentHash_ = ByteString.EMPTY;

    /**
     * -1 unknown, 0 false, 1 true, as in ActiveState.
     */
    private byte memoizedIsInitialized = -1;
    private static final ExecutionState DEFAULT_INSTANCE;
    private static final Parser<ExecutionState> PARSER;
  private static final long serialVersionUID = 0L;
    private int bitField0_;
    public static final int BACKUP_FIELD_NUMBER = 1;
    private ActiveBackupState backup_;
    public static final int PREVIOUS_RECOVERY_POINT_FIELD_NUMBER = 3;

    // Use ExecutionState.newBuilder() to construct.
    private ExecutionState(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    /**
     * Default state: empty string, immutable empty disk list and empty hash bytes, with no
     * presence set.
     */
    private ExecutionState() {
      previousRecoveryPoint_ = "";
      disks_ = Collections.emptyList();
      persistentHash_ = ByteString.EMPTY;
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the reflection accessors to ExecutionState and its builder on first use.
      return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ExecutionState.class, ExecutionState.Builder.class);
    }

    /**
     * Read access shared by ActiveState and its builder.
     */
    public interface ActiveStateOrBuilder extends
        MessageOrBuilder {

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
      ByteString
          getRecoveryPointBytes();

      boolean hasRollbackPoint();
      String getRollbackPoint();
      ByteString
          getRollbackPointBytes();

      List<DiskState>
          getCurrentDisksList();
      DiskState getCurrentDisks(int index);
      int getCurrentDisksCount();
      List<? extends DiskStateOrBuilder>
          getCurrentDisksOrBuilderList();
      DiskStateOrBuilder getCurrentDisksOrBuilder(
          int index);

      boolean hasCurrentBlockSize();
      int getCurrentBlockSize();

      boolean hasForceProprietaryTracking();
      boolean getForceProprietaryTracking();
    }

    /**
     * Nested message within ExecutionState. Every scalar and string field tracks presence, and the
     * disks are a repeated DiskState list.
     */
    public static final class ActiveState extends
        GeneratedMessage implements
        ActiveStateOrBuilder {
    private static final long serialVersionUID = 0L;
      /**
       * Presence bits: 0x01 step, 0x02 firstRun, 0x04 mappingCompleted, 0x08 remoteCallIndex, 0x10
       * recoveryPoint, 0x20 rollbackPoint, 0x40 currentBlockSize, 0x80 forceProprietaryTracking.
       * currentDisks has no bit. hasX, writeTo, the size sum, equals and hashCode all depend on
       * this mapping.
       */
      private int bitField0_;
      /**
       * Wire field numbers. Changing one breaks reading bytes already written with it.
       */
      public static final int STEP_FIELD_NUMBER = 1;

      // Use ActiveState.newBuilder() to construct.
      private ActiveState(GeneratedMessage.Builder<?> builder) {
        super(builder);
      }
      /**
       * Default state: empty strings and an immutable empty disk list, with no presence bits set.
       */
      private ActiveState() {
        recoveryPoint_ = "";
        rollbackPoint_ = "";
        currentDisks_ = Collections.emptyList();
      }

      public static final Descriptors.Descriptor
          getDescriptor() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
      }

      @SuppressWarnings({"rawtypes"})
      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
      }

      /**
       * Binds the reflection accessors to this class and its builder on first use.
       */
      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ActiveState.class, Builder.class);
      }

      private int step_ = 0;
      public static final int FIRST_RUN_FIELD_NUMBER = 2;
      @Override
      public boolean hasStep() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      @Override
      public int getStep() {
        return step_;
      }

      private boolean firstRun_ = false;
      public static final int MAPPING_COMPLETED_FIELD_NUMBER = 3;
      @Override
      public boolean hasFirstRun() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      @Override
      public boolean getFirstRun() {
        return firstRun_;
      }

      private boolean mappingCompleted_ = false;
      public static final int REMOTE_CALL_INDEX_FIELD_NUMBER = 4;
      @Override
      public boolean hasMappingCompleted() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      @Override
      public boolean getMappingCompleted() {
        return mappingCompleted_;
      }

      private int remoteCallIndex_ = 0;
      public static final int RECOVERY_POINT_FIELD_NUMBER = 5;
      @Override
      public boolean hasRemoteCallIndex() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      @Override
      public int getRemoteCallIndex() {
        return remoteCallIndex_;
      }

      @SuppressWarnings("serial")
      private volatile Object recoveryPoint_ = "";
      public static final int ROLLBACK_POINT_FIELD_NUMBER = 6;
      @Override
      public boolean hasRecoveryPoint() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * Holds either a String or the raw ByteString from parsing. The decoded String is cached
       * only when the bytes are valid UTF-8. Otherwise the original bytes are kept, so
       * re-serializing writes them back unchanged rather than a lossy decoding.
       */
      @Override
      public String getRecoveryPoint() {
        Object ref = recoveryPoint_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            recoveryPoint_ = s;
          }
          return s;
        }
      }
      /**
       * Caches the UTF-8 encoding in place of the String. Both forms are equal in content, so a
       * race between readers on this volatile field only repeats work.
       */
      @Override
      public ByteString
          getRecoveryPointBytes() {
        Object ref = recoveryPoint_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          recoveryPoint_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      @SuppressWarnings("serial")
      private volatile Object rollbackPoint_ = "";
      public static final int CURRENT_DISKS_FIELD_NUMBER = 7;
      @SuppressWarnings("serial")
      private List<DiskState> currentDisks_;
      public static final int CURRENT_BLOCK_SIZE_FIELD_NUMBER = 8;
      @Override
      public boolean hasRollbackPoint() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * Same lazy String/ByteString caching as getRecoveryPoint.
       */
      @Override
      public String getRollbackPoint() {
        Object ref = rollbackPoint_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            rollbackPoint_ = s;
          }
          return s;
        }
      }
      /**
       * Same caching rule as getRecoveryPointBytes.
       */
      @Override
      public ByteString
          getRollbackPointBytes() {
        Object ref = rollbackPoint_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          rollbackPoint_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      @Override
      public List<DiskState> getCurrentDisksList() {
        return currentDisks_;
      }
      @Override
      public List<? extends DiskStateOrBuilder>
          getCurrentDisksOrBuilderList() {
        return currentDisks_;
      }
      @Override
      public int getCurrentDisksCount() {
        return currentDisks_.size();
      }
      @Override
      public DiskState getCurrentDisks(int index) {
        return currentDisks_.get(index);
      }
      @Override
      public DiskStateOrBuilder getCurrentDisksOrBuilder(
          int index) {
        return currentDisks_.get(index);
      }

      private int currentBlockSize_ = 0;
      public static final int FORCE_PROPRIETARY_TRACKING_FIELD_NUMBER = 9;
      @Override
      public boolean hasCurrentBlockSize() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      @Override
      public int getCurrentBlockSize() {
        return currentBlockSize_;
      }

      private boolean forceProprietaryTracking_ = false;
      @Override
      public boolean hasForceProprietaryTracking() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      @Override
      public boolean getForceProprietaryTracking() {
        return forceProprietaryTracking_;
      }

      private byte memoizedIsInitialized = -1;
      private static final ActiveState DEFAULT_INSTANCE;
      private static final Parser<ActiveState> PARSER;

      static {
        // Fails class initialization when the protobuf runtime on the classpath cannot run this
        // class. The check comes before DEFAULT_INSTANCE and PARSER are created.
        RuntimeVersion.validateProtobufGencodeVersion(
            RuntimeVersion.RuntimeDomain.PUBLIC, 4, 36, 2, "",
            "ActiveState");
        DEFAULT_INSTANCE = new ActiveState();
        // Parses into a builder and attaches the partial message to any parse failure.
        PARSER = new AbstractParser<ActiveState>() {
          @Override
          public ActiveState parsePartialFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            ActiveState.Builder builder = ActiveState.newBuilder();
            try {
              builder.mergeFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
              // Rethrows the same exception with the partial message attached.
              throw e.setUnfinishedMessage(builder.buildPartial());
            } catch (UninitializedMessageException e) {
              // Converted so every parse failure reaches callers as
              // InvalidProtocolBufferException.
              throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
            } catch (IOException e) {
              throw new InvalidProtocolBufferException(e)
                  .setUnfinishedMessage(builder.buildPartial());
            }
            return builder.buildPartial();
          }
        };
      }

      /**
       * Cached as -1 unknown, 0 false, 1 true. The cache is valid because a built message does not
       * change. Only an uninitialized nested disk can make this false.
       */
      @Override
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        for (int i = 0; i < getCurrentDisksCount(); i++) {
          if (!getCurrentDisks(i).isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
          }
        }
        memoizedIsInitialized = 1;
        return true;
      }

      /**
       * Fields are written in field-number order. The repeated disks (7) go between 6 and 8 and
       * have no presence bit, so an empty list writes nothing. Unknown fields go last, so bytes
       * this class does not model survive a parse and re-serialize.
       */
      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
          // A negative int is written as its unsigned 32-bit value and reads back as the same int.
          // For example, -1 takes 5 bytes.
          output.writeUInt32(1, step_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          output.writeBool(2, firstRun_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          output.writeBool(3, mappingCompleted_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          output.writeUInt32(4, remoteCallIndex_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          GeneratedMessage.writeString(output, 5, recoveryPoint_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          GeneratedMessage.writeString(output, 6, rollbackPoint_);
        }
        for (int i = 0; i < currentDisks_.size(); i++) {
          output.writeMessage(7, currentDisks_.get(i));
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          output.writeUInt32(8, currentBlockSize_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          output.writeBool(9, forceProprietaryTracking_);
        }
        getUnknownFields().writeTo(output);
      }

      /**
       * Only fields whose presence bit is set are counted, so an unset field and a field set to
       * its default differ in size. This total must match exactly what writeTo emits for the same
       * state.
       */
      private int computeSerializedSize_0() {
        int size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
          size += CodedOutputStream
            .computeUInt32Size(1, step_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          size += CodedOutputStream
            .computeBoolSize(2, firstRun_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          size += CodedOutputStream
            .computeBoolSize(3, mappingCompleted_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          size += CodedOutputStream
            .computeUInt32Size(4, remoteCallIndex_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          size += GeneratedMessage.computeStringSize(5, recoveryPoint_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          size += GeneratedMessage.computeStringSize(6, rollbackPoint_);
        }
        for (int i = 0; i < currentDisks_.size(); i++) {
          size += CodedOutputStream
            .computeMessageSizeNoTag(currentDisks_.get(i));
        }
        // Each element of field 7 carries a one-byte tag, because tag (7 << 3) | 2 fits in a
        // single varint byte. For example, three disks add 3 tag bytes on top of their
        // length-prefixed bodies.
        size += 1 * currentDisks_.size();
        if (((bitField0_ & 0x00000040) != 0)) {
          size += CodedOutputStream
            .computeUInt32Size(8, currentBlockSize_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          size += CodedOutputStream
            .computeBoolSize(9, forceProprietaryTracking_);
        }
        return size;
      }

      /**
       * -1 in memoizedSize means not yet computed. The cache is valid because the message does not
       * change after it is built.
       */
      @Override
      public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        size += computeSerializedSize_0();
        size += getUnknownFields().getSerializedSize();
        memoizedSize = size;
        return size;
      }

      /**
       * Presence is compared before value, so an explicitly set default is not equal to an unset
       * field. Disk order matters, and unknown fields take part.
       */
      @Override
      public boolean equals(final Object obj) {
        if (obj == this) {
         return true;
        }
        if (!(obj instanceof ActiveState)) {
          // Non-ActiveState objects fall back to the superclass comparison.
          return super.equals(obj);
        }
        ActiveState other = (ActiveState) obj;

        if (hasStep() != other.hasStep()) return false;
        if (hasStep()) {
          if (getStep()
              != other.getStep()) return false;
        }
        if (hasFirstRun() != other.hasFirstRun()) return false;
        if (hasFirstRun()) {
          if (getFirstRun()
              != other.getFirstRun()) return false;
        }
        if (hasMappingCompleted() != other.hasMappingCompleted()) return false;
        if (hasMappingCompleted()) {
          if (getMappingCompleted()
              != other.getMappingCompleted()) return false;
        }
        if (hasRemoteCallIndex() != other.hasRemoteCallIndex()) return false;
        if (hasRemoteCallIndex()) {
          if (getRemoteCallIndex()
              != other.getRemoteCallIndex()) return false;
        }
        if (hasRecoveryPoint() != other.hasRecoveryPoint()) return false;
        if (hasRecoveryPoint()) {
          if (!getRecoveryPoint()
              .equals(other.getRecoveryPoint())) return false;
        }
        if (hasRollbackPoint() != other.hasRollbackPoint()) return false;
        if (hasRollbackPoint()) {
          if (!getRollbackPoint()
              .equals(other.getRollbackPoint())) return false;
        }
        if (!getCurrentDisksList()
            .equals(other.getCurrentDisksList())) return false;
        if (hasCurrentBlockSize() != other.hasCurrentBlockSize()) return false;
        if (hasCurrentBlockSize()) {
          if (getCurrentBlockSize()
              != other.getCurrentBlockSize()) return false;
        }
        if (hasForceProprietaryTracking() != other.hasForceProprietaryTracking()) return false;
        if (hasForceProprietaryTracking()) {
          if (getForceProprietaryTracking()
              != other.getForceProprietaryTracking()) return false;
        }
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
      }

      /**
       * Memoized with 0 as "not computed", so a hash that happens to be 0 is recomputed on every
       * call. Each field number is mixed in with its value, so the same value in a different field
       * hashes differently.
       */
      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 41;
        // The type's descriptor is mixed in, so messages of different types with matching fields
        // hash differently.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasStep()) {
          hash = (37 * hash) + STEP_FIELD_NUMBER;
          hash = (53 * hash) + getStep();
        }
        if (hasFirstRun()) {
          hash = (37 * hash) + FIRST_RUN_FIELD_NUMBER;
          hash = (53 * hash) + Internal.hashBoolean(
              getFirstRun());
        }
        if (hasMappingCompleted()) {
          hash = (37 * hash) + MAPPING_COMPLETED_FIELD_NUMBER;
          hash = (53 * hash) + Internal.hashBoolean(
              getMappingCompleted());
        }
        if (hasRemoteCallIndex()) {
          hash = (37 * hash) + REMOTE_CALL_INDEX_FIELD_NUMBER;
          hash = (53 * hash) + getRemoteCallIndex();
        }
        if (hasRecoveryPoint()) {
          hash = (37 * hash) + RECOVERY_POINT_FIELD_NUMBER;
          hash = (53 * hash) + getRecoveryPoint().hashCode();
        }
        if (hasRollbackPoint()) {
          hash = (37 * hash) + ROLLBACK_POINT_FIELD_NUMBER;
          hash = (53 * hash) + getRollbackPoint().hashCode();
        }
        // A repeated field counts only when non-empty, matching equals, where two empty lists are
        // equal.
        if (getCurrentDisksCount() > 0) {
          hash = (37 * hash) + CURRENT_DISKS_FIELD_NUMBER;
          hash = (53 * hash) + getCurrentDisksList().hashCode();
        }
        if (hasCurrentBlockSize()) {
          hash = (37 * hash) + CURRENT_BLOCK_SIZE_FIELD_NUMBER;
          hash = (53 * hash) + getCurrentBlockSize();
        }
        if (hasForceProprietaryTracking()) {
          hash = (37 * hash) + FORCE_PROPRIETARY_TRACKING_FIELD_NUMBER;
          hash = (53 * hash) + Internal.hashBoolean(
              getForceProprietaryTracking());
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      public static ActiveState parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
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
       * Reads a varint length prefix, then exactly that many bytes, so several messages can share
       * one stream. Returns null when the stream is already at its end.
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
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
      }
      /**
       * Starts from defaults and copies every set field of prototype.
       */
      public static Builder newBuilder(ActiveState prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
      /**
       * The default instance gets a fresh empty builder, skipping a merge of all-default fields.
       */
      @Override
      public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
      }

      @Override
      protected Builder newBuilderForType(
          AbstractMessage.BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
    }
  }
}
