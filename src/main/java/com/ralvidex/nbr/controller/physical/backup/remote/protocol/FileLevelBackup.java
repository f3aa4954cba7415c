/*
 * Defines two protobuf proto2 message types, Host and its nested Host.Config, which carry a
 * machine description in binary wire form: OS type and name, host name, BIOS and memory details,
 * and a list of folder paths. Each message is immutable. It is made through its Builder, read back
 * through static parseFrom methods that share one PARSER, and written through writeTo and
 * getSerializedSize. The outer class's static block builds the file descriptor and the per-message
 * field accessor tables that reflection-based protobuf calls use. A Host counts as complete only
 * when it holds a Config whose os_type is set.
 */
package com.ralvidex.nbr.controller.physical.backup.remote.protocol;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Holds the static descriptor state for both messages and is never instantiated, since its one
 * constructor is private.
 */
public final class FileLevelBackup extends GeneratedFile {
    private FileLevelBackup() {}
    static {
      // Runs once at class load and fails there if the protobuf runtime on the classpath does not
      // match the version this class declares, so a mismatch shows up on first use.
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 36,
        /* patch= */ 2,
        /* suffix= */ "",
        "FileLevelBackup");
    }
    /**
     * Registers nothing because this file declares no extensions; callers can still pass their
     * registry the same way they would for other protobuf files.
     */
    public static void registerAllExtensions(
        ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
        ExtensionRegistry registry) {
      // Casts to the lite type so that this call picks the other overload instead of calling
      // itself, and both registry kinds end up in the same empty method.
      registerAllExtensions(
          (ExtensionRegistryLite) registry);
    }
  /**
   * Read-only view shared by Host and Host.Builder, so code can inspect the config field whether
   * it holds a built message or one still being edited.
   */
  public interface HostOrBuilder extends
      // @@protoc_insertion_point(interface_extends:FileLevelBackup.Host)
      MessageOrBuilder {

    /**
     * <code>required .FileLevelBackup.Host.Config config = 1;</code>
     * @return Whether the config field is set.
     */
    boolean hasConfig();
    /**
     * <code>required .FileLevelBackup.Host.Config config = 1;</code>
     * @return The config.
     */
    Host.Config getConfig();
    /**
     * <code>required .FileLevelBackup.Host.Config config = 1;</code>
     */
    Host.ConfigOrBuilder getConfigOrBuilder();
  }
  /**
   * Protobuf type {@code FileLevelBackup.Host}
   */
  public static final class Host extends
      GeneratedMessage implements
      // @@protoc_insertion_point(message_implements:FileLevelBackup.Host)
      HostOrBuilder {
  private static final long serialVersionUID = 0L;
    static {
      // Each nested message class repeats the runtime check, so loading Host on its own also
      // performs it.
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        /* major= */ 4,
        /* minor= */ 36,
        /* patch= */ 2,
        /* suffix= */ "",
        "Host");
    }
    // Use Host.newBuilder() to construct.
    private Host(GeneratedMessage.Builder<?> builder) {
      // Only superclass state is set here; the builder's buildPartial0 copies the field values
      // into the new object afterwards.
      super(builder);
    }
    /**
     * Used only for DEFAULT_INSTANCE; config_ stays null there, so getConfig falls back to
     * Config's default instance.
     */
    private Host() {
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      // The descriptor is a static field of the outer class, so the first use of Host forces
      // FileLevelBackup's static block to run and build it.
      return FileLevelBackup.internal_static_FileLevelBackup_Host_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Binds the reflective accessors to Host and Host.Builder on first use; the table maps the
      // property name "Config" to getConfig, setConfig and related methods.
      return FileLevelBackup.internal_static_FileLevelBackup_Host_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Host.class, Host.Builder.class);
    }

    /**
     * Read-only view implemented by both Config and Config.Builder; each string field has a String
     * getter, a raw ByteString getter and a has-method for presence, while folders offers list,
     * count and indexed access.
     */
    public interface ConfigOrBuilder extends
        // @@protoc_insertion_point(interface_extends:FileLevelBackup.Host.Config)
        MessageOrBuilder {

      /**
       * <code>required string os_type = 1;</code>
       * @return Whether the osType field is set.
       */
      boolean hasOsType();
      /**
       * <code>required string os_type = 1;</code>
       * @return The osType.
       */
      String getOsType();
      /**
       * <code>required string os_type = 1;</code>
       * @return The bytes for osType.
       */
      ByteString
          getOsTypeBytes();

      /**
       * <code>optional string host_name = 2;</code>
       * @return Whether the hostName field is set.
       */
      boolean hasHostName();
      /**
       * <code>optional string host_name = 2;</code>
       * @return The hostName.
       */
      String getHostName();
      /**
       * <code>optional string host_name = 2;</code>
       * @return The bytes for hostName.
       */
      ByteString
          getHostNameBytes();

      /**
       * <code>optional string os_name = 3;</code>
       * @return Whether the osName field is set.
       */
      boolean hasOsName();
      /**
       * <code>optional string os_name = 3;</code>
       * @return The osName.
       */
      String getOsName();
      /**
       * <code>optional string os_name = 3;</code>
       * @return The bytes for osName.
       */
      ByteString
          getOsNameBytes();

      /**
       * <code>optional string os_version = 4;</code>
       * @return Whether the osVersion field is set.
       */
      boolean hasOsVersion();
      /**
       * <code>optional string os_version = 4;</code>
       * @return The osVersion.
       */
      String getOsVersion();
      /**
       * <code>optional string os_version = 4;</code>
       * @return The bytes for osVersion.
       */
      ByteString
          getOsVersionBytes();

      /**
       * <code>optional string bios_id = 5;</code>
       * @return Whether the biosId field is set.
       */
      boolean hasBiosId();
      /**
       * <code>optional string bios_id = 5;</code>
       * @return The biosId.
       */
      String getBiosId();
      /**
       * <code>optional string bios_id = 5;</code>
       * @return The bytes for biosId.
       */
      ByteString
          getBiosIdBytes();

      /**
       * <code>optional string bios_type = 6;</code>
       * @return Whether the biosType field is set.
       */
      boolean hasBiosType();
      /**
       * <code>optional string bios_type = 6;</code>
       * @return The biosType.
       */
      String getBiosType();
      /**
       * <code>optional string bios_type = 6;</code>
       * @return The bytes for biosType.
       */
      ByteString
          getBiosTypeBytes();

      /**
       * <code>optional uint64 memory_size = 7;</code>
       * @return Whether the memorySize field is set.
       */
      boolean hasMemorySize();
      /**
       * <code>optional uint64 memory_size = 7;</code>
       * @return The memorySize.
       */
      long getMemorySize();

      /**
       * <code>optional string memory_type = 8;</code>
       * @return Whether the memoryType field is set.
       */
      boolean hasMemoryType();
      /**
       * <code>optional string memory_type = 8;</code>
       * @return The memoryType.
       */
      String getMemoryType();
      /**
       * <code>optional string memory_type = 8;</code>
       * @return The bytes for memoryType.
       */
      ByteString
          getMemoryTypeBytes();

      /**
       * <code>repeated string folders = 9;</code>
       * @return A list containing the folders.
       */
      List<String>
          getFoldersList();
      /**
       * <code>repeated string folders = 9;</code>
       * @return The count of folders.
       */
      int getFoldersCount();
      /**
       * <code>repeated string folders = 9;</code>
       * @param index The index of the element to return.
       * @return The folders at the given index.
       */
      String getFolders(int index);
      /**
       * <code>repeated string folders = 9;</code>
       * @param index The index of the value to return.
       * @return The bytes of the folders at the given index.
       */
      ByteString
          getFoldersBytes(int index);
    }
    /**
     * Protobuf type {@code FileLevelBackup.Host.Config}
     */
    public static final class Config extends
        GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:FileLevelBackup.Host.Config)
        ConfigOrBuilder {
    private static final long serialVersionUID = 0L;
      static {
        RuntimeVersion.validateProtobufGencodeVersion(
          RuntimeVersion.RuntimeDomain.PUBLIC,
          /* major= */ 4,
          /* minor= */ 36,
          /* patch= */ 2,
          /* suffix= */ "",
          "Config");
      }
      // Use Config.newBuilder() to construct.
      private Config(GeneratedMessage.Builder<?> builder) {
        super(builder);
      }
      /**
       * Gives every string field the empty string and folders the shared empty list, so the
       * default instance reads as all-unset and no getter returns null; memorySize_ keeps its 0L
       * initializer.
       */
      private Config() {
        osType_ = "";
        hostName_ = "";
        osName_ = "";
        osVersion_ = "";
        biosId_ = "";
        biosType_ = "";
        memoryType_ = "";
        folders_ = LazyStringArrayList.emptyList();
      }

      public static final Descriptors.Descriptor
          getDescriptor() {
        // Config's descriptor is the first nested type of Host, which the outer static block looks
        // up and stores.
        return FileLevelBackup.internal_static_FileLevelBackup_Host_Config_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        // The property names in this table, such as OsType and Folders, must match the accessor
        // method names, because reflection finds the methods through them.
        return FileLevelBackup.internal_static_FileLevelBackup_Host_Config_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Config.class, Config.Builder.class);
      }

      /**
       * Presence bits for the single-valued fields: 0x01 os_type, 0x02 host_name, 0x04 os_name,
       * 0x08 os_version, 0x10 bios_id, 0x20 bios_type, 0x40 memory_size, 0x80 memory_type. Folders
       * has no bit in the message and counts as present when it is non-empty.
       */
      private int bitField0_;
      /**
       * Field numbers are the wire-format identifiers of each field; hashCode also mixes them in,
       * so two different fields holding the same value hash differently.
       */
      public static final int OS_TYPE_FIELD_NUMBER = 1;
      /**
       * Holds either a String or a ByteString. Parsing stores raw bytes, and the two getters swap
       * in whichever form was last asked for; volatile makes a swapped value visible to other
       * threads reading the same message.
       */
      @SuppressWarnings("serial")
      private volatile Object osType_ = "";
      /**
       * <code>required string os_type = 1;</code>
       * @return Whether the osType field is set.
       */
      @Override
      public boolean hasOsType() {
        // The bit is set only when os_type arrived on the wire or was set in a builder. An
        // explicit empty string still counts as set, so check this method rather than comparing
        // the value with "".
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required string os_type = 1;</code>
       * @return The osType.
       */
      @Override
      public String getOsType() {
        // Reads the field once into a local, so a swap made by another getter cannot change its
        // type between the instanceof check and the cast.
        Object ref = osType_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          // Decoding repeats on every call until the bytes prove valid UTF-8. For invalid bytes
          // the decoded text, with replacement characters, is returned but not cached, so
          // getOsTypeBytes still returns the original bytes.
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            osType_ = s;
          }
          return s;
        }
      }
      /**
       * <code>required string os_type = 1;</code>
       * @return The bytes for osType.
       */
      @Override
      public ByteString
          getOsTypeBytes() {
        // This is the reverse conversion: a String is encoded once and the ByteString replaces it
        // in the field, so repeated serialization does not re-encode it; a later getOsType then
        // decodes the bytes again.
        Object ref = osType_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          osType_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int HOST_NAME_FIELD_NUMBER = 2;
      @SuppressWarnings("serial")
      private volatile Object hostName_ = "";
      /**
       * <code>optional string host_name = 2;</code>
       * @return Whether the hostName field is set.
       */
      @Override
      public boolean hasHostName() {
        // host_name is optional and uses bit 0x02. When it is unset, getHostName returns the empty
        // string, so only this method tells "absent" from "".
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional string host_name = 2;</code>
       * @return The hostName.
       */
      @Override
      public String getHostName() {
        // Same decode-and-cache rule as getOsType; invalid UTF-8 is decoded anew on each call and
        // never cached.
        Object ref = hostName_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            hostName_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string host_name = 2;</code>
       * @return The bytes for hostName.
       */
      @Override
      public ByteString
          getHostNameBytes() {
        // Encodes a String value once and caches the bytes in place of the String.
        Object ref = hostName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          hostName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int OS_NAME_FIELD_NUMBER = 3;
      @SuppressWarnings("serial")
      private volatile Object osName_ = "";
      /**
       * <code>optional string os_name = 3;</code>
       * @return Whether the osName field is set.
       */
      @Override
      public boolean hasOsName() {
        // os_name uses bit 0x04; the getters below follow the same String/ByteString swap as
        // os_type.
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional string os_name = 3;</code>
       * @return The osName.
       */
      @Override
      public String getOsName() {
        Object ref = osName_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            osName_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string os_name = 3;</code>
       * @return The bytes for osName.
       */
      @Override
      public ByteString
          getOsNameBytes() {
        Object ref = osName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          osName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int OS_VERSION_FIELD_NUMBER = 4;
      @SuppressWarnings("serial")
      private volatile Object osVersion_ = "";
      /**
       * <code>optional string os_version = 4;</code>
       * @return Whether the osVersion field is set.
       */
      @Override
      public boolean hasOsVersion() {
        // os_version uses bit 0x08; its value is only meaningful when this returns true.
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional string os_version = 4;</code>
       * @return The osVersion.
       */
      @Override
      public String getOsVersion() {
        Object ref = osVersion_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            osVersion_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string os_version = 4;</code>
       * @return The bytes for osVersion.
       */
      @Override
      public ByteString
          getOsVersionBytes() {
        Object ref = osVersion_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          osVersion_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int BIOS_ID_FIELD_NUMBER = 5;
      @SuppressWarnings("serial")
      private volatile Object biosId_ = "";
      /**
       * <code>optional string bios_id = 5;</code>
       * @return Whether the biosId field is set.
       */
      @Override
      public boolean hasBiosId() {
        // bios_id uses bit 0x10 and, like the other optional strings, reads as "" when unset.
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional string bios_id = 5;</code>
       * @return The biosId.
       */
      @Override
      public String getBiosId() {
        Object ref = biosId_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            biosId_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string bios_id = 5;</code>
       * @return The bytes for biosId.
       */
      @Override
      public ByteString
          getBiosIdBytes() {
        Object ref = biosId_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          biosId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int BIOS_TYPE_FIELD_NUMBER = 6;
      @SuppressWarnings("serial")
      private volatile Object biosType_ = "";
      /**
       * <code>optional string bios_type = 6;</code>
       * @return Whether the biosType field is set.
       */
      @Override
      public boolean hasBiosType() {
        // bios_type uses bit 0x20.
        return ((bitField0_ & 0x00000020) != 0);
      }
      /**
       * <code>optional string bios_type = 6;</code>
       * @return The biosType.
       */
      @Override
      public String getBiosType() {
        Object ref = biosType_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            biosType_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string bios_type = 6;</code>
       * @return The bytes for biosType.
       */
      @Override
      public ByteString
          getBiosTypeBytes() {
        Object ref = biosType_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          biosType_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int MEMORY_SIZE_FIELD_NUMBER = 7;
      /**
       * A uint64 on the wire kept in a signed long: values above Long.MAX_VALUE come back
       * negative, so 2^64−1 reads as −1. Use Long.toUnsignedString or Long.compareUnsigned to
       * treat the value as unsigned.
       */
      private long memorySize_ = 0L;
      /**
       * <code>optional uint64 memory_size = 7;</code>
       * @return Whether the memorySize field is set.
       */
      @Override
      public boolean hasMemorySize() {
        // Bit 0x40 tells an explicit zero apart from an unset field; getMemorySize returns 0 in
        // both cases.
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * <code>optional uint64 memory_size = 7;</code>
       * @return The memorySize.
       */
      @Override
      public long getMemorySize() {
        return memorySize_;
      }

      public static final int MEMORY_TYPE_FIELD_NUMBER = 8;
      @SuppressWarnings("serial")
      private volatile Object memoryType_ = "";
      /**
       * <code>optional string memory_type = 8;</code>
       * @return Whether the memoryType field is set.
       */
      @Override
      public boolean hasMemoryType() {
        // memory_type uses bit 0x80, the last of the eight single-field bits.
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * <code>optional string memory_type = 8;</code>
       * @return The memoryType.
       */
      @Override
      public String getMemoryType() {
        Object ref = memoryType_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            memoryType_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string memory_type = 8;</code>
       * @return The bytes for memoryType.
       */
      @Override
      public ByteString
          getMemoryTypeBytes() {
        Object ref = memoryType_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          memoryType_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      public static final int FOLDERS_FIELD_NUMBER = 9;
      /**
       * Keeps each element as raw bytes or a String and converts on access, like the single string
       * fields. In a built message it is either the shared empty list or the list the builder
       * froze with makeImmutable.
       */
      @SuppressWarnings("serial")
      private LazyStringArrayList folders_ =
          LazyStringArrayList.emptyList();
      /**
       * <code>repeated string folders = 9;</code>
       * @return A list containing the folders.
       */
      public ProtocolStringList
          getFoldersList() {
        // Returns the message's own list without copying it; the list has already been made
        // unmodifiable, so callers cannot change the message through it.
        return folders_;
      }
      /**
       * <code>repeated string folders = 9;</code>
       * @return The count of folders.
       */
      public int getFoldersCount() {
        return folders_.size();
      }
      /**
       * <code>repeated string folders = 9;</code>
       * @param index The index of the element to return.
       * @return The folders at the given index.
       */
      public String getFolders(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to count−1.
        return folders_.get(index);
      }
      /**
       * <code>repeated string folders = 9;</code>
       * @param index The index of the value to return.
       * @return The bytes of the folders at the given index.
       */
      public ByteString
          getFoldersBytes(int index) {
        // Returns the element in its byte form, encoding a String element if needed.
        return folders_.getByteString(index);
      }

      /**
       * Caches the required-field check: −1 means not yet computed, 0 means a required field is
       * missing, 1 means complete. The message cannot change, so a stored answer stays correct.
       */
      private byte memoizedIsInitialized = -1;
      @Override
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // os_type is the only required field, so its presence bit alone decides the result;
        // optional fields and folders are not checked.
        if (!hasOsType()) {
          memoizedIsInitialized = 0;
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }

      @Override
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        // Fields are written in field-number order, each only when its presence bit is set;
        // writeString accepts the field's String or ByteString form as it stands.
        if (((bitField0_ & 0x00000001) != 0)) {
          GeneratedMessage.writeString(output, 1, osType_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          GeneratedMessage.writeString(output, 2, hostName_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          GeneratedMessage.writeString(output, 3, osName_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          GeneratedMessage.writeString(output, 4, osVersion_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          GeneratedMessage.writeString(output, 5, biosId_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          GeneratedMessage.writeString(output, 6, biosType_);
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          // memory_size goes out as a varint under tag 56, which is (7 << 3) | 0. A value read as
          // negative in Java takes the full ten varint bytes.
          output.writeUInt64(7, memorySize_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          GeneratedMessage.writeString(output, 8, memoryType_);
        }
        // Each folder is written as its own field-9 record in list order, and an empty list writes
        // nothing. getRaw avoids turning stored bytes into a String just to write them out.
        for (int i = 0; i < folders_.size(); i++) {
          GeneratedMessage.writeString(output, 9, folders_.getRaw(i));
        }
        // Unknown fields kept from parsing are written last, so data for fields this schema does
        // not know survives a read-write round trip.
        getUnknownFields().writeTo(output);
      }

      /**
       * Must account for exactly the same fields as writeTo, because getSerializedSize decides
       * buffer sizes and length prefixes; a field added to one method and not the other corrupts
       * the output.
       */
      private int computeSerializedSize_0() {
        int size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
          size += GeneratedMessage.computeStringSize(1, osType_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          size += GeneratedMessage.computeStringSize(2, hostName_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          size += GeneratedMessage.computeStringSize(3, osName_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          size += GeneratedMessage.computeStringSize(4, osVersion_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          size += GeneratedMessage.computeStringSize(5, biosId_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
          size += GeneratedMessage.computeStringSize(6, biosType_);
        }
        if (((bitField0_ & 0x00000040) != 0)) {
          size += CodedOutputStream.computeUInt64Size(7, memorySize_);
        }
        if (((bitField0_ & 0x00000080) != 0)) {
          size += GeneratedMessage.computeStringSize(8, memoryType_);
        }
        {
          int dataSize = 0;
          for (int i = 0; i < folders_.size(); i++) {
            // Adds the length prefix plus the UTF-8 byte count for each element. For folders "a"
            // and "bc" this gives (1+1) + (1+2) = 5.
            dataSize += computeStringSizeNoTag(folders_.getRaw(i));
          }
          size += dataSize;
          // Each folder also needs its tag. Field 9 with wire type 2 encodes as 74, which fits in
          // one byte, so one byte is added per element; the two folders above total 5 + 2 = 7
          // bytes.
          size += 1 * getFoldersList().size();
        }
        return size;
      }

      @Override
      public int getSerializedSize() {
        // memoizedSize starts at −1; the computed size is cached because the message cannot change
        // afterwards.
        int size = memoizedSize;
        if (size != -1) return size;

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
        if (!(obj instanceof Config)) {
          return super.equals(obj);
        }
        Config other = (Config) obj;

        // Presence must match before values are compared, so a field set to "" differs from an
        // unset field even though both getters return "".
        if (hasOsType() != other.hasOsType()) return false;
        if (hasOsType()) {
          if (!getOsType()
              .equals(other.getOsType())) return false;
        }
        if (hasHostName() != other.hasHostName()) return false;
        if (hasHostName()) {
          if (!getHostName()
              .equals(other.getHostName())) return false;
        }
        if (hasOsName() != other.hasOsName()) return false;
        if (hasOsName()) {
          if (!getOsName()
              .equals(other.getOsName())) return false;
        }
        if (hasOsVersion() != other.hasOsVersion()) return false;
        if (hasOsVersion()) {
          if (!getOsVersion()
              .equals(other.getOsVersion())) return false;
        }
        if (hasBiosId() != other.hasBiosId()) return false;
        if (hasBiosId()) {
          if (!getBiosId()
              .equals(other.getBiosId())) return false;
        }
        if (hasBiosType() != other.hasBiosType()) return false;
        if (hasBiosType()) {
          if (!getBiosType()
              .equals(other.getBiosType())) return false;
        }
        if (hasMemorySize() != other.hasMemorySize()) return false;
        if (hasMemorySize()) {
          // Compares the raw long values, which matches unsigned equality because the bit patterns
          // are the same.
          if (getMemorySize()
              != other.getMemorySize()) return false;
        }
        if (hasMemoryType() != other.hasMemoryType()) return false;
        if (hasMemoryType()) {
          if (!getMemoryType()
              .equals(other.getMemoryType())) return false;
        }
        // Folders are compared as ordered lists, so the same paths in a different order make two
        // messages unequal.
        if (!getFoldersList()
            .equals(other.getFoldersList())) return false;
        // Unknown fields count too: two messages with the same known fields but different leftover
        // wire data are not equal.
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
      }

      @Override
      public int hashCode() {
        // A cached value of 0 means the hash has not been computed yet; the hash depends only on
        // state that cannot change, so caching it is valid.
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor separates messages of different types that have the same
        // contents. Each present field then adds its number and value, following the same presence
        // rules as equals.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasOsType()) {
          hash = (37 * hash) + OS_TYPE_FIELD_NUMBER;
          hash = (53 * hash) + getOsType().hashCode();
        }
        if (hasHostName()) {
          hash = (37 * hash) + HOST_NAME_FIELD_NUMBER;
          hash = (53 * hash) + getHostName().hashCode();
        }
        if (hasOsName()) {
          hash = (37 * hash) + OS_NAME_FIELD_NUMBER;
          hash = (53 * hash) + getOsName().hashCode();
        }
        if (hasOsVersion()) {
          hash = (37 * hash) + OS_VERSION_FIELD_NUMBER;
          hash = (53 * hash) + getOsVersion().hashCode();
        }
        if (hasBiosId()) {
          hash = (37 * hash) + BIOS_ID_FIELD_NUMBER;
          hash = (53 * hash) + getBiosId().hashCode();
        }
        if (hasBiosType()) {
          hash = (37 * hash) + BIOS_TYPE_FIELD_NUMBER;
          hash = (53 * hash) + getBiosType().hashCode();
        }
        if (hasMemorySize()) {
          hash = (37 * hash) + MEMORY_SIZE_FIELD_NUMBER;
          hash = (53 * hash) + Internal.hashLong(
              getMemorySize());
        }
        if (hasMemoryType()) {
          hash = (37 * hash) + MEMORY_TYPE_FIELD_NUMBER;
          hash = (53 * hash) + getMemoryType().hashCode();
        }
        // Folders contribute only when the list is non-empty, matching equals, where two empty
        // lists compare equal.
        if (getFoldersCount() > 0) {
          hash = (37 * hash) + FOLDERS_FIELD_NUMBER;
          hash = (53 * hash) + getFoldersList().hashCode();
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      /**
       * Every parseFrom overload delegates to PARSER and throws InvalidProtocolBufferException
       * both for malformed bytes and for a decoded message without os_type;
       * PARSER.parsePartialFrom returns such a message instead.
       */
      public static Config parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static Config parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static Config parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static Config parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static Config parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static Config parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      /**
       * The stream variants read until the stream ends, and any I/O failure reaches the caller as
       * IOException.
       */
      public static Config parseFrom(InputStream input)
          throws IOException {
        return GeneratedMessage
            .parseWithIOException(PARSER, input);
      }
      public static Config parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage
            .parseWithIOException(PARSER, input, extensionRegistry);
      }

      /**
       * Reads a varint length prefix and then exactly that many bytes, so several messages can sit
       * back to back in one stream; it returns null when the stream is already at its end.
       */
      public static Config parseDelimitedFrom(InputStream input)
          throws IOException {
        return GeneratedMessage
            .parseDelimitedWithIOException(PARSER, input);
      }

      public static Config parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }
      public static Config parseFrom(
          CodedInputStream input)
          throws IOException {
        // Reads from the CodedInputStream's current position until its end or limit; setting a
        // limit first confines the parse to one embedded record.
        return GeneratedMessage
            .parseWithIOException(PARSER, input);
      }
      public static Config parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage
            .parseWithIOException(PARSER, input, extensionRegistry);
      }

      @Override
      public Builder newBuilderForType() { return newBuilder(); }
      public static Builder newBuilder() {
        // Every new builder starts from DEFAULT_INSTANCE, which toBuilder turns into an empty
        // Builder.
        return DEFAULT_INSTANCE.toBuilder();
      }
      public static Builder newBuilder(Config prototype) {
        // Copies the prototype's set fields into a fresh builder and leaves the prototype
        // unchanged.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
      @Override
      public Builder toBuilder() {
        // The default instance has nothing to copy, so it skips the merge; any other message has
        // all its set fields merged into the new builder.
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
      }

      @Override
      protected Builder newBuilderForType(
          AbstractMessage.BuilderParent parent) {
        // Used when this message sits inside another message's builder; the parent is told about
        // changes through onChanged.
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Protobuf type {@code FileLevelBackup.Host.Config}
       */
      public static final class Builder extends
          GeneratedMessage.Builder<Builder> implements
          // @@protoc_insertion_point(builder_implements:FileLevelBackup.Host.Config)
          ConfigOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
          return FileLevelBackup.internal_static_FileLevelBackup_Host_Config_descriptor;
        }

        @Override
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
          return FileLevelBackup.internal_static_FileLevelBackup_Host_Config_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  Config.class, Config.Builder.class);
        }

        // Construct using FileLevelBackup.Host.Config.newBuilder()
        private Builder() {

        }

        private Builder(
            AbstractMessage.BuilderParent parent) {
          super(parent);

        }
        @Override
        public Builder clear() {
          // Resets every field to its default and clears all presence bits, including 0x100, so
          // the next folders edit starts from a fresh list.
          super.clear();
          bitField0_ = 0;
          osType_ = "";
          hostName_ = "";
          osName_ = "";
          osVersion_ = "";
          biosId_ = "";
          biosType_ = "";
          memorySize_ = 0L;
          memoryType_ = "";
          folders_ = LazyStringArrayList.emptyList();
          return this;
        }

        @Override
        public Descriptors.Descriptor
            getDescriptorForType() {
          return FileLevelBackup.internal_static_FileLevelBackup_Host_Config_descriptor;
        }

        @Override
        public Config getDefaultInstanceForType() {
          return Config.getDefaultInstance();
        }

        @Override
        public Config build() {
          // Throws UninitializedMessageException when os_type is unset; use buildPartial to get
          // the incomplete message instead.
          Config result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        @Override
        public Config buildPartial() {
          Config result = new Config(this);
          // With no bits set, nothing is copied and every field keeps the message's own defaults.
          if (bitField0_ != 0) { buildPartial0(result); }
          onBuilt();
          return result;
        }

        /**
         * Copies only the fields whose builder bit is set and rebuilds the message's presence bits
         * from them; strings are handed over in whatever form they hold, String or ByteString.
         */
        private void buildPartial0(Config result) {
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) != 0)) {
            result.osType_ = osType_;
            to_bitField0_ |= 0x00000001;
          }
          if (((from_bitField0_ & 0x00000002) != 0)) {
            result.hostName_ = hostName_;
            to_bitField0_ |= 0x00000002;
          }
          if (((from_bitField0_ & 0x00000004) != 0)) {
            result.osName_ = osName_;
            to_bitField0_ |= 0x00000004;
          }
          if (((from_bitField0_ & 0x00000008) != 0)) {
            result.osVersion_ = osVersion_;
            to_bitField0_ |= 0x00000008;
          }
          if (((from_bitField0_ & 0x00000010) != 0)) {
            result.biosId_ = biosId_;
            to_bitField0_ |= 0x00000010;
          }
          if (((from_bitField0_ & 0x00000020) != 0)) {
            result.biosType_ = biosType_;
            to_bitField0_ |= 0x00000020;
          }
          if (((from_bitField0_ & 0x00000040) != 0)) {
            result.memorySize_ = memorySize_;
            to_bitField0_ |= 0x00000040;
          }
          if (((from_bitField0_ & 0x00000080) != 0)) {
            result.memoryType_ = memoryType_;
            to_bitField0_ |= 0x00000080;
          }
          if (((from_bitField0_ & 0x00000100) != 0)) {
            // Freezing the list before sharing it forces later edits on this builder to copy it
            // first, through the isModifiable check in ensureFoldersIsMutable, so the built
            // message never changes under its holder.
            folders_.makeImmutable();
            // Bit 0x100 is not carried into the message, where folders presence simply means a
            // non-empty list.
            result.folders_ = folders_;
          }
          result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(Message other) {
          // Messages of other types go through the superclass's descriptor-based merge.
          if (other instanceof Config) {
            return mergeFrom((Config) other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        public Builder mergeFrom(Config other) {
          // Merging the default instance changes nothing, so the method returns early and also
          // skips onChanged.
          if (other == Config.getDefaultInstance()) return this;
          // Fields set in other overwrite this builder's values, fields unset in other leave them
          // in place, and string fields are copied in their stored form without decoding.
          if (other.hasOsType()) {
            osType_ = other.osType_;
            bitField0_ |= 0x00000001;
            onChanged();
          }
          if (other.hasHostName()) {
            hostName_ = other.hostName_;
            bitField0_ |= 0x00000002;
            onChanged();
          }
          if (other.hasOsName()) {
            osName_ = other.osName_;
            bitField0_ |= 0x00000004;
            onChanged();
          }
          if (other.hasOsVersion()) {
            osVersion_ = other.osVersion_;
            bitField0_ |= 0x00000008;
            onChanged();
          }
          if (other.hasBiosId()) {
            biosId_ = other.biosId_;
            bitField0_ |= 0x00000010;
            onChanged();
          }
          if (other.hasBiosType()) {
            biosType_ = other.biosType_;
            bitField0_ |= 0x00000020;
            onChanged();
          }
          if (other.hasMemorySize()) {
            // Goes through the setter, which sets bit 0x40 and notifies the parent.
            setMemorySize(other.getMemorySize());
          }
          if (other.hasMemoryType()) {
            memoryType_ = other.memoryType_;
            bitField0_ |= 0x00000080;
            onChanged();
          }
          // Repeated fields append rather than replace: merging [x] into [a, b] gives [a, b, x].
          if (!other.folders_.isEmpty()) {
            if (folders_.isEmpty()) {
              // With nothing to keep, the other message's list is shared instead of copied. That
              // list is unmodifiable, so a later add on this builder copies it first.
              folders_ = other.folders_;
              bitField0_ |= 0x00000100;
            } else {
              ensureFoldersIsMutable();
              folders_.addAll(other.folders_);
            }
            onChanged();
          }
          // The other message's unknown fields are merged in as well.
          this.mergeUnknownFields(other.getUnknownFields());
          onChanged();
          return this;
        }

        @Override
        public final boolean isInitialized() {
          // Applies the same rule as Config.isInitialized but without caching, since a builder's
          // contents keep changing.
          if (!hasOsType()) {
            return false;
          }
          return true;
        }

        @Override
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          // A null registry is rejected at once; pass ExtensionRegistryLite.getEmptyRegistry()
          // when no extensions are used.
          if (extensionRegistry == null) {
            throw new NullPointerException();
          }
          try {
            boolean done = false;
            while (!done) {
              // readTag returns 0 at the end of input; every other tag packs the field number and
              // wire type as (number << 3) | type.
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                // 10 is (1 << 3) | 2, os_type as length-delimited bytes. The raw ByteString is
                // stored without UTF-8 checking and decoded only when a getter asks for it.
                case 10: {
                  osType_ = input.readBytes();
                  bitField0_ |= 0x00000001;
                  break;
                } // case 10
                // 18 is (2 << 3) | 2, host_name. The following cases repeat the pattern up to 66
                // for field 8, and a field that appears twice on the wire keeps its last value.
                case 18: {
                  hostName_ = input.readBytes();
                  bitField0_ |= 0x00000002;
                  break;
                } // case 18
                case 26: {
                  osName_ = input.readBytes();
                  bitField0_ |= 0x00000004;
                  break;
                } // case 26
                case 34: {
                  osVersion_ = input.readBytes();
                  bitField0_ |= 0x00000008;
                  break;
                } // case 34
                case 42: {
                  biosId_ = input.readBytes();
                  bitField0_ |= 0x00000010;
                  break;
                } // case 42
                case 50: {
                  biosType_ = input.readBytes();
                  bitField0_ |= 0x00000020;
                  break;
                } // case 50
                // 56 is (7 << 3) | 0: memory_size arrives as a varint, not as length-delimited
                // bytes.
                case 56: {
                  memorySize_ = input.readUInt64();
                  bitField0_ |= 0x00000040;
                  break;
                } // case 56
                case 66: {
                  memoryType_ = input.readBytes();
                  bitField0_ |= 0x00000080;
                  break;
                } // case 66
                // 74 is (9 << 3) | 2. Each occurrence appends one folder, so the order on the wire
                // becomes the list order.
                case 74: {
                  ByteString bs = input.readBytes();
                  ensureFoldersIsMutable();
                  folders_.add(bs);
                  break;
                } // case 74
                // Unrecognized tags, including a known field sent with a different wire type, are
                // kept as unknown fields. A false result means an end-group tag closed the
                // enclosing group, so the loop stops.
                default: {
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true; // was an endgroup tag
                  }
                  break;
                } // default:
              } // switch (tag)
            } // while (!done)
          } catch (InvalidProtocolBufferException e) {
            // Hands back the underlying IOException when the parse error only wraps one, so I/O
            // failures reach the caller as such.
            throw e.unwrapIOException();
          } finally {
            // Runs even when parsing fails, so a parent builder learns that fields merged before
            // the error changed this builder.
            onChanged();
          } // finally
          return this;
        }
        /**
         * Uses the same 0x01–0x80 layout as the message, plus 0x100, which is set once folders has
         * been touched and tells buildPartial0 to hand the list over.
         */
        private int bitField0_;

        private Object osType_ = "";
        /**
         * <code>required string os_type = 1;</code>
         * @return Whether the osType field is set.
         */
        public boolean hasOsType() {
          return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>required string os_type = 1;</code>
         * @return The osType.
         */
        public String getOsType() {
          // Follows the same decode-and-cache rule as the message getter, but builder fields are
          // not volatile, so a builder shared across threads gives no visibility guarantee.
          Object ref = osType_;
          if (!(ref instanceof String)) {
            ByteString bs =
                (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              osType_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>required string os_type = 1;</code>
         * @return The bytes for osType.
         */
        public ByteString
            getOsTypeBytes() {
          Object ref = osType_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            osType_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>required string os_type = 1;</code>
         * @param value The osType to set.
         * @return This builder for chaining.
         */
        public Builder setOsType(
            String value) {
          // Null is rejected; to unset the field use clearOsType, which also drops the presence
          // bit.
          if (value == null) { throw new NullPointerException(); }
          osType_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }
        /**
         * <code>required string os_type = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearOsType() {
          // Resets the value to the default instance's empty string and clears bit 0x01, after
          // which build fails because os_type is required.
          osType_ = getDefaultInstance().getOsType();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
          return this;
        }
        /**
         * <code>required string os_type = 1;</code>
         * @param value The bytes for osType to set.
         * @return This builder for chaining.
         */
        public Builder setOsTypeBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          // Bytes are stored without UTF-8 checking: invalid sequences come back from getOsType
          // with replacement characters but go to the wire unchanged.
          osType_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }

        private Object hostName_ = "";
        /**
         * <code>optional string host_name = 2;</code>
         * @return Whether the hostName field is set.
         */
        public boolean hasHostName() {
          return ((bitField0_ & 0x00000002) != 0);
        }
        /**
         * <code>optional string host_name = 2;</code>
         * @return The hostName.
         */
        public String getHostName() {
          Object ref = hostName_;
          if (!(ref instanceof String)) {
            ByteString bs =
                (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              hostName_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string host_name = 2;</code>
         * @return The bytes for hostName.
         */
        public ByteString
            getHostNameBytes() {
          Object ref = hostName_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            hostName_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string host_name = 2;</code>
         * @param value The hostName to set.
         * @return This builder for chaining.
         */
        public Builder setHostName(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          // Stores the String as given; it is encoded to UTF-8 only when bytes are requested or
          // the message is written.
          hostName_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }
        /**
         * <code>optional string host_name = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearHostName() {
          // Resets to "" and clears bit 0x02, so the field is left out of the next serialization.
          hostName_ = getDefaultInstance().getHostName();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
          return this;
        }
        /**
         * <code>optional string host_name = 2;</code>
         * @param value The bytes for hostName to set.
         * @return This builder for chaining.
         */
        public Builder setHostNameBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          hostName_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }

        private Object osName_ = "";
        /**
         * <code>optional string os_name = 3;</code>
         * @return Whether the osName field is set.
         */
        public boolean hasOsName() {
          return ((bitField0_ & 0x00000004) != 0);
        }
        /**
         * <code>optional string os_name = 3;</code>
         * @return The osName.
         */
        public String getOsName() {
          Object ref = osName_;
          if (!(ref instanceof String)) {
            ByteString bs =
                (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              osName_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string os_name = 3;</code>
         * @return The bytes for osName.
         */
        public ByteString
            getOsNameBytes() {
          Object ref = osName_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            osName_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string os_name = 3;</code>
         * @param value The osName to set.
         * @return This builder for chaining.
         */
        public Builder setOsName(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          osName_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }
        /**
         * <code>optional string os_name = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearOsName() {
          // Resetting os_name drops only bit 0x04; the other presence bits are untouched.
          osName_ = getDefaultInstance().getOsName();
          bitField0_ = (bitField0_ & ~0x00000004);
          onChanged();
          return this;
        }
        /**
         * <code>optional string os_name = 3;</code>
         * @param value The bytes for osName to set.
         * @return This builder for chaining.
         */
        public Builder setOsNameBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          osName_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }

        private Object osVersion_ = "";
        /**
         * <code>optional string os_version = 4;</code>
         * @return Whether the osVersion field is set.
         */
        public boolean hasOsVersion() {
          return ((bitField0_ & 0x00000008) != 0);
        }
        /**
         * <code>optional string os_version = 4;</code>
         * @return The osVersion.
         */
        public String getOsVersion() {
          Object ref = osVersion_;
          if (!(ref instanceof String)) {
            ByteString bs =
                (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              osVersion_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string os_version = 4;</code>
         * @return The bytes for osVersion.
         */
        public ByteString
            getOsVersionBytes() {
          Object ref = osVersion_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            osVersion_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string os_version = 4;</code>
         * @param value The osVersion to set.
         * @return This builder for chaining.
         */
        public Builder setOsVersion(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          osVersion_ = value;
          bitField0_ |= 0x00000008;
          onChanged();
          return this;
        }
        /**
         * <code>optional string os_version = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearOsVersion() {
          osVersion_ = getDefaultInstance().getOsVersion();
          bitField0_ = (bitField0_ & ~0x00000008);
          onChanged();
          return this;
        }
        /**
         * <code>optional string os_version = 4;</code>
         * @param value The bytes for osVersion to set.
         * @return This builder for chaining.
         */
        public Builder setOsVersionBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          osVersion_ = value;
          bitField0_ |= 0x00000008;
          onChanged();
          return this;
        }

        private Object biosId_ = "";
        /**
         * <code>optional string bios_id = 5;</code>
         * @return Whether the biosId field is set.
         */
        public boolean hasBiosId() {
          return ((bitField0_ & 0x00000010) != 0);
        }
        /**
         * <code>optional string bios_id = 5;</code>
         * @return The biosId.
         */
        public String getBiosId() {
          Object ref = biosId_;
          if (!(ref instanceof String)) {
            ByteString bs =
                (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              biosId_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string bios_id = 5;</code>
         * @return The bytes for biosId.
         */
        public ByteString
            getBiosIdBytes() {
          Object ref = biosId_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            biosId_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string bios_id = 5;</code>
         * @param value The biosId to set.
         * @return This builder for chaining.
         */
        public Builder setBiosId(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          biosId_ = value;
          bitField0_ |= 0x00000010;
          onChanged();
          return this;
        }
        /**
         * <code>optional string bios_id = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearBiosId() {
          // Once cleared, bios_id is unset again and hasBiosId returns false.
          biosId_ = getDefaultInstance().getBiosId();
          bitField0_ = (bitField0_ & ~0x00000010);
          onChanged();
          return this;
        }
        /**
         * <code>optional string bios_id = 5;</code>
         * @param value The bytes for biosId to set.
         * @return This builder for chaining.
         */
        public Builder setBiosIdBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          biosId_ = value;
          bitField0_ |= 0x00000010;
          onChanged();
          return this;
        }

        private Object biosType_ = "";
        /**
         * <code>optional string bios_type = 6;</code>
         * @return Whether the biosType field is set.
         */
        public boolean hasBiosType() {
          return ((bitField0_ & 0x00000020) != 0);
        }
        /**
         * <code>optional string bios_type = 6;</code>
         * @return The biosType.
         */
        public String getBiosType() {
          Object ref = biosType_;
          if (!(ref instanceof String)) {
            ByteString bs =
                (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              biosType_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string bios_type = 6;</code>
         * @return The bytes for biosType.
         */
        public ByteString
            getBiosTypeBytes() {
          Object ref = biosType_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            biosType_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string bios_type = 6;</code>
         * @param value The biosType to set.
         * @return This builder for chaining.
         */
        public Builder setBiosType(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          biosType_ = value;
          bitField0_ |= 0x00000020;
          onChanged();
          return this;
        }
        /**
         * <code>optional string bios_type = 6;</code>
         * @return This builder for chaining.
         */
        public Builder clearBiosType() {
          biosType_ = getDefaultInstance().getBiosType();
          bitField0_ = (bitField0_ & ~0x00000020);
          onChanged();
          return this;
        }
        /**
         * <code>optional string bios_type = 6;</code>
         * @param value The bytes for biosType to set.
         * @return This builder for chaining.
         */
        public Builder setBiosTypeBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          biosType_ = value;
          bitField0_ |= 0x00000020;
          onChanged();
          return this;
        }

        /**
         * Builder copy of memory_size; it starts at 0 and is only meaningful while bit 0x40 is
         * set.
         */
        private long memorySize_ ;
        /**
         * <code>optional uint64 memory_size = 7;</code>
         * @return Whether the memorySize field is set.
         */
        @Override
        public boolean hasMemorySize() {
          return ((bitField0_ & 0x00000040) != 0);
        }
        /**
         * <code>optional uint64 memory_size = 7;</code>
         * @return The memorySize.
         */
        @Override
        public long getMemorySize() {
          return memorySize_;
        }
        /**
         * <code>optional uint64 memory_size = 7;</code>
         * @param value The memorySize to set.
         * @return This builder for chaining.
         */
        public Builder setMemorySize(long value) {

          // No range check: any long is accepted, and a negative value stands for an unsigned
          // number above Long.MAX_VALUE on the wire.
          memorySize_ = value;
          bitField0_ |= 0x00000040;
          onChanged();
          return this;
        }
        /**
         * <code>optional uint64 memory_size = 7;</code>
         * @return This builder for chaining.
         */
        public Builder clearMemorySize() {
          // Clears bit 0x40 and resets the value to 0, so hasMemorySize can still tell "not sent"
          // from an explicit zero.
          bitField0_ = (bitField0_ & ~0x00000040);
          memorySize_ = 0L;
          onChanged();
          return this;
        }

        private Object memoryType_ = "";
        /**
         * <code>optional string memory_type = 8;</code>
         * @return Whether the memoryType field is set.
         */
        public boolean hasMemoryType() {
          return ((bitField0_ & 0x00000080) != 0);
        }
        /**
         * <code>optional string memory_type = 8;</code>
         * @return The memoryType.
         */
        public String getMemoryType() {
          Object ref = memoryType_;
          if (!(ref instanceof String)) {
            ByteString bs =
                (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              memoryType_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string memory_type = 8;</code>
         * @return The bytes for memoryType.
         */
        public ByteString
            getMemoryTypeBytes() {
          Object ref = memoryType_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            memoryType_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string memory_type = 8;</code>
         * @param value The memoryType to set.
         * @return This builder for chaining.
         */
        public Builder setMemoryType(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          memoryType_ = value;
          bitField0_ |= 0x00000080;
          onChanged();
          return this;
        }
        /**
         * <code>optional string memory_type = 8;</code>
         * @return This builder for chaining.
         */
        public Builder clearMemoryType() {
          memoryType_ = getDefaultInstance().getMemoryType();
          bitField0_ = (bitField0_ & ~0x00000080);
          onChanged();
          return this;
        }
        /**
         * <code>optional string memory_type = 8;</code>
         * @param value The bytes for memoryType to set.
         * @return This builder for chaining.
         */
        public Builder setMemoryTypeBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          memoryType_ = value;
          bitField0_ |= 0x00000080;
          onChanged();
          return this;
        }

        private LazyStringArrayList folders_ =
            LazyStringArrayList.emptyList();
        /**
         * Copy-on-write guard: if folders_ is the shared empty list or a list frozen by
         * buildPartial0 or getFoldersList, it is copied before any change, which keeps built
         * messages and lists already returned unchanged.
         */
        private void ensureFoldersIsMutable() {
          if (!folders_.isModifiable()) {
            folders_ = new LazyStringArrayList(folders_);
          }
          bitField0_ |= 0x00000100;
        }
        /**
         * <code>repeated string folders = 9;</code>
         * @return A list containing the folders.
         */
        public ProtocolStringList
            getFoldersList() {
          // Freezes the builder's list and returns it, so the caller cannot change it and the next
          // builder edit makes a copy; repeated calls without edits in between return the same
          // object.
          folders_.makeImmutable();
          return folders_;
        }
        /**
         * <code>repeated string folders = 9;</code>
         * @return The count of folders.
         */
        public int getFoldersCount() {
          return folders_.size();
        }
        /**
         * <code>repeated string folders = 9;</code>
         * @param index The index of the element to return.
         * @return The folders at the given index.
         */
        public String getFolders(int index) {
          return folders_.get(index);
        }
        /**
         * <code>repeated string folders = 9;</code>
         * @param index The index of the value to return.
         * @return The bytes of the folders at the given index.
         */
        public ByteString
            getFoldersBytes(int index) {
          return folders_.getByteString(index);
        }
        /**
         * <code>repeated string folders = 9;</code>
         * @param index The index to set the value at.
         * @param value The folders to set.
         * @return This builder for chaining.
         */
        public Builder setFolders(
            int index, String value) {
          if (value == null) { throw new NullPointerException(); }
          ensureFoldersIsMutable();
          // The index must lie within the current list; set replaces an element and cannot make
          // the list longer.
          folders_.set(index, value);
          bitField0_ |= 0x00000100;
          onChanged();
          return this;
        }
        /**
         * <code>repeated string folders = 9;</code>
         * @param value The folders to add.
         * @return This builder for chaining.
         */
        public Builder addFolders(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          ensureFoldersIsMutable();
          folders_.add(value);
          bitField0_ |= 0x00000100;
          onChanged();
          return this;
        }
        /**
         * <code>repeated string folders = 9;</code>
         * @param values The folders to add.
         * @return This builder for chaining.
         */
        public Builder addAllFolders(
            Iterable<String> values) {
          ensureFoldersIsMutable();
          // Appends the values in iteration order after ensureFoldersIsMutable, so a list shared
          // with a built message is never changed in place.
          AbstractMessageLite.Builder.addAll(
              values, folders_);
          bitField0_ |= 0x00000100;
          onChanged();
          return this;
        }
        /**
         * <code>repeated string folders = 9;</code>
         * @return This builder for chaining.
         */
        public Builder clearFolders() {
          // Swaps in the shared empty list instead of clearing in place, because the current list
          // may be frozen and shared with a built message.
          folders_ =
            LazyStringArrayList.emptyList();
          bitField0_ = (bitField0_ & ~0x00000100);
          onChanged();
          return this;
        }
        /**
         * <code>repeated string folders = 9;</code>
         * @param value The bytes of the folders to add.
         * @return This builder for chaining.
         */
        public Builder addFoldersBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          ensureFoldersIsMutable();
          folders_.add(value);
          bitField0_ |= 0x00000100;
          onChanged();
          return this;
        }

        // @@protoc_insertion_point(builder_scope:FileLevelBackup.Host.Config)
      }

      // @@protoc_insertion_point(class_scope:FileLevelBackup.Host.Config)
      private static final Config DEFAULT_INSTANCE;
      static {
        // The default instance has every field unset: its getters return "", 0 and an empty
        // folders list, and isInitialized is false because os_type is missing.
        DEFAULT_INSTANCE = new Config();
      }

      public static Config getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      /**
       * Each parse starts a fresh builder, merges the input into it and returns buildPartial
       * without checking required fields; the parseFrom methods on Parser add that check
       * afterwards.
       */
      private static final Parser<Config>
          PARSER = new AbstractParser<Config>() {
        @Override
        public Config parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          Builder builder = newBuilder();
          try {
            builder.mergeFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            // On failure the exception carries whatever was parsed so far, which callers can get
            // through getUnfinishedMessage.
            throw e.setUnfinishedMessage(builder.buildPartial());
          } catch (UninitializedMessageException e) {
            // Turns a missing-required-field error into the exception type that Parser callers
            // expect, with the partial message attached.
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
          } catch (IOException e) {
            // Any other I/O failure is wrapped the same way, again with the partial message
            // attached.
            throw new InvalidProtocolBufferException(e)
                .setUnfinishedMessage(builder.buildPartial());
          }
          return builder.buildPartial();
        }
      };

      /**
       * Exposes PARSER so callers can use parsePartialFrom directly when an incomplete Config is
       * acceptable.
       */
      public static Parser<Config> parser() {
        return PARSER;
      }

      @Override
      public Parser<Config> getParserForType() {
        return PARSER;
      }

      @Override
      public Config getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
      }

    }

    /**
     * Bit 0x01 marks the config field as present; Host has no other fields.
     */
    private int bitField0_;
    public static final int CONFIG_FIELD_NUMBER = 1;
    /**
     * Null in the default instance and whenever no config was set; the getters substitute Config's
     * default instance so callers never see null.
     */
    private Config config_;
    /**
     * <code>required .FileLevelBackup.Host.Config config = 1;</code>
     * @return Whether the config field is set.
     */
    @Override
    public boolean hasConfig() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required .FileLevelBackup.Host.Config config = 1;</code>
     * @return The config.
     */
    @Override
    public Config getConfig() {
      // Getting the default instance back does not mean the field is set; use hasConfig to check
      // presence.
      return config_ == null ? Config.getDefaultInstance() : config_;
    }
    /**
     * <code>required .FileLevelBackup.Host.Config config = 1;</code>
     */
    @Override
    public ConfigOrBuilder getConfigOrBuilder() {
      return config_ == null ? Config.getDefaultInstance() : config_;
    }

    /**
     * Uses the same −1/0/1 cache as Config's check, but the answer here also depends on the nested
     * Config.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // Both the field's presence and the nested Config's own os_type check must pass, so a Host
      // holding an empty Config is present but still incomplete.
      if (!hasConfig()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!getConfig().isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        // Config is written as length-delimited field 1, whose length comes from the nested
        // message's cached getSerializedSize.
        output.writeMessage(1, getConfig());
      }
      getUnknownFields().writeTo(output);
    }

    private int computeSerializedSize_0() {
      int size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        // computeMessageSize counts the tag, the length prefix and the nested bytes, so a 12-byte
        // Config costs 1 + 1 + 12 = 14 bytes.
        size += CodedOutputStream.computeMessageSize(1, getConfig());
      }
      return size;
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      size += computeSerializedSize_0();
      // Unknown fields are added outside computeSerializedSize_0, matching writeTo, which writes
      // them after config.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof Host)) {
        return super.equals(obj);
      }
      Host other = (Host) obj;

      // The Config comparison runs Config.equals, which includes folder order and unknown fields.
      if (hasConfig() != other.hasConfig()) return false;
      if (hasConfig()) {
        if (!getConfig()
            .equals(other.getConfig())) return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasConfig()) {
        hash = (37 * hash) + CONFIG_FIELD_NUMBER;
        // The nested hash comes from Config.hashCode, which is cached in the Config itself.
        hash = (53 * hash) + getConfig().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * These delegate to PARSER like Config's overloads and throw when config is missing or lacks
     * os_type.
     */
    public static Host parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Host parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Host parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Host parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Host parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Host parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Host parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static Host parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads one length-prefixed Host from the stream and returns null when the stream is already
     * at its end.
     */
    public static Host parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static Host parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static Host parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static Host parseFrom(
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
    public static Builder newBuilder(Host prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance gives a fresh empty Builder; any other Host has its config merged
      // into the new builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        AbstractMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code FileLevelBackup.Host}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:FileLevelBackup.Host)
        HostOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return FileLevelBackup.internal_static_FileLevelBackup_Host_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return FileLevelBackup.internal_static_FileLevelBackup_Host_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Host.class, Host.Builder.class);
      }

      // Construct using FileLevelBackup.Host.newBuilder()
      private Builder() {
        // Creates the nested field builder eagerly only when the library's alwaysUseFieldBuilders
        // flag is on; otherwise it is made when first needed.
        maybeForceBuilderInitialization();
      }

      private Builder(
          AbstractMessage.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (Host.alwaysUseFieldBuilders) {
          internalGetConfigFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        // Drops both ways of storing config and disposes of the field builder so it stops
        // reporting changes to this builder.
        super.clear();
        bitField0_ = 0;
        config_ = null;
        if (configBuilder_ != null) {
          configBuilder_.dispose();
          configBuilder_ = null;
        }
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return FileLevelBackup.internal_static_FileLevelBackup_Host_descriptor;
      }

      @Override
      public Host getDefaultInstanceForType() {
        return Host.getDefaultInstance();
      }

      @Override
      public Host build() {
        Host result = buildPartial();
        if (!result.isInitialized()) {
          // Fails when config is missing or the nested Config has no os_type.
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public Host buildPartial() {
        Host result = new Host(this);
        // With bit 0x01 clear, the new Host keeps config_ null and reads as having no config.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      private void buildPartial0(Host result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          // When a field builder exists it owns the current value and config_ is null, so the
          // value is taken from the field builder instead.
          result.config_ = configBuilder_ == null
              ? config_ : (Config) configBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder mergeFrom(Message other) {
        // Messages of other types go through the superclass's descriptor-based merge.
        if (other instanceof Host) {
          return mergeFrom((Host) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(Host other) {
        // Merging the default instance changes nothing, so the method returns at once.
        if (other == Host.getDefaultInstance()) return this;
        if (other.hasConfig()) {
          // Merges rather than replaces: fields set in the other Config overwrite, the rest keep
          // their values, and folders append.
          mergeConfig(other.getConfig());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Checked on every call with no caching, since the builder can still change.
        if (!hasConfig()) {
          return false;
        }
        if (!getConfig().isInitialized()) {
          return false;
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              case 10: {
                // Reads the nested message straight into the field builder, so repeated field-1
                // records merge into one Config instead of the last one winning.
                input.readMessage(
                    internalGetConfigFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          throw e.unwrapIOException();
        } finally {
          onChanged();
        } // finally
        return this;
      }
      private int bitField0_;

      /**
       * config_ and configBuilder_ are never used together: once the field builder exists, config_
       * is null and the field builder holds the value.
       */
      private Config config_;
      private SingleFieldBuilder<
          Config, Config.Builder, ConfigOrBuilder> configBuilder_;
      /**
       * <code>required .FileLevelBackup.Host.Config config = 1;</code>
       * @return Whether the config field is set.
       */
      public boolean hasConfig() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required .FileLevelBackup.Host.Config config = 1;</code>
       * @return The config.
       */
      public Config getConfig() {
        // Without a field builder the stored value is returned, or the default instance when none
        // was set.
        if (configBuilder_ == null) {
          return config_ == null ? Config.getDefaultInstance() : config_;
        } else {
          // Returns a message built from the nested builder's current state.
          return configBuilder_.getMessage();
        }
      }
      /**
       * <code>required .FileLevelBackup.Host.Config config = 1;</code>
       */
      public Builder setConfig(Config value) {
        // A null Config is rejected only on this path; when a field builder exists the value is
        // passed to it, since it owns the field.
        if (configBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          config_ = value;
        } else {
          configBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>required .FileLevelBackup.Host.Config config = 1;</code>
       */
      public Builder setConfig(
          Config.Builder builderForValue) {
        if (configBuilder_ == null) {
          // Calls build, so a Config.Builder without os_type throws UninitializedMessageException
          // here rather than when Host is built.
          config_ = builderForValue.build();
        } else {
          configBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>required .FileLevelBackup.Host.Config config = 1;</code>
       */
      public Builder mergeConfig(Config value) {
        if (configBuilder_ == null) {
          // Merges field by field only when a real config is already held; with nothing set, or
          // only the default instance, the value is simply stored.
          if (((bitField0_ & 0x00000001) != 0) &&
            config_ != null &&
            config_ != Config.getDefaultInstance()) {
            // getConfigBuilder sets bit 0x01 and moves the value into a field builder, after which
            // config_ is null.
            getConfigBuilder().mergeFrom(value);
          } else {
            config_ = value;
          }
        } else {
          configBuilder_.mergeFrom(value);
        }
        // Sets presence when a plain value was stored; the merge path above has already set the
        // bit through getConfigBuilder.
        if (config_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }
      /**
       * <code>required .FileLevelBackup.Host.Config config = 1;</code>
       */
      public Builder clearConfig() {
        // Clears presence and both ways of storing the value, and disposes of any field builder so
        // it stops notifying this builder.
        bitField0_ = (bitField0_ & ~0x00000001);
        config_ = null;
        if (configBuilder_ != null) {
          configBuilder_.dispose();
          configBuilder_ = null;
        }
        onChanged();
        return this;
      }
      /**
       * <code>required .FileLevelBackup.Host.Config config = 1;</code>
       */
      public Config.Builder getConfigBuilder() {
        // Marks config as present as soon as its builder is requested, so hasConfig becomes true
        // while the nested Config may still lack os_type, and build then fails until it is set.
        bitField0_ |= 0x00000001;
        onChanged();
        return internalGetConfigFieldBuilder().getBuilder();
      }
      /**
       * <code>required .FileLevelBackup.Host.Config config = 1;</code>
       */
      public ConfigOrBuilder getConfigOrBuilder() {
        if (configBuilder_ != null) {
          // Returns the live nested builder or its last message, so the view reflects edits made
          // through getConfigBuilder.
          return configBuilder_.getMessageOrBuilder();
        } else {
          return config_ == null ?
              Config.getDefaultInstance() : config_;
        }
      }
      /**
       * <code>required .FileLevelBackup.Host.Config config = 1;</code>
       */
      private SingleFieldBuilder<
          Config, Config.Builder, ConfigOrBuilder>
              internalGetConfigFieldBuilder() {
        if (configBuilder_ == null) {
          // Creates the field builder from the current value, or from the default instance when
          // none is set, and ties it to this builder's parent so that nested edits are reported
          // upward.
          configBuilder_ = new SingleFieldBuilder<Config, Config.Builder, ConfigOrBuilder>(
              getConfig(),
              getParentForChildren(),
              isClean());
          // Clears config_ so that the field builder is the single holder of the value from here
          // on.
          config_ = null;
        }
        return configBuilder_;
      }

      // @@protoc_insertion_point(builder_scope:FileLevelBackup.Host)
    }

    // @@protoc_insertion_point(class_scope:FileLevelBackup.Host)
    private static final Host DEFAULT_INSTANCE;
    static {
      // The default Host has no config and is not initialized, since its required field is
      // missing.
      DEFAULT_INSTANCE = new Host();
    }

    public static Host getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static final Parser<Host>
        PARSER = new AbstractParser<Host>() {
      @Override
      public Host parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Same flow as Config's parser: merge into a fresh builder and return buildPartial,
        // attaching the partial result when an exception is thrown.
        Builder builder = newBuilder();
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

    public static Parser<Host> parser() {
      return PARSER;
    }

    @Override
    public Parser<Host> getParserForType() {
      return PARSER;
    }

    @Override
    public Host getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * These descriptors and accessor tables are filled once by the static block at the end of the
   * class and read by the nested classes' getDescriptor and internalGetFieldAccessorTable.
   */
  private static final Descriptors.Descriptor
    internal_static_FileLevelBackup_Host_descriptor;
  private static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_FileLevelBackup_Host_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_FileLevelBackup_Host_Config_descriptor;
  private static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_FileLevelBackup_Host_Config_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    // Returns the file-level descriptor from which both message descriptors are taken.
    return descriptor;
  }
  private static final Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of the .proto file, split into string literals; it must match the
    // message classes above field for field, because reflection and the wire layout both rely on
    // it.
    String[] descriptorData = {
      "\n\025FileLevelBackup.proto\022\017FileLevelBackup" +
      "\"\347\001\n\004Host\022,\n\006config\030\001 \002(\0132\034.FileLevelBac" +
      "kup.Host.Config\032\260\001\n\006Config\022\017\n\007os_type\030\001" +
      " \002(\t\022\021\n\thost_name\030\002 \001(\t\022\017\n\007os_name\030\003 \001(\t" +
      "\022\022\n\nos_version\030\004 \001(\t\022\017\n\007bios_id\030\005 \001(\t\022\021\n" +
      "\tbios_type\030\006 \001(\t\022\023\n\013memory_size\030\007 \001(\004\022\023\n" +
      "\013memory_type\030\010 \001(\t\022\017\n\007folders\030\t \003(\tBN\n9co" +
      "m.ralvidex.nbr.controller.physical.backup." +
      "remote.protocolB\017FileLevelBackupH\003"
    };
    // Builds the file descriptor; the empty dependency array means it depends on no other .proto
    // file.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    // Host is message type 0 of the file and Config is Host's nested type 0; these indexes follow
    // the order of declaration in the descriptor.
    internal_static_FileLevelBackup_Host_descriptor =
      getDescriptor().getMessageType(0);
    internal_static_FileLevelBackup_Host_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_FileLevelBackup_Host_descriptor,
        new String[] { "Config", });
    internal_static_FileLevelBackup_Host_Config_descriptor =
      internal_static_FileLevelBackup_Host_descriptor.getNestedType(0);
    // The names are camel-case property names from which the table finds getters and setters, so
    // "OsType" maps to getOsType and setOsType; they must stay in field-number order and match the
    // methods above.
    internal_static_FileLevelBackup_Host_Config_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_FileLevelBackup_Host_Config_descriptor,
        new String[] { "OsType", "HostName", "OsName", "OsVersion", "BiosId", "BiosType", "MemorySize", "MemoryType", "Folders", });
    // Called last, once every message descriptor and accessor table has been set up.
    descriptor.resolveAllFeaturesImmutable();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
