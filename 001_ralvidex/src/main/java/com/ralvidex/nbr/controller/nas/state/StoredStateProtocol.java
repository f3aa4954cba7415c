package com.ralvidex.nbr.controller.nas.state;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;

public final class StoredStateProtocol extends GeneratedFile {
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_FolderState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_FolderState_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_FolderState_ActiveState_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_ExecutionState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor;
  private static final GeneratedMessage.FieldAccessorTable
    internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable;
  private static final Descriptors.FileDescriptor
    descriptor;

  private StoredStateProtocol() {}
  static {
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "StoredStateProtocol");
    // Serialized descriptor of StoredStateProtocol.proto
    String[] descriptorData = {
      "\n\u0019StoredStateProtocol.proto\u0012\u0013StoredStateProtocol\"\u009d\u0004\n\u000bFolderState\u0012\f\n\u0004uuid\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bsource_base\u0018\u0002 \u0001(\t\u0012\u0013\n\u000btarget_base\u0018\u0003 \u0001(\t\u0012<\n\u0006active\u0018\u0005 \u0001(\u000b2,.StoredStateProtocol.FolderState.ActiveState\u0012G\n\u0012folder_base_action\u0018\u0006 \u0001(\u000e2+.StoredStateProtocol.FolderState.BaseAction\u0012\u0016\n\u000efolder_base_id\u0018\u0007 \u0001(\t\u0012\r\n\u0005count\u0018\b \u0001(\u0003\u0012\u0010\n\bcapacity\u0018\t \u0001(\u0003\u0012\u0012\n\nfull_count\u0018\n \u0001(\u0003\u0012\u0015\n\rfull_capacity\u0018\u000b \u0001(\u0003\u001a\u00af\u0001\n\u000bActiveState\u0012\u000b\n\u0003tag\u0018\u0001 \u0001(\r\u0012\u0017\n\u000flast_good_point\u0018\u0002 \u0001(\u0004\u0012\u0016\n\u000esource_current\u0018\u0003 \u0001(\t\u0012\u0016\n\u000etarget_current\u0018\u0004 \u0001(\t\u0012\r\n\u0005label\u0018\u0005 \u0001(\t\u0012\u0013\n\u000bhas_changes\u0018\u0006 \u0001(\b\u0012\u0013\n\u000bshould_skip\u0018\u0007 \u0001(\b\u0012\u0011\n\tprocessed\u0018\b \u0001(\b\"9\n\nBaseAction\u0012\b\n\u0004NONE\u0010\0\u0012\u0007\n\u0003USE\u0010\u0001\u0012\u000b\n\u0007REBUILD\u0010\u0002\u0012\u000b\n\u0007DISCARD\u0010\u0003\"\u00a2\u0006\n\u000eExecutionState\u00121\n\u0007folders\u0018\u0001 \u0003(\u000b2 .StoredStateProtocol.FolderState\u0012?\n\u0006active\u0018\u0002 \u0001(\u000b2/.StoredStateProtocol.ExecutionState.ActiveState\u0012E\n\u0006backup\u0018\u0003 \u0001(\u000b25.StoredStateProtocol.ExecutionState.ActiveBackupState\u0012\u001c\n\u0014reverse_connect_mode\u0018\u0004 \u0001(\b\u0012\u0017\n\u000fpersistent_hash\u0018\u0005 \u0001(\f\u0012\u001f\n\u0017previous_recovery_point\u0018\u0006 \u0001(\t\u0012\u001b\n\u0013previous_block_size\u0018\u0007 \u0001(\r\u0012 \n\u0018allow_retain_compression\u0018\b \u0001(\b\u001a\u008c\u0002\n\u000bActiveState\u0012\f\n\u0004step\u0018\u0001 \u0001(\r\u0012\u0011\n\tfirst_run\u0018\u0002 \u0001(\b\u0012\u0019\n\u0011mapping_completed\u0018\u0003 \u0001(\b\u0012\u0019\n\u0011remote_call_index\u0018\u0004 \u0001(\r\u0012\u0016\n\u000erecovery_point\u0018\u0005 \u0001(\t\u0012\u0016\n\u000erollback_point\u0018\u0006 \u0001(\t\u00129\n\u000fcurrent_folders\u0018\u0007 \u0003(\u000b2 .StoredStateProtocol.FolderState\u0012\u001a\n\u0012current_block_size\u0018\b \u0001(\r\u0012\u001f\n\u0017created_snapshot_millis\u0018\t \u0001(\u0003\u001a\u00ae\u0001\n\u0011ActiveBackupState\u0012\u0011\n\tbackup_id\u0018\u0001 \u0001(\t\u0012\u0011\n\thost_name\u0018\u0002 \u0001(\t\u0012\u000e\n\u0006config\u0018\u0003 \u0001(\t\u0012\u0013\n\u000bbackup_type\u0018\u0004 \u0001(\r\u0012\u0010\n\bmetadata\u0018\u0005 \u0001(\f\u0012\u001d\n\u0015source_cartridge_uuid\u0018\u0006 \u0001(\t\u0012\u001d\n\u0015target_cartridge_uuid\u0018\u0007 \u0001(\tB<\n#com.nakivo.nbr.controller.nas.stateB\u0013StoredStateProtocolH\u0003"
    };
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    internal_static_StoredStateProtocol_FolderState_descriptor =
      getDescriptor().getMessageType(0);
    internal_static_StoredStateProtocol_FolderState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_FolderState_descriptor,
        new String[] { "Uuid", "SourceBase", "TargetBase", "Active", "FolderBaseAction", "FolderBaseId", "Count", "Capacity", "FullCount", "FullCapacity", });
    internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor =
      internal_static_StoredStateProtocol_FolderState_descriptor.getNestedType(0);
    internal_static_StoredStateProtocol_FolderState_ActiveState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor,
        new String[] { "Tag", "LastGoodPoint", "SourceCurrent", "TargetCurrent", "Label", "HasChanges", "ShouldSkip", "Processed", });
    internal_static_StoredStateProtocol_ExecutionState_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_StoredStateProtocol_ExecutionState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_ExecutionState_descriptor,
        new String[] { "Folders", "Active", "Backup", "ReverseConnectMode", "PersistentHash", "PreviousRecoveryPoint", "PreviousBlockSize", "AllowRetainCompression", });
    internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor =
      internal_static_StoredStateProtocol_ExecutionState_descriptor.getNestedType(0);
    internal_static_StoredStateProtocol_ExecutionState_ActiveState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_ExecutionState_ActiveState_descriptor,
        new String[] { "Step", "FirstRun", "MappingCompleted", "RemoteCallIndex", "RecoveryPoint", "RollbackPoint", "CurrentFolders", "CurrentBlockSize", "CreatedSnapshotMillis", });
    internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor =
      internal_static_StoredStateProtocol_ExecutionState_descriptor.getNestedType(1);
    internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_StoredStateProtocol_ExecutionState_ActiveBackupState_descriptor,
        new String[] { "BackupId", "HostName", "Config", "BackupType", "Metadata", "SourceCartridgeUuid", "TargetCartridgeUuid", });
    descriptor.resolveAllFeaturesImmutable();
  }
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }
  public interface FolderStateOrBuilder extends
      MessageOrBuilder {

    /**
     * <code>required string uuid = 1;</code>
     * @return Whether the uuid field is set.
     */
    boolean hasUuid();
    /**
     * <code>required string uuid = 1;</code>
     * @return The uuid.
     */
    String getUuid();
    /**
     * <code>required string uuid = 1;</code>
     * @return The bytes for uuid.
     */
    ByteString
        getUuidBytes();

    /**
     * <code>optional string source_base = 2;</code>
     * @return Whether the sourceBase field is set.
     */
    boolean hasSourceBase();
    /**
     * <code>optional string source_base = 2;</code>
     * @return The sourceBase.
     */
    String getSourceBase();
    /**
     * <code>optional string source_base = 2;</code>
     * @return The bytes for sourceBase.
     */
    ByteString
        getSourceBaseBytes();

    /**
     * <code>optional string target_base = 3;</code>
     * @return Whether the targetBase field is set.
     */
    boolean hasTargetBase();
    /**
     * <code>optional string target_base = 3;</code>
     * @return The targetBase.
     */
    String getTargetBase();
    /**
     * <code>optional string target_base = 3;</code>
     * @return The bytes for targetBase.
     */
    ByteString
        getTargetBaseBytes();

    /**
     * <code>optional .StoredStateProtocol.FolderState.ActiveState active = 5;</code>
     * @return Whether the active field is set.
     */
    boolean hasActive();
    /**
     * <code>optional .StoredStateProtocol.FolderState.ActiveState active = 5;</code>
     * @return The active.
     */
    FolderState.ActiveState getActive();
    /**
     * <code>optional .StoredStateProtocol.FolderState.ActiveState active = 5;</code>
     */
    FolderState.ActiveStateOrBuilder getActiveOrBuilder();

    /**
     * <code>optional .StoredStateProtocol.FolderState.BaseAction folder_base_action = 6;</code>
     * @return Whether the folderBaseAction field is set.
     */
    boolean hasFolderBaseAction();
    /**
     * <code>optional .StoredStateProtocol.FolderState.BaseAction folder_base_action = 6;</code>
     * @return The folderBaseAction.
     */
    FolderState.BaseAction getFolderBaseAction();

    /**
     * <code>optional string folder_base_id = 7;</code>
     * @return Whether the folderBaseId field is set.
     */
    boolean hasFolderBaseId();
    /**
     * <code>optional string folder_base_id = 7;</code>
     * @return The folderBaseId.
     */
    String getFolderBaseId();
    /**
     * <code>optional string folder_base_id = 7;</code>
     * @return The bytes for folderBaseId.
     */
    ByteString
        getFolderBaseIdBytes();

    /**
     * <code>optional int64 count = 8;</code>
     * @return Whether the count field is set.
     */
    boolean hasCount();
    /**
     * <code>optional int64 count = 8;</code>
     * @return The count.
     */
    long getCount();

    /**
     * <code>optional int64 capacity = 9;</code>
     * @return Whether the capacity field is set.
     */
    boolean hasCapacity();
    /**
     * <code>optional int64 capacity = 9;</code>
     * @return The capacity.
     */
    long getCapacity();

    /**
     * <code>optional int64 full_count = 10;</code>
     * @return Whether the fullCount field is set.
     */
    boolean hasFullCount();
    /**
     * <code>optional int64 full_count = 10;</code>
     * @return The fullCount.
     */
    long getFullCount();

    /**
     * <code>optional int64 full_capacity = 11;</code>
     * @return Whether the fullCapacity field is set.
     */
    boolean hasFullCapacity();
    /**
     * <code>optional int64 full_capacity = 11;</code>
     * @return The fullCapacity.
     */
    long getFullCapacity();
  }
  /**
   * Protobuf type {@code StoredStateProtocol.FolderState}
   */
  public static final class FolderState extends
      GeneratedMessage implements
      FolderStateOrBuilder {
  private static final long serialVersionUID = 0L;
    private FolderState(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }
    private FolderState() {
      uuid_ = "";
      sourceBase_ = "";
      targetBase_ = "";
      folderBaseAction_ = 0;
      folderBaseId_ = "";
    }

    @SuppressWarnings("serial")
    private volatile Object uuid_ = "";
    @SuppressWarnings("serial")
    private volatile Object sourceBase_ = "";
    @SuppressWarnings("serial")
    private volatile Object targetBase_ = "";
    private int folderBaseAction_ = 0;
    @SuppressWarnings("serial")
    private volatile Object folderBaseId_ = "";
    private byte memoizedIsInitialized = -1;
    private static final FolderState DEFAULT_INSTANCE;
    private static final Parser<FolderState> PARSER;
    private int bitField0_;
    public static final int UUID_FIELD_NUMBER = 1;

    public static final Descriptors.Descriptor
        getDescriptor() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_descriptor;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              FolderState.class, FolderState.Builder.class);
    }

    /**
     * Protobuf enum {@code StoredStateProtocol.FolderState.BaseAction}
     */
    public enum BaseAction
        implements ProtocolMessageEnum {
      /**
       * <code>NONE = 0;</code>
       */
      NONE(0),
      /**
       * <code>USE = 1;</code>
       */
      USE(1),
      /**
       * <code>REBUILD = 2;</code>
       */
      REBUILD(2),
      /**
       * <code>DISCARD = 3;</code>
       */
      DISCARD(3),
      ;

      static {
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 36,
        /* patch= */ 2,
        /* suffix= */ "",
        "BaseAction");
      }
      /**
       * <code>NONE = 0;</code>
       */
      public static final int NONE_VALUE = 0;
      /**
       * <code>USE = 1;</code>
       */
      public static final int USE_VALUE = 1;
      /**
       * <code>REBUILD = 2;</code>
       */
      public static final int REBUILD_VALUE = 2;
      /**
       * <code>DISCARD = 3;</code>
       */
      public static final int DISCARD_VALUE = 3;


      public final int getNumber() {
        return value;
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static BaseAction valueOf(int value) {
        return forNumber(value);
      }

      /**
       * @param value The numeric wire value of the corresponding enum entry.
       * @return The enum associated with the given numeric wire value.
       */
      public static BaseAction forNumber(int value) {
        switch (value) {
          case 0: return NONE;
          case 1: return USE;
          case 2: return REBUILD;
          case 3: return DISCARD;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<BaseAction>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static final Internal.EnumLiteMap<
          BaseAction> internalValueMap =
            new Internal.EnumLiteMap<BaseAction>() {
              @Override
              public BaseAction findValueByNumber(int number) {
                return BaseAction.forNumber(number);
              }
            };

      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValue(ordinal());
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      public static Descriptors.EnumDescriptor
          getDescriptor() {
        return FolderState.getDescriptor().getEnumType(0);
      }

      private static final BaseAction[] VALUES = values();

      public static BaseAction valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }

      private final int value;

      private BaseAction(int value) {
        this.value = value;
      }
    }

    public interface ActiveStateOrBuilder extends
        MessageOrBuilder {

      /**
       * <code>optional uint32 tag = 1;</code>
       * @return Whether the tag field is set.
       */
      boolean hasTag();
      /**
       * <code>optional uint32 tag = 1;</code>
       * @return The tag.
       */
      int getTag();

      /**
       * <code>optional uint64 last_good_point = 2;</code>
       * @return Whether the lastGoodPoint field is set.
       */
      boolean hasLastGoodPoint();
      /**
       * <code>optional uint64 last_good_point = 2;</code>
       * @return The lastGoodPoint.
       */
      long getLastGoodPoint();

      /**
       * <code>optional string source_current = 3;</code>
       * @return Whether the sourceCurrent field is set.
       */
      boolean hasSourceCurrent();
      /**
       * <code>optional string source_current = 3;</code>
       * @return The sourceCurrent.
       */
      String getSourceCurrent();
      /**
       * <code>optional string source_current = 3;</code>
       * @return The bytes for sourceCurrent.
       */
      ByteString
          getSourceCurrentBytes();

      /**
       * <code>optional string target_current = 4;</code>
       * @return Whether the targetCurrent field is set.
       */
      boolean hasTargetCurrent();
      /**
       * <code>optional string target_current = 4;</code>
       * @return The targetCurrent.
       */
      String getTargetCurrent();
      /**
       * <code>optional string target_current = 4;</code>
       * @return The bytes for targetCurrent.
       */
      ByteString
          getTargetCurrentBytes();

      /**
       * <code>optional string label = 5;</code>
       * @return Whether the label field is set.
       */
      boolean hasLabel();
      /**
       * <code>optional string label = 5;</code>
       * @return The label.
       */
      String getLabel();
      /**
       * <code>optional string label = 5;</code>
       * @return The bytes for label.
       */
      ByteString
          getLabelBytes();

      /**
       * <code>optional bool has_changes = 6;</code>
       * @return Whether the hasChanges field is set.
       */
      boolean hasHasChanges();
      /**
       * <code>optional bool has_changes = 6;</code>
       * @return The hasChanges.
       */
      boolean getHasChanges();

      /**
       * <code>optional bool should_skip = 7;</code>
       * @return Whether the shouldSkip field is set.
       */
      boolean hasShouldSkip();
      /**
       * <code>optional bool should_skip = 7;</code>
       * @return The shouldSkip.
       */
      boolean getShouldSkip();

      /**
       * <code>optional bool processed = 8;</code>
       * @return Whether the processed field is set.
       */
      boolean hasProcessed();
      /**
       * <code>optional bool processed = 8;</code>
       * @return The processed.
       */
      boolean getProcessed();
    }
    /**
     * Protobuf type {@code StoredStateProtocol.FolderState.ActiveState}
     */
    public static final class ActiveState extends
        GeneratedMessage implements
        ActiveStateOrBuilder {
    private static final long serialVersionUID = 0L;
      // Use ActiveState.newBuilder() to construct.
      private ActiveState(GeneratedMessage.Builder<?> builder) {
        super(builder);
      }
      private ActiveState() {
        sourceCurrent_ = "";
        targetCurrent_ = "";
        label_ = "";
      }

      public static final Descriptors.Descriptor
          getDescriptor() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_ActiveState_descriptor;
      }

      @Override
      protected GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return StoredStateProtocol.internal_static_StoredStateProtocol_FolderState_ActiveState_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                ActiveState.class, ActiveState.Builder.class);
      }

      private int bitField0_;
      public static final int TAG_FIELD_NUMBER = 1;
      private int tag_ = 0;
      /**
       * <code>optional uint32 tag = 1;</code>
       * @return Whether the tag field is set.
       */
      public boolean hasTag() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional uint32 tag = 1;</code>
       * @return The tag.
       */
      public int getTag() {
        return tag_;
      }

      public static final int LAST_GOOD_POINT_FIELD_NUMBER = 2;
      private long lastGoodPoint_ = 0L;
      /**
       * <code>optional uint64 last_good_point = 2;</code>
       * @return Whether the lastGoodPoint field is set.
       */
      public boolean hasLastGoodPoint() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional uint64 last_good_point = 2;</code>
       * @return The lastGoodPoint.
       */
      public long getLastGoodPoint() {
        return lastGoodPoint_;
      }

      public static final int SOURCE_CURRENT_FIELD_NUMBER = 3;
      @SuppressWarnings("serial")
      private volatile Object sourceCurrent_ = "";
      /**
       * <code>optional string source_current = 3;</code>
       * @return Whether the sourceCurrent field is set.
       */
      public boolean hasSourceCurrent() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional string source_current = 3;</code>
       * @return The sourceCurrent.
       */
      public String getSourceCurrent() {
        Object ref = sourceCurrent_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            sourceCurrent_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string source_current = 3;</code>
       * @return The bytes for sourceCurrent.
       */
      public ByteString
          getSourceCurrentBytes() {
        Object ref = sourceCurrent_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          sourceCurrent_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int TARGET_CURRENT_FIELD_NUMBER = 4;
      @SuppressWarnings("serial")
      private volatile Object targetCurrent_ = "";
      /**
       * <code>optional string target_current = 4;</code>
       * @return Whether the targetCurrent field is set.
       */
      public boolean hasTargetCurrent() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional string target_current = 4;</code>
       * @return The targetCurrent.
       */
      public String getTargetCurrent() {
        Object ref = targetCurrent_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            targetCurrent_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string target_current = 4;</code>
       * @return The bytes for targetCurrent.
       */
      public ByteString
          getTargetCurrentBytes() {
        Object ref = targetCurrent_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          targetCurrent_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int LABEL_FIELD_NUMBER = 5;
      @SuppressWarnings("serial")
      private volatile Object label_ = "";
      /**
       * <code>optional string label = 5;</code>
       * @return Whether the label field is set.
       */
      public boolean hasLabel() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional string label = 5;</code>
       * @return The label.
       */
      public String getLabel() {
        Object ref = label_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            label_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string label = 5;</code>
       * @return The bytes for label.
       */
      public ByteString
          getLabelBytes() {
        Object ref = label_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          label_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int HAS_CHANGES_FIELD_NUMBER = 6;
      private boolean hasChanges_ = false;
      /**
       * <code>optional bool has_changes = 6;</code>
       * @return Whether the hasChanges field is set.
       */
      public boolean hasHasChanges() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <code>optional bool has_changes = 6;</code>
       * @return The hasChanges.
       */
      public boolean getHasChanges() {
        return hasChanges_;
      }

      public static final int SHOULD_SKIP_FIELD_NUMBER = 7;
      private boolean shouldSkip_ = false;
      /**
       * <code>optional bool should_skip = 7;</code>
       * @return Whether the shouldSkip field is set.
       */
      public boolean hasShouldSkip() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>optional bool should_skip = 7;</code>
       * @return The shouldSkip.
       */
      public boolean getShouldSkip() {
        return shouldSkip_;
      }

      public static final int PROCESSED_FIELD_NUMBER = 8;
      private boolean processed_ = false;
      /**
       * <code>optional bool processed = 8;</code>
       * @return Whether the processed field is set.
       */
      public boolean hasProcessed() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>optional bool processed = 8;</code>
       * @return The processed.
       */
      public boolean getProcessed() {
        return processed_;
      }

      private byte memoizedIsInitialized = -1;
      @Override
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
          output.writeUInt32(1, tag_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          output.writeUInt64(2, lastGoodPoint_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          GeneratedMessage.writeString(output, 3, sourceCurrent_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          GeneratedMessage.writeString(output, 4, targetCurrent_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          GeneratedMessage.writeString(output, 5, label_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          output.writeBool(6, hasChanges_);
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          output.writeBool(7, shouldSkip_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          output.writeBool(8, processed_);
        }
        getUnknownFields().writeTo(output);
      }

      private static final ActiveState DEFAULT_INSTANCE;
      static {
        RuntimeVersion.validateProtobufGencodeVersion(
          RuntimeVersion.RuntimeDomain.PUBLIC,
          /* major= */ 4,
          /* minor= */ 36,
          /* patch= */ 2,
          /* suffix= */ "",
          "ActiveState");
        DEFAULT_INSTANCE = new ActiveState();
      }

      private static final Parser<ActiveState>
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
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            throw new InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
          }
          return builder.buildPartial();
        }
      };

    }

  }
}
