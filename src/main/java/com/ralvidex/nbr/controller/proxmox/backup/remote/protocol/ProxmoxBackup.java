/*
 * Defines the protocol buffer message Vm, which holds at most one nested Config message, and
 * Config, which carries five optional text fields. Each message comes with a builder, a parser and
 * a descriptor. A builder collects field values and presence bits, and buildPartial copies the
 * fields whose bits are set into a new immutable message. A parser feeds a CodedInputStream tag by
 * tag into a fresh builder and returns what that builder produces. Presence is kept in a private
 * bitField0_ int whose bit layout is the same in a message and its builder, so serialization,
 * equals and hashCode consider only fields whose bit is set. The outer class's static block must
 * run before any descriptor or reflective accessor is used, because every descriptor getter reads
 * the static fields that block fills.
 */
package com.ralvidex.nbr.controller.proxmox.backup.remote.protocol;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;

/**
 * Holds the file-level descriptor, plus the per-message descriptors and accessor tables for Vm and
 * Config. Its constructor is private, so the class is never instantiated and is used only through
 * its static members and the nested message types.
 */
public final class ProxmoxBackup extends GeneratedFile {
  
  private ProxmoxBackup() {}
  
  /**
   * The body is empty, so passing any registry leaves that registry unchanged.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  /**
   * Casts to the lite overload, so both registry kinds go through the same empty registration.
   */
  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  /**
   * Read-only view shared by Vm and Vm.Builder. Callers can read config through it without knowing
   * whether they hold a built message or a builder still being edited.
   */
  public interface VmOrBuilder extends MessageOrBuilder {
    
    /**
     * .ProxmoxBackup.Vm.Config config = 1;
     * @return Whether the config field is set.
     */
    boolean hasConfig();
    /**
     * .ProxmoxBackup.Vm.Config config = 1;
     * @return The config.
     */
    Vm.Config getConfig();
    /**
     * .ProxmoxBackup.Vm.Config config = 1;
     */
    Vm.ConfigOrBuilder getConfigOrBuilder();
  }
  /**
   * Protobuf type {@code ProxmoxBackup.Vm}
   */
  @SuppressWarnings("serial")
  public static final class Vm extends GeneratedMessage implements VmOrBuilder {
    
    private static final long serialVersionUID = 0L;
    
    static {
      // Runs the first time Vm is used. It checks the protobuf runtime on the classpath against
      // the version numbers given here. An incompatible runtime makes class initialization fail,
      // so the mismatch surfaces before any Vm can be created.
      RuntimeVersion.validateProtobufGencodeVersion(
        RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        36,
        2,
        /* suffix= */ "",
        "Vm");
    }

    /**
     * Called only from Builder.buildPartial. The superclass constructor takes over the builder's
     * unknown fields, and buildPartial0 then copies config_ and its presence bit into the new
     * instance.
     */
    private Vm(GeneratedMessage.Builder<?> builder) {
      super(builder);
    }

    /**
     * Used only for DEFAULT_INSTANCE. bitField0_ stays 0 and config_ stays null, so hasConfig is
     * false and getConfig falls back to Config's default.
     */
    private Vm() {}

    /**
     * Gives static access to the Vm descriptor. Reading the outer class's field triggers the outer
     * static block if it has not run yet.
     */
    public static final Descriptors.Descriptor getDescriptor() {
      return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_descriptor;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
      return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_descriptor;
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      // On the first call, ensureFieldAccessorsInitialized binds the accessor names registered in
      // the outer static block to the Vm and Vm.Builder classes. Later calls return the same
      // prepared table.
      return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Vm.class, Vm.Builder.class);
    }

    /**
     * Presence bits, where 0x1 marks config as set. A separate bit is needed because getConfig
     * returns a default instance rather than null, so the value alone cannot tell set from unset.
     */
    private int bitField0_;
    public static final int CONFIG_FIELD_NUMBER = 1;
    private Vm.Config config_;
    /**
     * .ProxmoxBackup.Vm.Config config = 1;
     * @return Whether the config field is set.
     */
    @Override
    public boolean hasConfig() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * .ProxmoxBackup.Vm.Config config = 1;
     * @return The config.
     */
    @Override
    public Vm.Config getConfig() {
      // Never returns null. An unset config yields Config's shared default instance, whose five
      // strings are all empty, so use hasConfig to tell that case from a set but empty config.
      return config_ == null ? Vm.Config.getDefaultInstance() : config_;
    }
    /**
     * .ProxmoxBackup.Vm.Config config = 1;
     */
    @Override
    public Vm.ConfigOrBuilder getConfigOrBuilder() {
      // Uses the same null handling as getConfig. A built Vm has no nested builder, so the stored
      // message itself serves as the read view.
      return config_ == null ? Vm.Config.getDefaultInstance() : config_;
    }

    /**
     * Cache for isInitialized, where -1 means not yet checked, 1 means true and 0 means false. Vm
     * has no required fields, so the only value ever stored here is 1.
     */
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
    public void writeTo(CodedOutputStream output) throws IOException {
      // Field 1 is written as a length-delimited nested message only when its presence bit is set.
      // An unset config therefore writes nothing, even though getConfig would return an empty
      // message.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeMessage(1, getConfig());
      }
      // Unknown fields kept from parsing are appended after the known field, so data this class
      // does not recognize survives a parse-and-write round trip.
      getUnknownFields().writeTo(output);
    }

    /**
     * Returns the size of the known fields only, which is 0 when config is unset.
     * computeMessageSize counts the tag byte, the varint length prefix and the nested Config's own
     * serialized size.
     */
    private int computeSerializedSize_0() {
      int size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size = CodedOutputStream.computeMessageSize(1, getConfig());
      }
      return size;
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until the first call. The message is immutable, so the sum of
      // known-field and unknown-field sizes is cached and returned directly afterwards.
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
      // Arguments that are not a Vm are handed to the superclass comparison instead of being
      // compared field by field here.
      if (!(obj instanceof Vm)) {
        return super.equals(obj);
      }
      Vm other = (Vm) obj;

      // Presence is compared before values. A Vm with config set to an empty Config therefore
      // differs from one with config unset, even though getConfig returns equal empty messages for
      // both.
      if (hasConfig() != other.hasConfig()) return false;
      if (hasConfig()) {
        if (!getConfig()
            .equals(other.getConfig())) return false;
      }
      // Unknown fields also count, so two messages with equal config but different unrecognized
      // data from parsing are not equal.
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // memoizedHashCode stays 0 until the hash is computed. A hash that really comes out as 0 is
      // recomputed on every call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Mixes the descriptor, the field number and the field value using distinct primes. An unset
      // config contributes nothing, so messages that equals treats as equal get the same hash.
      // With config unset, the result is 29 * (19 * 41 + descriptorHash) + unknownFieldsHash,
      // which is 29 * (779 + descriptorHash) + unknownFieldsHash.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasConfig()) {
        hash = (37 * hash) + CONFIG_FIELD_NUMBER;
        hash = (53 * hash) + getConfig().hashCode();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    public static Vm parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      // The byte-based overloads pass straight to PARSER and throw InvalidProtocolBufferException
      // on malformed input. The parser's initialization check after parsing always passes, because
      // Vm.isInitialized returns true.
      return PARSER.parseFrom(data);
    }
    public static Vm parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // The registry is passed down to Builder.mergeFrom, which rejects a null registry with
      // NullPointerException before reading any input.
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Vm parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Vm parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Vm parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Vm parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Vm parseFrom(java.io.InputStream input)
        throws IOException {
      // The stream overloads go through parseWithIOException, so a failure while reading the
      // stream surfaces as an IOException instead of appearing only as a parse error.
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static Vm parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static Vm parseDelimitedFrom(java.io.InputStream input)
        throws IOException {
      // Reads a varint length prefix and then exactly that many bytes, so several Vm messages can
      // be written back to back on one stream. It returns null when the stream is already at its
      // end before the prefix.
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static Vm parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static Vm parseFrom(
        CodedInputStream input)
        throws IOException {
      // Reads from an already positioned CodedInputStream. Parsing stops at the end of input or at
      // an end-group tag.
      return GeneratedMessage
          .parseWithIOException(PARSER, input);
    }
    public static Vm parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessage
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starts from the default instance. Its toBuilder takes the branch with no merge and returns
      // an empty Builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(Vm prototype) {
      // Copies every set field and the unknown fields of prototype into a fresh builder, without
      // changing the prototype.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it skips the merge. Any other Vm is merged
      // field by field into the new builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        AbstractMessage.BuilderParent parent) {
      // Creates a builder tied to a parent builder, so edits made through it mark the parent as
      // changed. This is used when Vm sits inside an enclosing builder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code ProxmoxBackup.Vm}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:ProxmoxBackup.Vm)
        VmOrBuilder {
      
      /**
       * Returns the same descriptor as the message class, reachable from the builder type.
       */
      public static final Descriptors.Descriptor getDescriptor() {
        return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_descriptor;
      }

      @Override
      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds the same accessor table as the message, here paired with the builder class for
        // reflective setters.
        return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Vm.class, Vm.Builder.class);
      }

      // Construct using com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup.Vm.newBuilder()
      private Builder() {
        // Runs maybeForceBuilderInitialization, which acts only when the library's
        // alwaysUseFieldBuilders flag is on.
        maybeForceBuilderInitialization();
      }

      private Builder(
          AbstractMessage.BuilderParent parent) {
        // Registers the parent so that changes made on this builder propagate upward through
        // onChanged.
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // When the static alwaysUseFieldBuilders flag is set, the nested SingleFieldBuilder is
        // created up front instead of on first need. Creating it moves config_ into that builder.
        if (alwaysUseFieldBuilders) {
          internalGetConfigFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        // Resets presence and value. An existing nested builder is disposed and dropped so it
        // stops reporting changes to this builder, and the next access starts again from config_.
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
      public Descriptors.Descriptor getDescriptorForType() {
        return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_descriptor;
      }

      @Override
      public Vm getDefaultInstanceForType() {
        return Vm.getDefaultInstance();
      }

      @Override
      public Vm build() {
        // Differs from buildPartial only by the isInitialized check. For Vm that check always
        // passes, so build and buildPartial give the same result here.
        Vm result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public Vm buildPartial() {
        Vm result = new Vm(this);
        // buildPartial0 is skipped when no bit is set, and the new Vm then keeps config unset with
        // config_ null.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Copies only set fields. For config it takes the nested builder's build() when one exists
       * and config_ otherwise. It then ORs the collected bits into the result, so bits already
       * present there are kept.
       */
      private void buildPartial0(Vm result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.config_ = configBuilder_ == null
              ? config_
              : configBuilder_.build();
          to_bitField0_ |= 0x00000001;
        }
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder mergeFrom(Message other) {
        // A Vm is merged field by field through the typed overload. Any other Message goes to the
        // superclass's generic descriptor-driven merge.
        if (other instanceof Vm) {
          return mergeFrom((Vm)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(Vm other) {
        // The identity check against the default instance skips work in the common empty case. An
        // empty Vm that is not that instance still runs the steps below with the same outcome.
        if (other == Vm.getDefaultInstance()) return this;
        if (other.hasConfig()) {
          // Uses mergeConfig rather than setConfig. Fields already set on this builder's config
          // are kept unless the incoming config also sets them.
          mergeConfig(other.getConfig());
        }
        // Appends other's unknown fields to this builder's own, so they are kept for
        // re-serialization.
        mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Vm has no required fields, so a builder is always complete.
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // A null registry is rejected before any input is read, even though this message declares
        // no extension fields to look up.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // readTag returns 0 at the end of input, and case 0 then ends the loop.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // Tag 10 is field 1 with wire type 2, a length-delimited nested message: 1 << 3 | 2
              // = 10. The bytes are read into the nested field builder, so if field 1 appears
              // twice in the input the two Config messages are merged rather than the second
              // replacing the first.
              case 10: {
                input.readMessage(
                    internalGetConfigFieldBuilder().getBuilder(),
                    extensionRegistry);
                bitField0_ |= 0x00000001;
                break;
              } // case 10
              default: {
                // Any other tag is kept as an unknown field. parseUnknownField returns false only
                // for an end-group tag, which ends this message.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // When the parse error wraps an IOException, that underlying exception is rethrown, so
          // stream failures keep their original type.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so a parent builder learns about fields set before the
          // error.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Builder-side presence bits, using the same layout as the message: 0x1 for config.
       */
      private int bitField0_;

      private Vm.Config config_;
      /**
       * The config value lives in only one of config_ and configBuilder_ at a time. It stays in
       * config_ until a nested builder is created, then moves to configBuilder_ and config_ is set
       * to null.
       */
      private SingleFieldBuilder<
              Vm.Config, Vm.Config.Builder, Vm.ConfigOrBuilder> configBuilder_;
      /**
       * .ProxmoxBackup.Vm.Config config = 1;
       * @return Whether the config field is set.
       */
      public boolean hasConfig() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * .ProxmoxBackup.Vm.Config config = 1;
       * @return The config.
       */
      public Vm.Config getConfig() {
        // Reads from whichever holder is active. With neither one set, it returns the default
        // Config, never null.
        if (configBuilder_ == null) {
          return config_ == null ? Vm.Config.getDefaultInstance() : config_;
        } else {
          return configBuilder_.getMessage();
        }
      }
      /**
       * .ProxmoxBackup.Vm.Config config = 1;
       */
      public Builder setConfig(Vm.Config value) {
        // Null is rejected on the direct path. When a nested builder is active, the value replaces
        // that builder's message instead.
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
       * .ProxmoxBackup.Vm.Config config = 1;
       */
      public Builder setConfig(
          Vm.Config.Builder builderForValue) {
        if (configBuilder_ == null) {
          // Builds the given builder immediately, so later edits to builderForValue do not reach
          // this Vm.Builder.
          config_ = builderForValue.build();
        } else {
          configBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * .ProxmoxBackup.Vm.Config config = 1;
       */
      public Builder mergeConfig(Vm.Config value) {
        if (configBuilder_ == null) {
          // Merges only when a non-default config is already set. Otherwise the incoming value
          // simply replaces config_, and when a nested builder is active the merge is delegated to
          // it.
          if (((bitField0_ & 0x00000001) != 0) &&
            config_ != null &&
            config_ != Vm.Config.getDefaultInstance()) {
            // getConfigBuilder moves config_ into a nested builder and sets the presence bit
            // itself, so this mergeFrom lands in that builder.
            getConfigBuilder().mergeFrom(value);
          } else {
            config_ = value;
          }
        } else {
          configBuilder_.mergeFrom(value);
        }
        // On the direct-assignment path config_ now holds the value, so the presence bit is set
        // and the change is reported. On the other paths config_ is null by this point, and the
        // bit is left as it was.
        if (config_ != null) {
          bitField0_ |= 0x00000001;
          onChanged();
        }
        return this;
      }
      /**
       * .ProxmoxBackup.Vm.Config config = 1;
       */
      public Builder clearConfig() {
        // Clears the bit, the value and any nested builder. The nested builder is disposed so its
        // later edits no longer affect this builder.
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
       * .ProxmoxBackup.Vm.Config config = 1;
       */
      public Vm.Config.Builder getConfigBuilder() {
        // Marks config as set even if the returned builder is never edited. Calling this alone
        // makes hasConfig true and causes writeTo to emit an empty nested message, which is a tag
        // plus a zero length.
        bitField0_ |= 0x00000001;
        onChanged();
        return internalGetConfigFieldBuilder().getBuilder();
      }
      /**
       * .ProxmoxBackup.Vm.Config config = 1;
       */
      public Vm.ConfigOrBuilder getConfigOrBuilder() {
        // Prefers the nested builder's live view when one exists, so reads reflect edits that have
        // not been built yet.
        if (configBuilder_ != null) {
          return configBuilder_.getMessageOrBuilder();
        } else {
          return config_ == null ?
              Vm.Config.getDefaultInstance() : config_;
        }
      }
      /**
       * .ProxmoxBackup.Vm.Config config = 1;
       */
      private SingleFieldBuilder<
              Vm.Config, Vm.Config.Builder, Vm.ConfigOrBuilder>
          internalGetConfigFieldBuilder() {
        // Created lazily on first need. It is seeded with the current config (or the default
        // instance), the parent link and the clean state, and config_ is then set to null so the
        // nested builder is the only holder.
        if (configBuilder_ == null) {
          configBuilder_ = new SingleFieldBuilder<>(
                  getConfig(),
                  getParentForChildren(),
                  isClean());
          config_ = null;
        }
        return configBuilder_;
      }

      // @@protoc_insertion_point(builder_scope:ProxmoxBackup.Vm)
    }

    // @@protoc_insertion_point(class_scope:ProxmoxBackup.Vm)
    private static final Vm DEFAULT_INSTANCE;
    static {
      // The shared empty Vm. It is returned by getDefaultInstance, serves as the starting point
      // for newBuilder, and is compared by identity in mergeFrom.
      DEFAULT_INSTANCE = new Vm();
    }

    public static Vm getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * A single parser instance sits behind every parseFrom and parseDelimitedFrom overload and
     * behind parser().
     */
    private static final Parser<Vm>
        PARSER = new AbstractParser<>() {
      @Override
      public Vm parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Each parse starts from a fresh empty builder, so no state is shared between parses.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On a parse error, the fields read so far are built and attached to the exception, so
          // callers can inspect the partial data through getUnfinishedMessage.
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          // Any other I/O failure is wrapped in InvalidProtocolBufferException, the only checked
          // type this method declares, and the partial message is still attached.
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial skips the isInitialized check. For Vm that check would always pass anyway.
        return builder.buildPartial();
      }
    };

    public static Parser<Vm> parser() {
      return PARSER;
    }

    @Override
    public Parser<Vm> getParserForType() {
      return PARSER;
    }

    @Override
    public Vm getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Read view shared by Config and Config.Builder. Each of the five optional text fields has a
     * presence check, a String getter and a ByteString getter for its UTF-8 bytes.
     */
    public interface ConfigOrBuilder extends MessageOrBuilder {

      /**
       * <code>optional string json_data = 1;</code>
       * @return Whether the jsonData field is set.
       */
      boolean hasJsonData();
      /**
       * <code>optional string json_data = 1;</code>
       * @return The jsonData.
       */
      String getJsonData();
      /**
       * <code>optional string json_data = 1;</code>
       * @return The bytes for jsonData.
       */
      ByteString getJsonDataBytes();

      /**
       * <code>optional string firewall_aliases = 2;</code>
       * @return Whether the firewallAliases field is set.
       */
      boolean hasFirewallAliases();
      /**
       * <code>optional string firewall_aliases = 2;</code>
       * @return The firewallAliases.
       */
      String getFirewallAliases();
      /**
       * <code>optional string firewall_aliases = 2;</code>
       * @return The bytes for firewallAliases.
       */
      ByteString getFirewallAliasesBytes();

      /**
       * <code>optional string firewall_ipset = 3;</code>
       * @return Whether the firewallIpset field is set.
       */
      boolean hasFirewallIpset();
      /**
       * <code>optional string firewall_ipset = 3;</code>
       * @return The firewallIpset.
       */
      String getFirewallIpset();
      /**
       * <code>optional string firewall_ipset = 3;</code>
       * @return The bytes for firewallIpset.
       */
      ByteString getFirewallIpsetBytes();

      /**
       * <code>optional string firewall_rules = 4;</code>
       * @return Whether the firewallRules field is set.
       */
      boolean hasFirewallRules();
      /**
       * <code>optional string firewall_rules = 4;</code>
       * @return The firewallRules.
       */
      String getFirewallRules();
      /**
       * <code>optional string firewall_rules = 4;</code>
       * @return The bytes for firewallRules.
       */
      ByteString getFirewallRulesBytes();

      /**
       * <code>optional string firewall_options = 5;</code>
       * @return Whether the firewallOptions field is set.
       */
      boolean hasFirewallOptions();
      /**
       * <code>optional string firewall_options = 5;</code>
       * @return The firewallOptions.
       */
      String getFirewallOptions();
      /**
       * <code>optional string firewall_options = 5;</code>
       * @return The bytes for firewallOptions.
       */
      ByteString getFirewallOptionsBytes();
    }
    /**
     * Protobuf type {@code ProxmoxBackup.Vm.Config}
     */
    public static final class Config extends GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:ProxmoxBackup.Vm.Config)
        ConfigOrBuilder {
      
      private static final long serialVersionUID = 0L;

      /**
       * Called only from Config.Builder.buildPartial. Field values and presence bits are copied in
       * afterwards by buildPartial0.
       */
      private Config(GeneratedMessage.Builder<?> builder) {
        super(builder);
      }

      /**
       * Constructor for the default instance. All five fields hold empty strings and bitField0_
       * stays 0, so every getter returns "" while every has method returns false.
       */
      private Config() {
        jsonData_ = "";
        firewallAliases_ = "";
        firewallIpset_ = "";
        firewallRules_ = "";
        firewallOptions_ = "";
      }

      public static final Descriptors.Descriptor getDescriptor() {
        // Returns the nested Config descriptor, filled from the Vm descriptor in the outer static
        // block.
        return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_Config_descriptor;
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
        return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_Config_descriptor;
      }

      @Override
      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        // Binds Config's accessor table to Config and Config.Builder the first time it is used.
        return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_Config_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Config.class, Config.Builder.class);
      }

      /**
       * Presence bits for the five fields: 0x01 json_data, 0x02 firewall_aliases, 0x04
       * firewall_ipset, 0x08 firewall_rules, 0x10 firewall_options. For example, a Config with
       * only aliases and rules set has bitField0_ equal to 0x02 | 0x08 = 0x0A.
       */
      private int bitField0_;
      public static final int JSON_DATA_FIELD_NUMBER = 1;
      /**
       * Holds either a String or a ByteString. Parsing stores raw bytes, and the getters below
       * swap in the other form on demand. The field is volatile because getters may replace the
       * stored form after the message has been shared between threads.
       */
      @SuppressWarnings("serial")
      private volatile Object jsonData_ = "";
      /**
       * <code>optional string json_data = 1;</code>
       * @return Whether the jsonData field is set.
       */
      @Override
      public boolean hasJsonData() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional string json_data = 1;</code>
       * @return The jsonData.
       */
      @Override
      public String getJsonData() {
        // Decodes stored bytes as UTF-8 on the first read. The String is cached only when the
        // bytes are valid UTF-8. Otherwise the raw bytes stay, so writeTo still emits the exact
        // original bytes, and each call decodes again with invalid sequences replaced.
        Object ref = jsonData_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            jsonData_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string json_data = 1;</code>
       * @return The bytes for jsonData.
       */
      @Override
      public ByteString getJsonDataBytes() {
        // Encodes a stored String once and caches the resulting ByteString, so later byte reads
        // and size computations reuse that encoding.
        Object ref = jsonData_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          jsonData_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Field 2 uses the same two-form storage and caching as json_data, with presence bit 0x02.
       */
      public static final int FIREWALL_ALIASES_FIELD_NUMBER = 2;
      @SuppressWarnings("serial")
      private volatile Object firewallAliases_ = "";
      /**
       * <code>optional string firewall_aliases = 2;</code>
       * @return Whether the firewallAliases field is set.
       */
      @Override
      public boolean hasFirewallAliases() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional string firewall_aliases = 2;</code>
       * @return The firewallAliases.
       */
      @Override
      public String getFirewallAliases() {
        // Follows the same decode-and-cache rule as getJsonData: the String is kept only when the
        // bytes are valid UTF-8.
        Object ref = firewallAliases_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            firewallAliases_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string firewall_aliases = 2;</code>
       * @return The bytes for firewallAliases.
       */
      @Override
      public ByteString getFirewallAliasesBytes() {
        Object ref = firewallAliases_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          firewallAliases_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Field 3 uses the same storage pattern, with presence bit 0x04.
       */
      public static final int FIREWALL_IPSET_FIELD_NUMBER = 3;
      @SuppressWarnings("serial")
      private volatile Object firewallIpset_ = "";
      /**
       * <code>optional string firewall_ipset = 3;</code>
       * @return Whether the firewallIpset field is set.
       */
      @Override
      public boolean hasFirewallIpset() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional string firewall_ipset = 3;</code>
       * @return The firewallIpset.
       */
      @Override
      public String getFirewallIpset() {
        Object ref = firewallIpset_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            firewallIpset_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string firewall_ipset = 3;</code>
       * @return The bytes for firewallIpset.
       */
      @Override
      public ByteString getFirewallIpsetBytes() {
        Object ref = firewallIpset_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          firewallIpset_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Field 4 uses the same storage pattern, with presence bit 0x08.
       */
      public static final int FIREWALL_RULES_FIELD_NUMBER = 4;
      @SuppressWarnings("serial")
      private volatile Object firewallRules_ = "";
      /**
       * <code>optional string firewall_rules = 4;</code>
       * @return Whether the firewallRules field is set.
       */
      @Override
      public boolean hasFirewallRules() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional string firewall_rules = 4;</code>
       * @return The firewallRules.
       */
      @Override
      public String getFirewallRules() {
        Object ref = firewallRules_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            firewallRules_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string firewall_rules = 4;</code>
       * @return The bytes for firewallRules.
       */
      @Override
      public ByteString getFirewallRulesBytes() {
        Object ref = firewallRules_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          firewallRules_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * Field 5 uses the same storage pattern, with presence bit 0x10, the highest bit used in
       * bitField0_.
       */
      public static final int FIREWALL_OPTIONS_FIELD_NUMBER = 5;
      @SuppressWarnings("serial")
      private volatile Object firewallOptions_ = "";
      /**
       * <code>optional string firewall_options = 5;</code>
       * @return Whether the firewallOptions field is set.
       */
      @Override
      public boolean hasFirewallOptions() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional string firewall_options = 5;</code>
       * @return The firewallOptions.
       */
      @Override
      public String getFirewallOptions() {
        Object ref = firewallOptions_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            firewallOptions_ = s;
          }
          return s;
        }
      }
      /**
       * <code>optional string firewall_options = 5;</code>
       * @return The bytes for firewallOptions.
       */
      @Override
      public ByteString getFirewallOptionsBytes() {
        Object ref = firewallOptions_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          firewallOptions_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }

      /**
       * As in Vm, there are no required fields, so the cache only ever becomes 1.
       */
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
      public void writeTo(CodedOutputStream output) throws IOException {
        // Fields are written in field-number order, each only if its bit is set. writeString
        // accepts either stored form, so a field still holding raw bytes is written without being
        // decoded.
        if (((bitField0_ & 0x00000001) != 0)) {
          GeneratedMessage.writeString(output, 1, jsonData_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          GeneratedMessage.writeString(output, 2, firewallAliases_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          GeneratedMessage.writeString(output, 3, firewallIpset_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          GeneratedMessage.writeString(output, 4, firewallRules_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          GeneratedMessage.writeString(output, 5, firewallOptions_);
        }
        // Unknown fields go last, after the five known fields, matching the order in which
        // getSerializedSize sums them.
        getUnknownFields().writeTo(output);
      }

      private int computeSerializedSize_0() {
        int size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
          // The first branch assigns rather than adds, which gives the same result because size
          // starts at 0. Each term counts the tag, the length prefix and the UTF-8 length. For
          // example, json_data set to "{}" adds 1 + 1 + 2 = 4 bytes.
          size = GeneratedMessage.computeStringSize(1, jsonData_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
          size += GeneratedMessage.computeStringSize(2, firewallAliases_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
          size += GeneratedMessage.computeStringSize(3, firewallIpset_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
          size += GeneratedMessage.computeStringSize(4, firewallRules_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
          size += GeneratedMessage.computeStringSize(5, firewallOptions_);
        }
        return size;
      }

      @Override
      public int getSerializedSize() {
        // -1 means the size is not yet computed. Afterwards the cached total of known and unknown
        // field sizes is returned directly.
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

        // Each field is compared first on presence and then on value, so a field set to "" is not
        // equal to the same field left unset. Values are compared as decoded Strings, so two
        // messages holding the same text, one stored as a String and one as raw bytes, are equal.
        if (hasJsonData() != other.hasJsonData()) return false;
        if (hasJsonData()) {
          if (!getJsonData()
              .equals(other.getJsonData())) return false;
        }
        if (hasFirewallAliases() != other.hasFirewallAliases()) return false;
        if (hasFirewallAliases()) {
          if (!getFirewallAliases()
              .equals(other.getFirewallAliases())) return false;
        }
        if (hasFirewallIpset() != other.hasFirewallIpset()) return false;
        if (hasFirewallIpset()) {
          if (!getFirewallIpset()
              .equals(other.getFirewallIpset())) return false;
        }
        if (hasFirewallRules() != other.hasFirewallRules()) return false;
        if (hasFirewallRules()) {
          if (!getFirewallRules()
              .equals(other.getFirewallRules())) return false;
        }
        if (hasFirewallOptions() != other.hasFirewallOptions()) return false;
        if (hasFirewallOptions()) {
          if (!getFirewallOptions()
              .equals(other.getFirewallOptions())) return false;
        }
        // Differing unknown fields also make two Configs unequal, even when all five known fields
        // match.
        if (!getUnknownFields().equals(other.getUnknownFields())) return false;
        return true;
      }

      @Override
      public int hashCode() {
        if (memoizedHashCode != 0) {
          return memoizedHashCode;
        }
        // Each set field adds its field number to 37 times the running hash, then the value's hash
        // to 53 times that result. Unset fields add nothing, which keeps the hash consistent with
        // equals. With no fields and no unknown data, the result is 29 * (19 * 41 +
        // descriptorHash) + the hash of the empty unknown-field set.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasJsonData()) {
          hash = (37 * hash) + 1;
          hash = (53 * hash) + getJsonData().hashCode();
        }
        if (hasFirewallAliases()) {
          hash = (37 * hash) + 2;
          hash = (53 * hash) + getFirewallAliases().hashCode();
        }
        if (hasFirewallIpset()) {
          hash = (37 * hash) + 3;
          hash = (53 * hash) + getFirewallIpset().hashCode();
        }
        if (hasFirewallRules()) {
          hash = (37 * hash) + 4;
          hash = (53 * hash) + getFirewallRules().hashCode();
        }
        if (hasFirewallOptions()) {
          hash = (37 * hash) + 5;
          hash = (53 * hash) + getFirewallOptions().hashCode();
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        memoizedHashCode = hash;
        return hash;
      }

      public static Config parseFrom(
          java.nio.ByteBuffer data)
          throws InvalidProtocolBufferException {
        // These are the same parsing entry points as Vm's, all routed through Config's own PARSER.
        // Malformed input raises InvalidProtocolBufferException.
        return PARSER.parseFrom(data);
      }
      public static Config parseFrom(
          java.nio.ByteBuffer data,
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
      public static Config parseFrom(java.io.InputStream input)
          throws IOException {
        // Uses parseWithIOException so that read failures from the stream surface as IOException.
        return GeneratedMessage
            .parseWithIOException(PARSER, input);
      }
      public static Config parseFrom(
          java.io.InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage
            .parseWithIOException(PARSER, input, extensionRegistry);
      }

      public static Config parseDelimitedFrom(java.io.InputStream input)
          throws IOException {
        // Length-prefixed read, so several Config messages written in sequence on one stream can
        // be read one at a time.
        return GeneratedMessage
            .parseDelimitedWithIOException(PARSER, input);
      }

      public static Config parseDelimitedFrom(
          java.io.InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessage
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
      }
      public static Config parseFrom(
          CodedInputStream input)
          throws IOException {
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
        // Goes through the default instance's toBuilder, which returns a plain empty Builder.
        return DEFAULT_INSTANCE.toBuilder();
      }
      public static Builder newBuilder(Config prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
      }
      @Override
      public Builder toBuilder() {
        // Only a non-default Config is merged into the new builder; the default has nothing to
        // copy.
        return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
      }

      @Override
      protected Builder newBuilderForType(
          AbstractMessage.BuilderParent parent) {
        // Creates a builder attached to a parent, such as the nested config builder held by
        // Vm.Builder, so its edits mark the parent as changed.
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Protobuf type {@code ProxmoxBackup.Vm.Config}
       */
      public static final class Builder extends
          GeneratedMessage.Builder<Builder> implements
          // @@protoc_insertion_point(builder_implements:ProxmoxBackup.Vm.Config)
          ConfigOrBuilder {
        
        public static final Descriptors.Descriptor getDescriptor() {
          // Gives the builder type the same descriptor as the Config message class.
          return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_Config_descriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
          return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_Config_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  Config.class, Config.Builder.class);
        }

        // Construct using com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup.Vm.Config.newBuilder()
        private Builder() {

        }

        private Builder(
            AbstractMessage.BuilderParent parent) {
          // Keeps a parent link for change notifications. Unlike Vm.Builder, there are no nested
          // field builders to prepare.
          super(parent);

        }
        @Override
        public Builder clear() {
          // Restores every field to "" and clears all five bits, matching the default instance.
          super.clear();
          bitField0_ = 0;
          jsonData_ = "";
          firewallAliases_ = "";
          firewallIpset_ = "";
          firewallRules_ = "";
          firewallOptions_ = "";
          return this;
        }

        @Override
        public Descriptors.Descriptor getDescriptorForType() {
          return ProxmoxBackup.internal_static_ProxmoxBackup_Vm_Config_descriptor;
        }

        @Override
        public Config getDefaultInstanceForType() {
          return Config.getDefaultInstance();
        }

        @Override
        public Config build() {
          // As with Vm, the initialization check cannot fail, so build and buildPartial return the
          // same message.
          Config result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }

        @Override
        public Config buildPartial() {
          Config result = new Config(this);
          // With no bits set, buildPartial0 is skipped and all five fields keep their "" defaults.
          if (bitField0_ != 0) { buildPartial0(result); }
          onBuilt();
          return result;
        }

        private void buildPartial0(Config result) {
          // Copies each set field's stored object as is, whether String or ByteString, with no
          // conversion. Fields whose bit is clear keep the result's "" value, and the collected
          // bits are ORed in at the end.
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) != 0)) {
            result.jsonData_ = jsonData_;
            to_bitField0_ |= 0x00000001;
          }
          if (((from_bitField0_ & 0x00000002) != 0)) {
            result.firewallAliases_ = firewallAliases_;
            to_bitField0_ |= 0x00000002;
          }
          if (((from_bitField0_ & 0x00000004) != 0)) {
            result.firewallIpset_ = firewallIpset_;
            to_bitField0_ |= 0x00000004;
          }
          if (((from_bitField0_ & 0x00000008) != 0)) {
            result.firewallRules_ = firewallRules_;
            to_bitField0_ |= 0x00000008;
          }
          if (((from_bitField0_ & 0x00000010) != 0)) {
            result.firewallOptions_ = firewallOptions_;
            to_bitField0_ |= 0x00000010;
          }
          result.bitField0_ |= to_bitField0_;
        }

        @Override
        public Builder mergeFrom(Message other) {
          // Merges a Config directly through the typed overload; any other Message uses the
          // superclass's descriptor-driven merge.
          if (other instanceof Config) {
            return mergeFrom((Config)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }

        public Builder mergeFrom(Config other) {
          // Copies only the fields set on other, overwriting this builder's value for those fields
          // and leaving the rest unchanged, and shares the stored form without decoding it. For
          // example, merging a Config that sets only firewall_rules changes bit 0x08 and nothing
          // else.
          if (other == Config.getDefaultInstance()) return this;
          if (other.hasJsonData()) {
            jsonData_ = other.jsonData_;
            bitField0_ |= 0x00000001;
            onChanged();
          }
          if (other.hasFirewallAliases()) {
            firewallAliases_ = other.firewallAliases_;
            bitField0_ |= 0x00000002;
            onChanged();
          }
          if (other.hasFirewallIpset()) {
            firewallIpset_ = other.firewallIpset_;
            bitField0_ |= 0x00000004;
            onChanged();
          }
          if (other.hasFirewallRules()) {
            firewallRules_ = other.firewallRules_;
            bitField0_ |= 0x00000008;
            onChanged();
          }
          if (other.hasFirewallOptions()) {
            firewallOptions_ = other.firewallOptions_;
            bitField0_ |= 0x00000010;
            onChanged();
          }
          // Appends other's unknown fields so they stay with the builder and are written out
          // again.
          mergeUnknownFields(other.getUnknownFields());
          onChanged();
          return this;
        }

        @Override
        public final boolean isInitialized() {
          return true;
        }

        @Override
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          // A null registry is rejected before any bytes are read.
          if (extensionRegistry == null) {
            throw new NullPointerException();
          }
          try {
            boolean done = false;
            while (!done) {
              // Each case value is the field number shifted left by 3, plus wire type 2: 10, 18,
              // 26, 34 and 42 for fields 1 to 5. When a field repeats in the input, the last
              // occurrence wins.
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                case 10: {
                  // Stored as raw bytes without UTF-8 validation; decoding waits until a getter
                  // asks for a String.
                  jsonData_ = input.readBytes();
                  bitField0_ |= 0x00000001;
                  break;
                } // case 10
                case 18: {
                  firewallAliases_ = input.readBytes();
                  bitField0_ |= 0x00000002;
                  break;
                } // case 18
                case 26: {
                  firewallIpset_ = input.readBytes();
                  bitField0_ |= 0x00000004;
                  break;
                } // case 26
                case 34: {
                  firewallRules_ = input.readBytes();
                  bitField0_ |= 0x00000008;
                  break;
                } // case 34
                case 42: {
                  firewallOptions_ = input.readBytes();
                  bitField0_ |= 0x00000010;
                  break;
                } // case 42
                default: {
                  // Unrecognized tags are kept as unknown fields, and an end-group tag stops the
                  // loop.
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true; // was an endgroup tag
                  }
                  break;
                } // default:
              } // switch (tag)
            } // while (!done)
          } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Rethrows a wrapped IOException in its original form.
            throw e.unwrapIOException();
          } finally {
            // Notifies any parent even when parsing stops with an exception, since some fields may
            // already be set.
            onChanged();
          } // finally
          return this;
        }
        /**
         * Builder presence bits, using the same five-bit layout as the message's bitField0_.
         */
        private int bitField0_;

        /**
         * Holds a String or a ByteString like the message field. buildPartial0 hands over
         * whichever form is currently stored.
         */
        private Object jsonData_ = "";
        /**
         * <code>optional string json_data = 1;</code>
         * @return Whether the jsonData field is set.
         */
        public boolean hasJsonData() {
          return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>optional string json_data = 1;</code>
         * @return The jsonData.
         */
        public String getJsonData() {
          // Uses the same decode rule as the message getter: the decoded String is cached only for
          // valid UTF-8.
          Object ref = jsonData_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              jsonData_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string json_data = 1;</code>
         * @return The bytes for jsonData.
         */
        public ByteString getJsonDataBytes() {
          // Caches the encoded form, so a following build passes bytes rather than a String to the
          // message.
          Object ref = jsonData_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            jsonData_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string json_data = 1;</code>
         * @param value The jsonData to set.
         * @return This builder for chaining.
         */
        public Builder setJsonData(
            String value) {
          // Null is rejected. An empty string is allowed and still marks the field as set, so it
          // is written as a tag with a zero length.
          if (value == null) { throw new NullPointerException(); }
          jsonData_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }
        /**
         * <code>optional string json_data = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearJsonData() {
          // Resets the field to the default instance's value, which is "", and clears the bit so
          // the field is no longer written.
          jsonData_ = getDefaultInstance().getJsonData();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
          return this;
        }
        /**
         * <code>optional string json_data = 1;</code>
         * @param value The bytes for jsonData to set.
         * @return This builder for chaining.
         */
        public Builder setJsonDataBytes(
            ByteString value) {
          // Stores the bytes as given, with no UTF-8 check here. Invalid bytes are noticed only
          // when a getter decodes them, and they are written out unchanged.
          if (value == null) { throw new NullPointerException(); }
          jsonData_ = value;
          bitField0_ |= 0x00000001;
          onChanged();
          return this;
        }

        /**
         * firewall_aliases follows the json_data builder pattern, with presence bit 0x02.
         */
        private Object firewallAliases_ = "";
        /**
         * <code>optional string firewall_aliases = 2;</code>
         * @return Whether the firewallAliases field is set.
         */
        public boolean hasFirewallAliases() {
          return ((bitField0_ & 0x00000002) != 0);
        }
        /**
         * <code>optional string firewall_aliases = 2;</code>
         * @return The firewallAliases.
         */
        public String getFirewallAliases() {
          Object ref = firewallAliases_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              firewallAliases_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string firewall_aliases = 2;</code>
         * @return The bytes for firewallAliases.
         */
        public ByteString getFirewallAliasesBytes() {
          Object ref = firewallAliases_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            firewallAliases_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string firewall_aliases = 2;</code>
         * @param value The firewallAliases to set.
         * @return This builder for chaining.
         */
        public Builder setFirewallAliases(
            String value) {
          // Null is rejected. Any other value, including "", sets bit 0x02.
          if (value == null) { throw new NullPointerException(); }
          firewallAliases_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }
        /**
         * <code>optional string firewall_aliases = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearFirewallAliases() {
          // Resets the field to "" and clears bit 0x02.
          firewallAliases_ = getDefaultInstance().getFirewallAliases();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
          return this;
        }
        /**
         * <code>optional string firewall_aliases = 2;</code>
         * @param value The bytes for firewallAliases to set.
         * @return This builder for chaining.
         */
        public Builder setFirewallAliasesBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          firewallAliases_ = value;
          bitField0_ |= 0x00000002;
          onChanged();
          return this;
        }

        /**
         * firewall_ipset follows the same builder pattern, with presence bit 0x04.
         */
        private Object firewallIpset_ = "";
        /**
         * <code>optional string firewall_ipset = 3;</code>
         * @return Whether the firewallIpset field is set.
         */
        public boolean hasFirewallIpset() {
          return ((bitField0_ & 0x00000004) != 0);
        }
        /**
         * <code>optional string firewall_ipset = 3;</code>
         * @return The firewallIpset.
         */
        public String getFirewallIpset() {
          Object ref = firewallIpset_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              firewallIpset_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string firewall_ipset = 3;</code>
         * @return The bytes for firewallIpset.
         */
        public ByteString getFirewallIpsetBytes() {
          Object ref = firewallIpset_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            firewallIpset_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string firewall_ipset = 3;</code>
         * @param value The firewallIpset to set.
         * @return This builder for chaining.
         */
        public Builder setFirewallIpset(
            String value) {
          // Null is rejected; the value is stored and bit 0x04 is set.
          if (value == null) { throw new NullPointerException(); }
          firewallIpset_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }
        /**
         * <code>optional string firewall_ipset = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearFirewallIpset() {
          firewallIpset_ = getDefaultInstance().getFirewallIpset();
          bitField0_ = (bitField0_ & ~0x00000004);
          onChanged();
          return this;
        }
        /**
         * <code>optional string firewall_ipset = 3;</code>
         * @param value The bytes for firewallIpset to set.
         * @return This builder for chaining.
         */
        public Builder setFirewallIpsetBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          firewallIpset_ = value;
          bitField0_ |= 0x00000004;
          onChanged();
          return this;
        }

        /**
         * firewall_rules follows the same builder pattern, with presence bit 0x08.
         */
        private Object firewallRules_ = "";
        /**
         * <code>optional string firewall_rules = 4;</code>
         * @return Whether the firewallRules field is set.
         */
        public boolean hasFirewallRules() {
          return ((bitField0_ & 0x00000008) != 0);
        }
        /**
         * <code>optional string firewall_rules = 4;</code>
         * @return The firewallRules.
         */
        public String getFirewallRules() {
          Object ref = firewallRules_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              firewallRules_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string firewall_rules = 4;</code>
         * @return The bytes for firewallRules.
         */
        public ByteString getFirewallRulesBytes() {
          Object ref = firewallRules_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            firewallRules_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string firewall_rules = 4;</code>
         * @param value The firewallRules to set.
         * @return This builder for chaining.
         */
        public Builder setFirewallRules(
            String value) {
          if (value == null) { throw new NullPointerException(); }
          firewallRules_ = value;
          bitField0_ |= 0x00000008;
          onChanged();
          return this;
        }
        /**
         * <code>optional string firewall_rules = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearFirewallRules() {
          // Resets the field to "" and clears bit 0x08, so the field is no longer serialized.
          firewallRules_ = getDefaultInstance().getFirewallRules();
          bitField0_ = (bitField0_ & ~0x00000008);
          onChanged();
          return this;
        }
        /**
         * <code>optional string firewall_rules = 4;</code>
         * @param value The bytes for firewallRules to set.
         * @return This builder for chaining.
         */
        public Builder setFirewallRulesBytes(
            ByteString value) {
          if (value == null) { throw new NullPointerException(); }
          firewallRules_ = value;
          bitField0_ |= 0x00000008;
          onChanged();
          return this;
        }

        /**
         * firewall_options follows the same builder pattern, with presence bit 0x10.
         */
        private Object firewallOptions_ = "";
        /**
         * <code>optional string firewall_options = 5;</code>
         * @return Whether the firewallOptions field is set.
         */
        public boolean hasFirewallOptions() {
          return ((bitField0_ & 0x00000010) != 0);
        }
        /**
         * <code>optional string firewall_options = 5;</code>
         * @return The firewallOptions.
         */
        public String getFirewallOptions() {
          Object ref = firewallOptions_;
          if (!(ref instanceof String)) {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              firewallOptions_ = s;
            }
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * <code>optional string firewall_options = 5;</code>
         * @return The bytes for firewallOptions.
         */
        public ByteString getFirewallOptionsBytes() {
          Object ref = firewallOptions_;
          if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            firewallOptions_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * <code>optional string firewall_options = 5;</code>
         * @param value The firewallOptions to set.
         * @return This builder for chaining.
         */
        public Builder setFirewallOptions(
            String value) {
          // Null is rejected; the value is stored and bit 0x10 is set.
          if (value == null) { throw new NullPointerException(); }
          firewallOptions_ = value;
          bitField0_ |= 0x00000010;
          onChanged();
          return this;
        }
        /**
         * <code>optional string firewall_options = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearFirewallOptions() {
          firewallOptions_ = getDefaultInstance().getFirewallOptions();
          bitField0_ = (bitField0_ & ~0x00000010);
          onChanged();
          return this;
        }
        /**
         * <code>optional string firewall_options = 5;</code>
         * @param value The bytes for firewallOptions to set.
         * @return This builder for chaining.
         */
        public Builder setFirewallOptionsBytes(
            ByteString value) {
          // Stores the bytes without validation and sets bit 0x10.
          if (value == null) { throw new NullPointerException(); }
          firewallOptions_ = value;
          bitField0_ |= 0x00000010;
          onChanged();
          return this;
        }

        // @@protoc_insertion_point(builder_scope:ProxmoxBackup.Vm.Config)
      }

      // @@protoc_insertion_point(class_scope:ProxmoxBackup.Vm.Config)
      private static final Config DEFAULT_INSTANCE;
      static {
        // Checks the runtime version when Config is first initialized, before the default instance
        // is created. An incompatible runtime stops class setup before any Config exists.
        RuntimeVersion.validateProtobufGencodeVersion(
          RuntimeVersion.RuntimeDomain.PUBLIC,
          4,
          36,
          2,
          /* suffix= */ "",
          "Config");
        // The shared empty Config. It is the fallback for Vm.getConfig and the identity short-cut
        // in mergeFrom.
        DEFAULT_INSTANCE = new Config();
      }

      public static Config getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static final Parser<Config>
          PARSER = new AbstractParser<>() {
        @Override
        public Config parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          // Follows the same flow as Vm's parser: a fresh builder for each parse, with partial
          // results attached to any exception.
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
          // Returns the built message without the initialization check, which Config would always
          // pass.
          return builder.buildPartial();
        }
      };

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

  }

  /**
   * Descriptor and reflective accessor table for Vm, filled in order by the static block below.
   */
  private static final Descriptors.Descriptor
    internal_static_ProxmoxBackup_Vm_descriptor;
  private static final
    GeneratedMessage.FieldAccessorTable
      internal_static_ProxmoxBackup_Vm_fieldAccessorTable;
  /**
   * Descriptor and accessor table for the nested Config, taken from the Vm descriptor once that
   * descriptor exists.
   */
  private static final Descriptors.Descriptor
    internal_static_ProxmoxBackup_Vm_Config_descriptor;
  private static final
    GeneratedMessage.FieldAccessorTable
      internal_static_ProxmoxBackup_Vm_Config_fieldAccessorTable;

  /**
   * File-level descriptor from which both message descriptors are looked up by index.
   */
  private static final Descriptors.FileDescriptor descriptor;
  static {
    // Checks the runtime version before the descriptor is built, so an incompatible runtime fails
    // here first.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      4,
      36,
      2,
      /* suffix= */ "",
      "ProxmoxBackup");
    // Serialized form of the file's descriptor, split into string pieces and passed as is to
    // internalBuildGeneratedFileFrom. The index-based lookups below depend on the message order
    // this data encodes.
    String[] descriptorData = {
      "\n\023ProxmoxBackup.proto\022\rProxmoxBackup\"\257\001\n" +
      "\002Vm\022(\n\006config\030\001 \001(\0132\030.ProxmoxBackup.Vm" +
      ".Config\032\177\n\006Config\022\021\n\tjson_data\030\001 \001(\t\022\030" +
      "\n\020firewall_aliases\030\002 \001(\t\022\026\n\016firewall_ips" +
      "et\030\003 \001(\t\022\026\n\016firewall_rules\030\004 \001(\t\022\030\n\020fire" +
      "wall_options\030\005 \001(\tBK\n8com.ralvidex.nbr.con" +
      "troller.proxmox.backup.remote.protocolB\r" +
      "ProxmoxBackupH\003"
    };
    // Built with an empty dependency array, so the descriptor refers only to types defined in this
    // file.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    // Vm is looked up as top-level message type 0, and every Vm getDescriptor method returns this
    // field.
    internal_static_ProxmoxBackup_Vm_descriptor =
      getDescriptor().getMessageType(0);
    // Accessor names are camel-case field names. The table resolves methods such as hasConfig and
    // getConfig by these names when it is first used.
    internal_static_ProxmoxBackup_Vm_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_ProxmoxBackup_Vm_descriptor,
        new String[] { "Config", });
    // Config is looked up as nested type 0 of Vm, which is why this step must follow the Vm
    // lookup.
    internal_static_ProxmoxBackup_Vm_Config_descriptor =
      internal_static_ProxmoxBackup_Vm_descriptor.getNestedType(0);
    // The five names are listed in field order, and each one must match the has, get and set
    // methods on Config and its builder.
    internal_static_ProxmoxBackup_Vm_Config_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_ProxmoxBackup_Vm_Config_descriptor,
        new String[] { "JsonData", "FirewallAliases", "FirewallIpset", "FirewallRules", "FirewallOptions", });
    // Resolves and freezes the descriptor's feature settings after every descriptor above has been
    // looked up.
    descriptor.resolveAllFeaturesImmutable();
  }

  // @@protoc_insertion_point(outer_class_scope)
  public static Descriptors.FileDescriptor getDescriptor() {
    // Returns the file descriptor, which is only available once the static block above has
    // completed.
    return descriptor;
  }
}
