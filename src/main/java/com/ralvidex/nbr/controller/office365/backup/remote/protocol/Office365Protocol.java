/*
 * Defines protobuf lite messages for a request and response exchange: an empty Response that only
 * keeps unrecognised wire data, and a Request holding a numeric action command, optional nested
 * OAuth and Outlook messages, a ProductType choice and a full-backup flag. Each message is parsed
 * through its static PARSER, which runs a private stream constructor that reads tags until the
 * input ends. Each message is written by writeTo, after getSerializedSize has cached its length.
 * Messages are assembled in a Builder: buildPartial copies values and presence bits, and build
 * also rejects messages missing required fields. Each object tracks which optional fields are
 * present in its own bitField0_, using one bit per field in declaration order.
 */
package com.ralvidex.nbr.controller.office365.backup.remote.protocol;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Holder class only; the private constructor blocks instances, and all content lives in the nested
 * message types.
 */
public final class Office365Protocol {
    private Office365Protocol() {
    }

    /**
     * No extensions are declared here, so the registry is left unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface ResponseOrBuilder extends MessageLiteOrBuilder {
    }

    /**
     * Response declares no fields. Every tag read from the wire is kept in unknownFields and
     * written back unchanged, so the message round-trips bytes it does not understand.
     */
    public static final class Response extends GeneratedMessageLite implements ResponseOrBuilder {

        /**
         * Used by Builder.buildPartial; the new message takes the unknown bytes the builder has
         * gathered.
         */
        private Response(GeneratedMessageLite.Builder builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Only used to create the shared default instance, which starts with no unknown bytes.
         */
        private Response(boolean noInit) {
            this.unknownFields = ByteString.EMPTY;
        }

        /**
         * Assigned once in the static block at the end of the class. Builder.mergeFrom compares
         * against it by identity to skip merging an empty message.
         */
        private static final Response defaultInstance;

        public static Response getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public Response getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final ByteString unknownFields;

        /**
         * Loops until readTag returns 0 at end of input, or until parseUnknownField returns false
         * on an end-group tag. Every tag and its value is copied into a side buffer, which becomes
         * unknownFields.
         */
        private Response(CodedInputStream input,
                         ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            ByteString.Output unknownFieldsOutput = ByteString.newOutput();
            CodedOutputStream unknownFieldsCodedOutput =
                    CodedOutputStream.newInstance(unknownFieldsOutput);
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFieldsCodedOutput,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly read message is attached to the exception, so Builder.mergeFrom can
                // still merge what was read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Other stream failures are rewrapped as InvalidProtocolBufferException, so
                // callers see one exception type, again carrying the partial message.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                try {
                    unknownFieldsCodedOutput.flush();
                } catch (IOException e) {

                } finally {
                    // Sits in a nested finally so the final field unknownFields is assigned on
                    // every path, including when flush itself throws.
                    this.unknownFields = unknownFieldsOutput.toByteString();
                }
                makeExtensionsImmutable();
            }
        }

        /**
         * Shared entry point for all static parseFrom overloads and for Builder.mergeFrom.
         * parsePartialFrom skips the required-field check, while the parseFrom methods inherited
         * from AbstractParser add that check.
         */
        public static Parser<Response> PARSER =
                new AbstractParser<Response>() {
                    public Response parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new Response(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<Response> getParserForType() {
            return PARSER;
        }

        private void initFields() {
        }

        /**
         * Tri-state cache: -1 means not yet checked, 1 means initialized and 0 means not. Response
         * has no required fields, so the first check always stores 1.
         */
        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // The size is computed and cached first; the body consists only of the preserved
            // unknown bytes.
            getSerializedSize();
            output.writeRawBytes(unknownFields);
        }

        /**
         * -1 marks the size as not yet computed; after the first call the cached value is returned
         * directly.
         */
        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            size += unknownFields.size();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        /**
         * Delegates to the superclass for the object that Java serialization writes in place of
         * this message.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        public static Response parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Response parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Parses a whole byte array as one message and fails if the result lacks required fields.
         * Response has none, so only malformed bytes fail.
         */
        public static Response parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Response parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Response parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Response parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix, then exactly that many bytes as one message, so several
         * messages can follow each other on one stream.
         */
        public static Response parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Response parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Response parseFrom(CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Response parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Response.Builder newBuilder() {
            return Response.Builder.create();
        }

        @Override
        public Response.Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Starts an empty builder and merges the prototype into it. For the default instance,
         * mergeFrom returns at once and the builder stays empty.
         */
        public static Response.Builder newBuilder(Response prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Response.Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Builder that only gathers unknown bytes; it has no field setters.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        Response, Response.Builder>
                implements ResponseOrBuilder {
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Response.Builder create() {
                return new Response.Builder();
            }

            @Override
            public Response.Builder clear() {
                super.clear();
                return this;
            }

            @Override
            public Response.Builder clone() {
                // Copies the builder by building a partial message from the current state and
                // merging it into a fresh builder.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public Response getDefaultInstanceForType() {
                return Response.getDefaultInstance();
            }

            /**
             * Throws the exception from newUninitializedMessageException when required fields are
             * missing; for Response the check always passes.
             */
            @Override
            public Response build() {
                Response result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public Response buildPartial() {
                Response result = new Response(this);
                return result;
            }

            /**
             * Appends the other message's unknown bytes after this builder's own, so merging two
             * parsed responses keeps both byte runs in order.
             */
            public Builder mergeFrom(Response other) {
                if (other == Response.getDefaultInstance())
                    return this;
                this.setUnknownFields(
                        this.getUnknownFields().concat(other.unknownFields));
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * If parsing fails, the finally block still merges whatever was read before the error,
             * and then the exception is rethrown. On success the parsed message is merged and this
             * builder returned.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Response parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Response) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
        }

        static {
            // Default instance built with the no-init constructor; initFields has nothing to set
            // for this message.
            defaultInstance = new Response(true);
            defaultInstance.initFields();
        }

    }

    /**
     * Read view shared by Request and its Builder. Each has method reports presence separately
     * from the value, because the matching get returns a default when the field is absent.
     */
    public interface RequestOrBuilder extends MessageLiteOrBuilder {

        boolean hasActionCommand();

        int getActionCommand();

        boolean hasOAuth();

        Request.OAuth getOAuth();

        boolean hasOutlook();

        Request.Outlook getOutlook();

        boolean hasType();

        Request.ProductType getType();

        boolean hasFullBackup();

        boolean getFullBackup();
    }

    /**
     * Presence bits in bitField0_ are 1 for actionCommand, 2 for oAuth, 4 for outlook, 8 for type
     * and 16 for fullBackup. Field number 4 is not used on the wire, so the type field is number
     * 5.
     */
    public static final class Request extends GeneratedMessageLite implements RequestOrBuilder {

        private Request(GeneratedMessageLite.Builder builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private Request(boolean noInit) {
            this.unknownFields = ByteString.EMPTY;
        }

        private static final Request defaultInstance;

        public static Request getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public Request getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final ByteString unknownFields;

        /**
         * Each tag combines field number and wire type as (field << 3) | type: 8 is field 1 as a
         * varint, 18 and 26 are fields 2 and 3 length-delimited, and 40 and 48 are fields 5 and 6
         * as varints. Any tag that matches no case, including a known number with a different wire
         * type, goes to the unknown buffer.
         */
        private Request(CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Sets defaults first, so absent fields read as 0, empty sub-messages, OUTLOOK and
            // true rather than null.
            initFields();
            int mutable_bitField0_ = 0;
            ByteString.Output unknownFieldsOutput = ByteString.newOutput();
            CodedOutputStream unknownFieldsCodedOutput =
                    CodedOutputStream.newInstance(unknownFieldsOutput);
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Placing the default label before the other cases does not affect
                        // matching; Java takes it only when no case value equals the tag.
                        default: {
                            if (!parseUnknownField(input, unknownFieldsCodedOutput,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            // A repeated occurrence overwrites the earlier one, so the last value
                            // read wins.
                            bitField0_ |= 1;
                            actionCommand_ = input.readUInt32();
                            break;
                        }
                        case 18: {
                            // Field 2 may occur more than once. A later occurrence is merged into
                            // the earlier one instead of replacing it, so an OAuth carrying aad
                            // followed by one carrying clientId yields one OAuth with both.
                            OAuth.Builder subBuilder = null;
                            if (((bitField0_ & 2) == 2)) {
                                subBuilder = oAuth_.toBuilder();
                            }
                            // readMessage reads a length prefix and parses that many nested bytes
                            // with OAuth.PARSER.
                            oAuth_ = input.readMessage(OAuth.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(oAuth_);
                                // buildPartial is used because nested required fields are judged
                                // later by isInitialized, not during parsing.
                                oAuth_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 2;
                            break;
                        }
                        case 26: {
                            Outlook.Builder subBuilder = null;
                            if (((bitField0_ & 4) == 4)) {
                                subBuilder = outlook_.toBuilder();
                            }
                            outlook_ = input.readMessage(Outlook.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(outlook_);
                                outlook_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 4;
                            break;
                        }
                        case 40: {
                            // Unknown enum numbers are kept, not dropped. For example, raw value 3
                            // has no ProductType, so its tag and number are written to the unknown
                            // fields, bit 8 stays clear and getType keeps returning OUTLOOK.
                            int rawValue = input.readEnum();
                            ProductType value = ProductType.valueOf(rawValue);
                            if (value == null) {
                                unknownFieldsCodedOutput.writeRawVarint32(tag);
                                unknownFieldsCodedOutput.writeRawVarint32(rawValue);
                            } else {
                                bitField0_ |= 8;
                                type_ = value;
                            }
                            break;
                        }
                        case 48: {
                            bitField0_ |= 16;
                            // readBool treats any nonzero varint as true.
                            fullBackup_ = input.readBool();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                try {
                    unknownFieldsCodedOutput.flush();
                } catch (IOException e) {

                } finally {
                    this.unknownFields = unknownFieldsOutput.toByteString();
                }
                makeExtensionsImmutable();
            }
        }

        public static Parser<Request> PARSER =
                new AbstractParser<Request>() {
                    public Request parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new Request(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<Request> getParserForType() {
            return PARSER;
        }

        /**
         * Presence bits for this message, set while parsing or copied from the builder in
         * buildPartial.
         */
        private int bitField0_;

        public static final int ACTIONCOMMAND_FIELD_NUMBER = 1;
        private int actionCommand_;

        @Override
        public boolean hasActionCommand() {
            return ((bitField0_ & 1) == 1);
        }

        @Override
        public int getActionCommand() {
            // Returns 0 when the field is absent, so check hasActionCommand to tell an explicit 0
            // from a missing value.
            return actionCommand_;
        }

        public static final int OAUTH_FIELD_NUMBER = 2;
        private OAuth oAuth_;

        @Override
        public boolean hasOAuth() {
            return ((bitField0_ & 2) == 2);
        }

        @Override
        public OAuth getOAuth() {
            // Returns the empty default OAuth when absent, never null.
            return oAuth_;
        }

        public static final int OUTLOOK_FIELD_NUMBER = 3;
        private Outlook outlook_;

        @Override
        public boolean hasOutlook() {
            return ((bitField0_ & 4) == 4);
        }

        @Override
        public Outlook getOutlook() {
            return outlook_;
        }

        public static final int TYPE_FIELD_NUMBER = 5;
        private ProductType type_;

        @Override
        public boolean hasType() {
            return ((bitField0_ & 8) == 8);
        }

        @Override
        public ProductType getType() {
            // Returns OUTLOOK when absent, the same value an explicit OUTLOOK gives; only hasType
            // tells them apart.
            return type_;
        }

        public static final int FULLBACKUP_FIELD_NUMBER = 6;
        private boolean fullBackup_;

        @Override
        public boolean hasFullBackup() {
            return ((bitField0_ & 16) == 16);
        }

        @Override
        public boolean getFullBackup() {
            return fullBackup_;
        }

        /**
         * Defaults for absent fields: 0 for the command, empty OAuth and Outlook, OUTLOOK for the
         * type and true for fullBackup. The has methods still report false for these defaults.
         */
        private void initFields() {
            actionCommand_ = 0;
            oAuth_ = OAuth.getDefaultInstance();
            outlook_ = Outlook.getDefaultInstance();
            type_ = ProductType.OUTLOOK;
            fullBackup_ = true;
        }

        private byte memoizedIsInitialized = -1;

        /**
         * actionCommand is the only field that must be present. oAuth and outlook are checked only
         * when present, and then their own required fields count too, so a Request whose OAuth
         * lacks clientSecret is not initialized. The result is cached in memoizedIsInitialized.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasActionCommand()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (hasOAuth()) {
                if (!getOAuth().isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            if (hasOutlook()) {
                if (!getOutlook().isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Computing the size first caches it here and, through computeMessageSize, in each
            // present nested message, so writeMessage can reuse those cached sizes for its length
            // prefixes.
            getSerializedSize();
            // Fields are written in ascending field number and only when their presence bit is
            // set, so defaults never reach the wire. Preserved unknown bytes always come last.
            if (((bitField0_ & 1) == 1)) {
                output.writeUInt32(1, actionCommand_);
            }
            if (((bitField0_ & 2) == 2)) {
                output.writeMessage(2, oAuth_);
            }
            if (((bitField0_ & 4) == 4)) {
                output.writeMessage(3, outlook_);
            }
            if (((bitField0_ & 8) == 8)) {
                output.writeEnum(5, type_.getNumber());
            }
            if (((bitField0_ & 16) == 16)) {
                output.writeBool(6, fullBackup_);
            }
            output.writeRawBytes(unknownFields);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Adds tag plus encoded value size for each present field. For example, actionCommand 5
         * costs 1 tag byte and 1 varint byte, and fullBackup costs 1 tag byte and 1 value byte.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 1) == 1)) {
                size += CodedOutputStream
                        .computeUInt32Size(1, actionCommand_);
            }
            if (((bitField0_ & 2) == 2)) {
                size += CodedOutputStream
                        .computeMessageSize(2, oAuth_);
            }
            if (((bitField0_ & 4) == 4)) {
                size += CodedOutputStream
                        .computeMessageSize(3, outlook_);
            }
            if (((bitField0_ & 8) == 8)) {
                // The enum is sized by its wire number: ONE_DRIVE counts 1 tag byte plus the
                // one-byte varint 2.
                size += CodedOutputStream
                        .computeEnumSize(5, type_.getNumber());
            }
            if (((bitField0_ & 16) == 16)) {
                size += CodedOutputStream
                        .computeBoolSize(6, fullBackup_);
            }
            size += unknownFields.size();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @Override
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        public static Request parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            // Fails with InvalidProtocolBufferException both on malformed bytes and when the
            // parsed Request is not initialized, for example when field 1 never appears.
            return PARSER.parseFrom(data);
        }

        public static Request parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Request parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Request parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Request parseFrom(InputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Request parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Request parseDelimitedFrom(InputStream input)
                throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Request parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Request parseFrom(CodedInputStream input)
                throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Request parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Request.Builder newBuilder() {
            return Request.Builder.create();
        }

        @Override
        public Request.Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies every present field of the prototype into a new builder through mergeFrom.
         */
        public static Request.Builder newBuilder(Request prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Request.Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * The builder holds its own copy of every field plus a bitField0_ with the same bit
         * layout. Setters set the bit; clear methods restore the default value and drop the bit.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        Request, Request.Builder>
                implements RequestOrBuilder {
            private int bitField0_;

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Request.Builder create() {
                return new Request.Builder();
            }

            /**
             * Restores each field to the same defaults as initFields and clears all five presence
             * bits.
             */
            @Override
            public Request.Builder clear() {
                super.clear();
                actionCommand_ = 0;
                bitField0_ = (bitField0_ & ~1);
                oAuth_ = OAuth.getDefaultInstance();
                bitField0_ = (bitField0_ & ~2);
                outlook_ = Outlook.getDefaultInstance();
                bitField0_ = (bitField0_ & ~4);
                type_ = ProductType.OUTLOOK;
                bitField0_ = (bitField0_ & ~8);
                fullBackup_ = true;
                bitField0_ = (bitField0_ & ~16);
                return this;
            }

            @Override
            public Request.Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            @Override
            public Request getDefaultInstanceForType() {
                return Request.getDefaultInstance();
            }

            @Override
            public Request build() {
                Request result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies every value, including unset ones, but only the bits that are set, so an
             * unset field keeps its default and still reports has as false. Nested OAuth and
             * Outlook references are handed over, not rebuilt, and the builder stays usable
             * afterwards.
             */
            @Override
            public Request buildPartial() {
                Request result = new Request(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 1) == 1)) {
                    to_bitField0_ |= 1;
                }
                result.actionCommand_ = actionCommand_;
                if (((from_bitField0_ & 2) == 2)) {
                    to_bitField0_ |= 2;
                }
                result.oAuth_ = oAuth_;
                if (((from_bitField0_ & 4) == 4)) {
                    to_bitField0_ |= 4;
                }
                result.outlook_ = outlook_;
                if (((from_bitField0_ & 8) == 8)) {
                    to_bitField0_ |= 8;
                }
                result.type_ = type_;
                if (((from_bitField0_ & 16) == 16)) {
                    to_bitField0_ |= 16;
                }
                result.fullBackup_ = fullBackup_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Scalar and enum fields present in the other message overwrite this builder's values.
             * Nested OAuth and Outlook go through mergeOAuth and mergeOutlook so they merge field
             * by field, and unknown bytes are appended.
             */
            public Builder mergeFrom(Request other) {
                if (other == Request.getDefaultInstance())
                    return this;
                if (other.hasActionCommand()) {
                    setActionCommand(other.getActionCommand());
                }
                if (other.hasOAuth()) {
                    mergeOAuth(other.getOAuth());
                }
                if (other.hasOutlook()) {
                    mergeOutlook(other.getOutlook());
                }
                if (other.hasType()) {
                    setType(other.getType());
                }
                if (other.hasFullBackup()) {
                    setFullBackup(other.getFullBackup());
                }
                this.setUnknownFields(
                        this.getUnknownFields().concat(other.unknownFields));
                return this;
            }

            /**
             * Same rules as Request.isInitialized, but applied to the builder's current state and
             * never cached.
             */
            public final boolean isInitialized() {
                if (!hasActionCommand()) {
                    return false;
                }
                if (hasOAuth()) {
                    if (!getOAuth().isInitialized()) {
                        return false;
                    }
                }
                if (hasOutlook()) {
                    if (!getOutlook().isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // If parsing throws, the partial message taken from the exception is still merged
                // in the finally block before the exception propagates.
                Request parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Request) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private int actionCommand_;

            @Override
            public boolean hasActionCommand() {
                return ((bitField0_ & 1) == 1);
            }

            @Override
            public int getActionCommand() {
                return actionCommand_;
            }

            /**
             * Accepts any int; writeTo sends it as an unsigned 32-bit varint under field 1.
             */
            public Builder setActionCommand(int value) {
                bitField0_ |= 1;
                actionCommand_ = value;
                return this;
            }

            public Builder clearActionCommand() {
                bitField0_ = (bitField0_ & ~1);
                actionCommand_ = 0;
                return this;
            }

            private OAuth oAuth_ = OAuth.getDefaultInstance();

            @Override
            public boolean hasOAuth() {
                return ((bitField0_ & 2) == 2);
            }

            @Override
            public OAuth getOAuth() {
                return oAuth_;
            }

            /**
             * Rejects null. The given message replaces any current OAuth whole, unlike mergeOAuth.
             */
            public Builder setOAuth(OAuth value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                oAuth_ = value;
                bitField0_ |= 2;
                return this;
            }

            /**
             * build() on the nested builder throws if the OAuth lacks any of its three required
             * strings, so this overload only accepts complete values.
             */
            public Builder setOAuth(
                    OAuth.Builder builderForValue) {
                oAuth_ = builderForValue.build();
                bitField0_ |= 2;
                return this;
            }

            /**
             * If an OAuth other than the default instance is already set, the new value's present
             * fields are merged over it; otherwise value simply replaces it. For example, an
             * existing aad "x" and clientId "y" merged with clientId "z" gives aad "x" and
             * clientId "z".
             */
            public Builder mergeOAuth(OAuth value) {
                if (((bitField0_ & 2) == 2) &&
                        oAuth_ != OAuth.getDefaultInstance()) {
                    oAuth_ =
                            OAuth.newBuilder(oAuth_).mergeFrom(value).buildPartial();
                } else {
                    oAuth_ = value;
                }
                bitField0_ |= 2;
                return this;
            }

            public Builder clearOAuth() {
                oAuth_ = OAuth.getDefaultInstance();
                bitField0_ = (bitField0_ & ~2);
                return this;
            }

            private Outlook outlook_ = Outlook.getDefaultInstance();

            @Override
            public boolean hasOutlook() {
                return ((bitField0_ & 4) == 4);
            }

            @Override
            public Outlook getOutlook() {
                return outlook_;
            }

            public Builder setOutlook(Outlook value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                outlook_ = value;
                bitField0_ |= 4;
                return this;
            }

            public Builder setOutlook(
                    Outlook.Builder builderForValue) {
                outlook_ = builderForValue.build();
                bitField0_ |= 4;
                return this;
            }

            /**
             * Same merge rule as mergeOAuth, but mailbox lists are concatenated rather than
             * replaced, following Outlook.Builder.mergeFrom.
             */
            public Builder mergeOutlook(Outlook value) {
                if (((bitField0_ & 4) == 4) &&
                        outlook_ != Outlook.getDefaultInstance()) {
                    outlook_ =
                            Outlook.newBuilder(outlook_).mergeFrom(value).buildPartial();
                } else {
                    outlook_ = value;
                }
                bitField0_ |= 4;
                return this;
            }

            public Builder clearOutlook() {
                outlook_ = Outlook.getDefaultInstance();
                bitField0_ = (bitField0_ & ~4);
                return this;
            }

            private ProductType type_ = ProductType.OUTLOOK;

            @Override
            public boolean hasType() {
                return ((bitField0_ & 8) == 8);
            }

            @Override
            public ProductType getType() {
                return type_;
            }

            /**
             * Rejects null; the enum is later written by its wire number.
             */
            public Builder setType(ProductType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 8;
                type_ = value;
                return this;
            }

            public Builder clearType() {
                bitField0_ = (bitField0_ & ~8);
                type_ = ProductType.OUTLOOK;
                return this;
            }

            /**
             * Defaults to true, so an unset flag reads as true. Reading false requires
             * setFullBackup(false) or merging a message that carries false.
             */
            private boolean fullBackup_ = true;

            @Override
            public boolean hasFullBackup() {
                return ((bitField0_ & 16) == 16);
            }

            @Override
            public boolean getFullBackup() {
                return fullBackup_;
            }

            public Builder setFullBackup(boolean value) {
                bitField0_ |= 16;
                fullBackup_ = value;
                return this;
            }

            public Builder clearFullBackup() {
                bitField0_ = (bitField0_ & ~16);
                fullBackup_ = true;
                return this;
            }
        }

        static {
            // Builds the shared default Request with the no-init constructor and then applies the
            // field defaults.
            defaultInstance = new Request(true);
            defaultInstance.initFields();
        }

        /**
         * Each constant passes its wire number as the second constructor argument: OUTLOOK is 1
         * and ONE_DRIVE is 2. getNumber returns that number.
         */
        public enum ProductType implements Internal.EnumLite {
            OUTLOOK(0, 1),
            ONE_DRIVE(1, 2),;

            public static final int OUTLOOK_VALUE = 1;
            public static final int ONE_DRIVE_VALUE = 2;

            public final int getNumber() {
                return value;
            }

            /**
             * Maps a wire number back to a constant and returns null for anything else, such as 0
             * or 3. The Request parser depends on that null to route unknown numbers into unknown
             * fields.
             */
            public static ProductType valueOf(int value) {
                switch (value) {
                    case 1:
                        return OUTLOOK;
                    case 2:
                        return ONE_DRIVE;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<ProductType>
            internalGetValueMap() {
                return internalValueMap;
            }

            /**
             * Lookup object exposed through internalGetValueMap. It delegates to valueOf, so it
             * also returns null for unrecognised numbers.
             */
            private static Internal.EnumLiteMap<ProductType>
                    internalValueMap =
                    new Internal.EnumLiteMap<ProductType>() {
                        public ProductType findValueByNumber(int number) {
                            return ProductType.valueOf(number);
                        }
                    };

            private final int value;

            private ProductType(int index, int value) {
                this.value = value;
            }

        }

        /**
         * Each string field is offered both as a String and as its UTF-8 bytes.
         */
        public interface OAuthOrBuilder extends MessageLiteOrBuilder {

            boolean hasAad();

            String getAad();

            ByteString
            getAadBytes();

            boolean hasClientId();

            String getClientId();

            ByteString
            getClientIdBytes();

            boolean hasClientSecret();

            String getClientSecret();

            ByteString
            getClientSecretBytes();
        }

        /**
         * All three strings, aad, clientId and clientSecret, must be present for isInitialized.
         * Each is stored as an Object that is either a String or a ByteString.
         */
        public static final class OAuth extends GeneratedMessageLite implements OAuthOrBuilder {

            private OAuth(GeneratedMessageLite.Builder builder) {
                super(builder);
                this.unknownFields = builder.getUnknownFields();
            }

            private OAuth(boolean noInit) {
                this.unknownFields = ByteString.EMPTY;
            }

            private static final OAuth defaultInstance;

            public static OAuth getDefaultInstance() {
                return defaultInstance;
            }

            @Override
            public OAuth getDefaultInstanceForType() {
                return defaultInstance;
            }

            private final ByteString unknownFields;

            /**
             * Tags 10, 18 and 26 are fields 1, 2 and 3 with the length-delimited wire type. Values
             * are kept as raw ByteString and decoded only when first read, so invalid UTF-8 does
             * not fail parsing.
             */
            private OAuth(CodedInputStream input,
                          ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                initFields();
                int mutable_bitField0_ = 0;
                ByteString.Output unknownFieldsOutput = ByteString.newOutput();
                CodedOutputStream unknownFieldsCodedOutput =
                        CodedOutputStream.newInstance(unknownFieldsOutput);
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                if (!parseUnknownField(input, unknownFieldsCodedOutput,
                                        extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {
                                ByteString bs = input.readBytes();
                                bitField0_ |= 1;
                                // A repeated occurrence replaces the earlier bytes; the last one
                                // read wins.
                                aad_ = bs;
                                break;
                            }
                            case 18: {
                                ByteString bs = input.readBytes();
                                bitField0_ |= 2;
                                clientId_ = bs;
                                break;
                            }
                            case 26: {
                                ByteString bs = input.readBytes();
                                bitField0_ |= 4;
                                clientSecret_ = bs;
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(
                            e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    try {
                        unknownFieldsCodedOutput.flush();
                    } catch (IOException e) {

                    } finally {
                        this.unknownFields = unknownFieldsOutput.toByteString();
                    }
                    makeExtensionsImmutable();
                }
            }

            public static Parser<OAuth> PARSER =
                    new AbstractParser<OAuth>() {
                        public OAuth parsePartialFrom(
                                CodedInputStream input,
                                ExtensionRegistryLite extensionRegistry)
                                throws InvalidProtocolBufferException {
                            return new OAuth(input, extensionRegistry);
                        }
                    };

            @Override
            public Parser<OAuth> getParserForType() {
                return PARSER;
            }

            private int bitField0_;

            public static final int AAD_FIELD_NUMBER = 1;
            /**
             * Holds either a String or a ByteString; the two getters convert between these forms
             * and cache the form last requested.
             */
            private Object aad_;

            @Override
            public boolean hasAad() {
                return ((bitField0_ & 1) == 1);
            }

            /**
             * Decodes stored bytes as UTF-8 and caches the String only when the bytes are valid
             * UTF-8. Bytes for "abc" become "abc" and later calls return the cached String;
             * invalid input is decoded again on every call, and getAadBytes still returns the
             * exact bytes.
             */
            @Override
            public String getAad() {
                Object ref = aad_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        aad_ = s;
                    }
                    return s;
                }
            }

            /**
             * Encodes a cached String to UTF-8 and stores the bytes in its place, so alternating
             * calls to the two getters switch the stored form back and forth.
             */
            @Override
            public ByteString
            getAadBytes() {
                Object ref = aad_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    aad_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int CLIENTID_FIELD_NUMBER = 2;
            private Object clientId_;

            @Override
            public boolean hasClientId() {
                return ((bitField0_ & 2) == 2);
            }

            /**
             * Same lazy decode and cache rule as getAad, applied to clientId_.
             */
            @Override
            public String getClientId() {
                Object ref = clientId_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        clientId_ = s;
                    }
                    return s;
                }
            }

            @Override
            public ByteString
            getClientIdBytes() {
                Object ref = clientId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    clientId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int CLIENTSECRET_FIELD_NUMBER = 3;
            private Object clientSecret_;

            @Override
            public boolean hasClientSecret() {
                return ((bitField0_ & 4) == 4);
            }

            /**
             * Same lazy decode and cache rule as getAad, applied to clientSecret_.
             */
            @Override
            public String getClientSecret() {
                Object ref = clientSecret_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        clientSecret_ = s;
                    }
                    return s;
                }
            }

            @Override
            public ByteString
            getClientSecretBytes() {
                Object ref = clientSecret_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    clientSecret_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * Empty-string defaults, so getters never return null when a field is absent.
             */
            private void initFields() {
                aad_ = "";
                clientId_ = "";
                clientSecret_ = "";
            }

            private byte memoizedIsInitialized = -1;

            /**
             * All three strings must be present. An empty string that was explicitly set still
             * counts, because only the presence bits are checked.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                if (!hasAad()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasClientId()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasClientSecret()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                memoizedIsInitialized = 1;
                return true;
            }

            public void writeTo(CodedOutputStream output)
                    throws IOException {
                // Present strings are written as their UTF-8 bytes in field order, followed by the
                // unknown bytes.
                getSerializedSize();
                if (((bitField0_ & 1) == 1)) {
                    output.writeBytes(1, getAadBytes());
                }
                if (((bitField0_ & 2) == 2)) {
                    output.writeBytes(2, getClientIdBytes());
                }
                if (((bitField0_ & 4) == 4)) {
                    output.writeBytes(3, getClientSecretBytes());
                }
                output.writeRawBytes(unknownFields);
            }

            private int memoizedSerializedSize = -1;

            /**
             * Each present string costs one tag byte, a length varint and its bytes. For example,
             * clientId "abc" counts 1 + 1 + 3 = 5 bytes.
             */
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if (((bitField0_ & 1) == 1)) {
                    size += CodedOutputStream
                            .computeBytesSize(1, getAadBytes());
                }
                if (((bitField0_ & 2) == 2)) {
                    size += CodedOutputStream
                            .computeBytesSize(2, getClientIdBytes());
                }
                if (((bitField0_ & 4) == 4)) {
                    size += CodedOutputStream
                            .computeBytesSize(3, getClientSecretBytes());
                }
                size += unknownFields.size();
                memoizedSerializedSize = size;
                return size;
            }

            private static final long serialVersionUID = 0L;

            @Override
            protected Object writeReplace()
                    throws ObjectStreamException {
                return super.writeReplace();
            }

            public static OAuth parseFrom(
                    ByteString data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static OAuth parseFrom(
                    ByteString data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static OAuth parseFrom(byte[] data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static OAuth parseFrom(
                    byte[] data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static OAuth parseFrom(InputStream input)
                    throws IOException {
                return PARSER.parseFrom(input);
            }

            public static OAuth parseFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static OAuth parseDelimitedFrom(InputStream input)
                    throws IOException {
                return PARSER.parseDelimitedFrom(input);
            }

            public static OAuth parseDelimitedFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            public static OAuth parseFrom(CodedInputStream input)
                    throws IOException {
                return PARSER.parseFrom(input);
            }

            public static OAuth parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static OAuth.Builder newBuilder() {
                return OAuth.Builder.create();
            }

            @Override
            public OAuth.Builder newBuilderForType() {
                return newBuilder();
            }

            public static OAuth.Builder newBuilder(OAuth prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            public OAuth.Builder toBuilder() {
                return newBuilder(this);
            }

            /**
             * Builder keeping the same three Object-typed fields and presence bits as OAuth,
             * starting from empty strings.
             */
            public static final class Builder extends
                    GeneratedMessageLite.Builder<
                            OAuth, OAuth.Builder>
                    implements OAuthOrBuilder {
                private int bitField0_;

                private Builder() {
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                }

                private static OAuth.Builder create() {
                    return new OAuth.Builder();
                }

                /**
                 * Resets all three strings to empty and clears their presence bits.
                 */
                @Override
                public OAuth.Builder clear() {
                    super.clear();
                    aad_ = "";
                    bitField0_ = (bitField0_ & ~1);
                    clientId_ = "";
                    bitField0_ = (bitField0_ & ~2);
                    clientSecret_ = "";
                    bitField0_ = (bitField0_ & ~4);
                    return this;
                }

                @Override
                public OAuth.Builder clone() {
                    return create().mergeFrom(buildPartial());
                }

                @Override
                public OAuth getDefaultInstanceForType() {
                    return OAuth.getDefaultInstance();
                }

                @Override
                public OAuth build() {
                    OAuth result = buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                /**
                 * Hands over each stored form as it is, String or ByteString, together with the
                 * bits that are set.
                 */
                @Override
                public OAuth buildPartial() {
                    OAuth result = new OAuth(this);
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if (((from_bitField0_ & 1) == 1)) {
                        to_bitField0_ |= 1;
                    }
                    result.aad_ = aad_;
                    if (((from_bitField0_ & 2) == 2)) {
                        to_bitField0_ |= 2;
                    }
                    result.clientId_ = clientId_;
                    if (((from_bitField0_ & 4) == 4)) {
                        to_bitField0_ |= 4;
                    }
                    result.clientSecret_ = clientSecret_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * Copies the other message's stored objects directly, so a ByteString from a
                 * parsed message stays undecoded until it is first read.
                 */
                public OAuth.Builder mergeFrom(OAuth other) {
                    if (other == OAuth.getDefaultInstance())
                        return this;
                    if (other.hasAad()) {
                        bitField0_ |= 1;
                        aad_ = other.aad_;
                    }
                    if (other.hasClientId()) {
                        bitField0_ |= 2;
                        clientId_ = other.clientId_;
                    }
                    if (other.hasClientSecret()) {
                        bitField0_ |= 4;
                        clientSecret_ = other.clientSecret_;
                    }
                    this.setUnknownFields(
                            this.getUnknownFields().concat(other.unknownFields));
                    return this;
                }

                /**
                 * Reports the same three-field requirement as OAuth.isInitialized, checked on the
                 * builder's current bits.
                 */
                public final boolean isInitialized() {
                    if (!hasAad()) {
                        return false;
                    }
                    if (!hasClientId()) {
                        return false;
                    }
                    if (!hasClientSecret()) {
                        return false;
                    }
                    return true;
                }

                public OAuth.Builder mergeFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    OAuth parsedMessage = null;
                    try {
                        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (OAuth) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                private Object aad_ = "";

                @Override
                public boolean hasAad() {
                    return ((bitField0_ & 1) == 1);
                }

                /**
                 * Same decode and cache rule as OAuth.getAad, applied to the builder's copy.
                 */
                @Override
                public String getAad() {
                    Object ref = aad_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            aad_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }

                @Override
                public ByteString
                getAadBytes() {
                    Object ref = aad_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        aad_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }

                /**
                 * Rejects null and stores the String form; an empty string still sets the presence
                 * bit.
                 */
                public OAuth.Builder setAad(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 1;
                    aad_ = value;
                    return this;
                }

                /**
                 * Drops the bit and restores the default instance's value, the empty string.
                 */
                public OAuth.Builder clearAad() {
                    bitField0_ = (bitField0_ & ~1);
                    aad_ = getDefaultInstance().getAad();
                    return this;
                }

                /**
                 * Stores the bytes without checking UTF-8; invalid bytes surface only when getAad
                 * decodes them.
                 */
                public OAuth.Builder setAadBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 1;
                    aad_ = value;
                    return this;
                }

                private Object clientId_ = "";

                @Override
                public boolean hasClientId() {
                    return ((bitField0_ & 2) == 2);
                }

                @Override
                public String getClientId() {
                    Object ref = clientId_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            clientId_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }

                @Override
                public ByteString
                getClientIdBytes() {
                    Object ref = clientId_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        clientId_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }

                /**
                 * Rejects null; stores the String and marks clientId present.
                 */
                public OAuth.Builder setClientId(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 2;
                    clientId_ = value;
                    return this;
                }

                public OAuth.Builder clearClientId() {
                    bitField0_ = (bitField0_ & ~2);
                    clientId_ = getDefaultInstance().getClientId();
                    return this;
                }

                public OAuth.Builder setClientIdBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 2;
                    clientId_ = value;
                    return this;
                }

                private Object clientSecret_ = "";

                @Override
                public boolean hasClientSecret() {
                    return ((bitField0_ & 4) == 4);
                }

                @Override
                public String getClientSecret() {
                    Object ref = clientSecret_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            clientSecret_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }

                @Override
                public ByteString
                getClientSecretBytes() {
                    Object ref = clientSecret_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        clientSecret_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }

                /**
                 * Rejects null; stores the String and marks clientSecret present.
                 */
                public OAuth.Builder setClientSecret(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 4;
                    clientSecret_ = value;
                    return this;
                }

                public OAuth.Builder clearClientSecret() {
                    bitField0_ = (bitField0_ & ~4);
                    clientSecret_ = getDefaultInstance().getClientSecret();
                    return this;
                }

                /**
                 * Stores the bytes unchecked, like setAadBytes.
                 */
                public OAuth.Builder setClientSecretBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 4;
                    clientSecret_ = value;
                    return this;
                }
            }

            static {
                defaultInstance = new OAuth(true);
                defaultInstance.initFields();
            }

        }

        /**
         * mailbox is a repeated string field, offered as a whole list, a count and indexed access
         * as String or bytes.
         */
        public interface OutlookOrBuilder extends MessageLiteOrBuilder {
            boolean hasUsername();

            String getUsername();

            ByteString
            getUsernameBytes();

            boolean hasPassword();

            String getPassword();

            ByteString
            getPasswordBytes();

            ProtocolStringList
            getMailboxList();

            int getMailboxCount();

            String getMailbox(int index);

            ByteString
            getMailboxBytes(int index);
        }

        /**
         * username and password are required; mailbox may hold any number of entries, including
         * none. Only username and password use presence bits.
         */
        public static final class Outlook extends GeneratedMessageLite implements OutlookOrBuilder {

            private Outlook(GeneratedMessageLite.Builder builder) {
                super(builder);
                this.unknownFields = builder.getUnknownFields();
            }

            private Outlook(boolean noInit) {
                this.unknownFields = ByteString.EMPTY;
            }

            private static final Outlook defaultInstance;

            public static Outlook getDefaultInstance() {
                return defaultInstance;
            }

            @Override
            public Outlook getDefaultInstanceForType() {
                return defaultInstance;
            }

            private final ByteString unknownFields;

            /**
             * Tags 10 and 18 fill username and password; each tag 26 appends one mailbox entry, so
             * entries keep their wire order.
             */
            private Outlook(CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                initFields();
                int mutable_bitField0_ = 0;
                ByteString.Output unknownFieldsOutput = ByteString.newOutput();
                CodedOutputStream unknownFieldsCodedOutput =
                        CodedOutputStream.newInstance(unknownFieldsOutput);
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                if (!parseUnknownField(input, unknownFieldsCodedOutput,
                                        extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {
                                ByteString bs = input.readBytes();
                                bitField0_ |= 1;
                                username_ = bs;
                                break;
                            }
                            case 18: {
                                ByteString bs = input.readBytes();
                                bitField0_ |= 2;
                                password_ = bs;
                                break;
                            }
                            case 26: {
                                ByteString bs = input.readBytes();
                                // Bit 4 of mutable_bitField0_ records that a fresh list was
                                // allocated for this parse. The first mailbox replaces the shared
                                // empty default list, so that shared list is never written to.
                                if ((mutable_bitField0_ & 4) != 4) {
                                    mailbox_ = new LazyStringArrayList();
                                    mutable_bitField0_ |= 4;
                                }
                                mailbox_.add(bs);
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(
                            e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    if ((mutable_bitField0_ & 4) == 4) {
                        // After parsing, the list is swapped for a read-only view. This happens in
                        // finally, so a partial message from a failed parse is wrapped the same
                        // way.
                        mailbox_ = mailbox_.getUnmodifiableView();
                    }
                    try {
                        unknownFieldsCodedOutput.flush();
                    } catch (IOException e) {

                    } finally {
                        this.unknownFields = unknownFieldsOutput.toByteString();
                    }
                    makeExtensionsImmutable();
                }
            }

            public static Parser<Outlook> PARSER =
                    new AbstractParser<Outlook>() {
                        public Outlook parsePartialFrom(
                                CodedInputStream input,
                                ExtensionRegistryLite extensionRegistry)
                                throws InvalidProtocolBufferException {
                            return new Outlook(input, extensionRegistry);
                        }
                    };

            @Override
            public Parser<Outlook> getParserForType() {
                return PARSER;
            }

            private int bitField0_;

            public static final int USERNAME_FIELD_NUMBER = 1;
            private Object username_;

            @Override
            public boolean hasUsername() {
                return ((bitField0_ & 1) == 1);
            }

            @Override
            public String getUsername() {
                Object ref = username_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        username_ = s;
                    }
                    return s;
                }
            }

            @Override
            public ByteString
            getUsernameBytes() {
                Object ref = username_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    username_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int PASSWORD_FIELD_NUMBER = 2;
            private Object password_;

            @Override
            public boolean hasPassword() {
                return ((bitField0_ & 2) == 2);
            }

            @Override
            public String getPassword() {
                Object ref = password_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        password_ = s;
                    }
                    return s;
                }
            }

            @Override
            public ByteString
            getPasswordBytes() {
                Object ref = password_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    password_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public static final int MAILBOX_FIELD_NUMBER = 3;
            /**
             * Each entry is stored as a String or ByteString and converted on access.
             */
            private LazyStringList mailbox_;

            @Override
            public ProtocolStringList
            getMailboxList() {
                return mailbox_;
            }

            @Override
            public int getMailboxCount() {
                return mailbox_.size();
            }

            @Override
            public String getMailbox(int index) {
                // Returns the entry as a String, decoding stored bytes as needed; an out-of-range
                // index throws IndexOutOfBoundsException.
                return mailbox_.get(index);
            }

            @Override
            public ByteString
            getMailboxBytes(int index) {
                return mailbox_.getByteString(index);
            }

            /**
             * Defaults are empty strings and the shared empty list, so getMailboxCount returns 0
             * on an absent list rather than failing.
             */
            private void initFields() {
                username_ = "";
                password_ = "";
                mailbox_ = LazyStringArrayList.EMPTY;
            }

            private byte memoizedIsInitialized = -1;

            /**
             * Only username and password are checked; an empty mailbox list still passes.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized == 1) return true;
                if (isInitialized == 0) return false;

                if (!hasUsername()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasPassword()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                memoizedIsInitialized = 1;
                return true;
            }

            public void writeTo(CodedOutputStream output)
                    throws IOException {
                getSerializedSize();
                if (((bitField0_ & 1) == 1)) {
                    output.writeBytes(1, getUsernameBytes());
                }
                if (((bitField0_ & 2) == 2)) {
                    output.writeBytes(2, getPasswordBytes());
                }
                // Each entry is written as its own field-3 record in list order; an empty list
                // writes nothing.
                for (int i = 0; i < mailbox_.size(); i++) {
                    output.writeBytes(3, mailbox_.getByteString(i));
                }
                output.writeRawBytes(unknownFields);
            }

            private int memoizedSerializedSize = -1;

            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) return size;

                size = 0;
                if (((bitField0_ & 1) == 1)) {
                    size += CodedOutputStream
                            .computeBytesSize(1, getUsernameBytes());
                }
                if (((bitField0_ & 2) == 2)) {
                    size += CodedOutputStream
                            .computeBytesSize(2, getPasswordBytes());
                }
                {
                    // Payload sizes are summed without tags, then one byte per entry is added,
                    // because tag 26 fits in a single byte. For example, mailboxes "a" and "bc"
                    // give (1+1) + (1+2) = 5, plus 2 tag bytes = 7.
                    int dataSize = 0;
                    for (int i = 0; i < mailbox_.size(); i++) {
                        dataSize += CodedOutputStream
                                .computeBytesSizeNoTag(mailbox_.getByteString(i));
                    }
                    size += dataSize;
                    size += 1 * getMailboxList().size();
                }
                size += unknownFields.size();
                memoizedSerializedSize = size;
                return size;
            }

            private static final long serialVersionUID = 0L;

            @Override
            protected Object writeReplace()
                    throws ObjectStreamException {
                return super.writeReplace();
            }

            public static Outlook parseFrom(
                    ByteString data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static Outlook parseFrom(
                    ByteString data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static Outlook parseFrom(byte[] data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static Outlook parseFrom(
                    byte[] data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static Outlook parseFrom(InputStream input)
                    throws IOException {
                return PARSER.parseFrom(input);
            }

            public static Outlook parseFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static Outlook parseDelimitedFrom(InputStream input)
                    throws IOException {
                return PARSER.parseDelimitedFrom(input);
            }

            public static Outlook parseDelimitedFrom(
                    InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            public static Outlook parseFrom(CodedInputStream input)
                    throws IOException {
                return PARSER.parseFrom(input);
            }

            public static Outlook parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static Outlook.Builder newBuilder() {
                return Outlook.Builder.create();
            }

            @Override
            public Outlook.Builder newBuilderForType() {
                return newBuilder();
            }

            public static Outlook.Builder newBuilder(Outlook prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            public Outlook.Builder toBuilder() {
                return newBuilder(this);
            }

            /**
             * Bit 4 of bitField0_ means mailbox_ is a mutable list owned by this builder. When the
             * bit is clear, the list may be shared with a message or with the empty default and
             * must be copied before any edit.
             */
            public static final class Builder extends
                    GeneratedMessageLite.Builder<
                            Outlook, Outlook.Builder>
                    implements OutlookOrBuilder {
                private int bitField0_;

                private Builder() {
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                }

                private static Outlook.Builder create() {
                    return new Outlook.Builder();
                }

                @Override
                public Outlook.Builder clear() {
                    // Resets both strings, switches back to the shared empty list and clears all
                    // three bits.
                    super.clear();
                    username_ = "";
                    bitField0_ = (bitField0_ & ~1);
                    password_ = "";
                    bitField0_ = (bitField0_ & ~2);
                    mailbox_ = LazyStringArrayList.EMPTY;
                    bitField0_ = (bitField0_ & ~4);
                    return this;
                }

                @Override
                public Outlook.Builder clone() {
                    return create().mergeFrom(buildPartial());
                }

                @Override
                public Outlook getDefaultInstanceForType() {
                    return Outlook.getDefaultInstance();
                }

                @Override
                public Outlook build() {
                    Outlook result = buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                /**
                 * Copies username and password with their bits; the message's own bitField0_ never
                 * carries bit 4.
                 */
                @Override
                public Outlook buildPartial() {
                    Outlook result = new Outlook(this);
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if (((from_bitField0_ & 1) == 1)) {
                        to_bitField0_ |= 1;
                    }
                    result.username_ = username_;
                    if (((from_bitField0_ & 2) == 2)) {
                        to_bitField0_ |= 2;
                    }
                    result.password_ = password_;
                    // If this builder owns a mutable list, the message gets a read-only view and
                    // bit 4 is cleared. The next edit on the builder then copies the list instead
                    // of changing the built message's entries.
                    if (((bitField0_ & 4) == 4)) {
                        mailbox_ = mailbox_.getUnmodifiableView();
                        bitField0_ = (bitField0_ & ~4);
                    }
                    result.mailbox_ = mailbox_;
                    result.bitField0_ = to_bitField0_;
                    return result;
                }

                /**
                 * username and password present in the other message overwrite this builder's
                 * values; mailbox entries are appended after the existing ones.
                 */
                public Outlook.Builder mergeFrom(Outlook other) {
                    if (other == Outlook.getDefaultInstance())
                        return this;
                    if (other.hasUsername()) {
                        bitField0_ |= 1;
                        username_ = other.username_;
                    }
                    if (other.hasPassword()) {
                        bitField0_ |= 2;
                        password_ = other.password_;
                    }
                    if (!other.mailbox_.isEmpty()) {
                        // With no entries of its own, the builder adopts the other list by
                        // reference and clears bit 4, deferring the copy to the next edit.
                        // Otherwise it copies and appends, so ["a"] merged with ["b","c"] gives
                        // ["a","b","c"].
                        if (mailbox_.isEmpty()) {
                            mailbox_ = other.mailbox_;
                            bitField0_ = (bitField0_ & ~4);
                        } else {
                            ensureMailboxIsMutable();
                            mailbox_.addAll(other.mailbox_);
                        }

                    }
                    this.setUnknownFields(
                            this.getUnknownFields().concat(other.unknownFields));
                    return this;
                }

                /**
                 * Matches Outlook.isInitialized: username and password bits must be set, and
                 * mailbox is not checked.
                 */
                public final boolean isInitialized() {
                    if (!hasUsername()) {
                        return false;
                    }
                    if (!hasPassword()) {
                        return false;
                    }
                    return true;
                }

                public Outlook.Builder mergeFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws IOException {
                    Outlook parsedMessage = null;
                    try {
                        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        // The partial message from a failed parse is merged in the finally block
                        // before the exception propagates.
                        parsedMessage = (Outlook) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                private Object username_ = "";

                @Override
                public boolean hasUsername() {
                    return ((bitField0_ & 1) == 1);
                }

                @Override
                public String getUsername() {
                    Object ref = username_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            username_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }

                @Override
                public ByteString
                getUsernameBytes() {
                    Object ref = username_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        username_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }

                /**
                 * Rejects null and marks username present, even for an empty string.
                 */
                public Outlook.Builder setUsername(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 1;
                    username_ = value;
                    return this;
                }

                public Outlook.Builder clearUsername() {
                    bitField0_ = (bitField0_ & ~1);
                    // Drops the bit and restores the default instance's empty username.
                    username_ = getDefaultInstance().getUsername();
                    return this;
                }

                /**
                 * Stores the bytes without checking UTF-8.
                 */
                public Outlook.Builder setUsernameBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 1;
                    username_ = value;
                    return this;
                }

                private Object password_ = "";

                @Override
                public boolean hasPassword() {
                    return ((bitField0_ & 2) == 2);
                }

                @Override
                public String getPassword() {
                    Object ref = password_;
                    if (!(ref instanceof String)) {
                        ByteString bs = (ByteString) ref;
                        String s = bs.toStringUtf8();
                        if (bs.isValidUtf8()) {
                            password_ = s;
                        }
                        return s;
                    } else {
                        return (String) ref;
                    }
                }

                @Override
                public ByteString
                getPasswordBytes() {
                    Object ref = password_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        password_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }

                /**
                 * Rejects null and marks password present.
                 */
                public Outlook.Builder setPassword(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 2;
                    password_ = value;
                    return this;
                }

                public Outlook.Builder clearPassword() {
                    bitField0_ = (bitField0_ & ~2);
                    password_ = getDefaultInstance().getPassword();
                    return this;
                }

                /**
                 * Stores the bytes without checking UTF-8.
                 */
                public Outlook.Builder setPasswordBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 2;
                    password_ = value;
                    return this;
                }

                private LazyStringList mailbox_ = LazyStringArrayList.EMPTY;

                /**
                 * Copy on write: the first edit after sharing or clearing copies the current
                 * entries into a new list and sets bit 4; later edits reuse that list.
                 */
                private void ensureMailboxIsMutable() {
                    if ((bitField0_ & 4) != 4) {
                        mailbox_ = new LazyStringArrayList(mailbox_);
                        bitField0_ |= 4;
                    }
                }

                @Override
                public ProtocolStringList
                getMailboxList() {
                    // Returns a read-only view, so callers cannot change the builder's list
                    // through it.
                    return mailbox_.getUnmodifiableView();
                }

                @Override
                public int getMailboxCount() {
                    return mailbox_.size();
                }

                @Override
                public String getMailbox(int index) {
                    return mailbox_.get(index);
                }

                @Override
                public ByteString
                getMailboxBytes(int index) {
                    return mailbox_.getByteString(index);
                }

                /**
                 * Rejects null and replaces the entry at index after making the list mutable; an
                 * out-of-range index throws.
                 */
                public Outlook.Builder setMailbox(
                        int index, String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMailboxIsMutable();
                    mailbox_.set(index, value);
                    return this;
                }

                /**
                 * Rejects null and appends after making the list mutable.
                 */
                public Outlook.Builder addMailbox(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMailboxIsMutable();
                    mailbox_.add(value);
                    return this;
                }

                public Outlook.Builder addAllMailbox(
                        Iterable<String> values) {
                    // Makes the list mutable, then hands each value to the library helper, which
                    // adds them in iteration order.
                    ensureMailboxIsMutable();
                    AbstractMessageLite.Builder.addAll(
                            values, mailbox_);
                    return this;
                }

                /**
                 * Switches back to the shared empty list and clears bit 4, so the next add starts
                 * a fresh copy.
                 */
                public Outlook.Builder clearMailbox() {
                    mailbox_ = LazyStringArrayList.EMPTY;
                    bitField0_ = (bitField0_ & ~4);
                    return this;
                }

                /**
                 * Appends raw bytes without checking UTF-8; they are decoded when read through
                 * getMailbox.
                 */
                public Outlook.Builder addMailboxBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMailboxIsMutable();
                    mailbox_.add(value);
                    return this;
                }
            }

            static {
                // Builds the shared default Outlook with the no-init constructor and then applies
                // the empty defaults.
                defaultInstance = new Outlook(true);
                defaultInstance.initFields();
            }

        }

    }

}
