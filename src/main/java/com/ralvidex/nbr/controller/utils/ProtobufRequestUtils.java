/*
 * Builds, signs and serializes protocol requests. Signing uses HMAC-SHA-512 keyed by the caller's
 * key: the product name bytes go in first, then either the whole serialized request or the request
 * id followed by the command. The setup methods fill cipher parameters (master key hash, backup
 * token and per-disk id/tag tokens) into endpoint builders and attach those endpoints to the
 * request builder. In protobuf, setting a field from a builder builds that builder at the time of
 * the call, so an endpoint must be complete before it is passed in.
 */
package com.ralvidex.nbr.controller.utils;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.Endpoint.CipherParams;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.Base64;
import java.util.Objects;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Holds only static helpers and no state.
 */
public final class ProtobufRequestUtils {

    /**
     * Returns true only for a non-null key with at least one byte; new byte[0] gives false.
     */
    public static boolean hasUsableKey(byte[] key) {
        return (null != key) && (0 < key.length);
    }

    /**
     * Picks what to MAC from the style; any other style, null included, leaves token null and ends
     * in ActionException INTERNAL_ERROR.
     */
    public static void signRequest(PrimaryProtocolExtender.SignatureStyle style,
                                   PrimaryProtocol.Request.Builder request,
                                   byte[] key)
            throws ActionException {

        byte[] token = null;
        // getBytes() uses the platform default charset, so both signing sides must produce the
        // same name bytes for tokens to match.
        byte[] tag = PluginInfoService.getService().getProductName().getBytes();

        try {
            final Mac algorithm = HmacUtils.getInitializedMac(
                    HmacAlgorithms.HMAC_SHA_512,
                    key);

            if (PrimaryProtocolExtender.SignatureStyle.TRANSPORTER_SIGNATURE == style) {

                final int command = request.getCommand();

                // EXECUTE signs the full serialized request, so any field changed after this call
                // no longer matches the token; a token already present on the builder is part of
                // the signed bytes.
                if (PrimaryProtocolExtender.Command.EXECUTE.getCode() == command) {
                    algorithm.update(tag);

                    token = algorithm.doFinal(request.build().toByteArray());

                } else {

                    // Sign the tag, the request id and the command as a little-endian uint32 //

                    final byte[] uint32LittleEndian = new byte[Integer.BYTES];
                    // Writes the lowest byte first: command 0x0102 gives 02 01 00 00. The shift
                    // keeps the sign, but only four bytes are taken, so a negative command is
                    // stored as its two's complement.
                    for (int i = 0, commandTemp = command; (i < Integer.BYTES); i++, commandTemp >>= Byte.SIZE) {
                        uint32LittleEndian[i] = (byte)(commandTemp & 0xFF);
                    }

                    algorithm.update(tag);

                    // NB! "id" value can be absent
                    algorithm.update(request.getId().getBytes());

                    // doFinal(data) adds the four command bytes and completes the MAC, so the
                    // token covers tag, then id bytes, then command.
                    token = algorithm.doFinal(uint32LittleEndian);
                }

            } else if (PrimaryProtocolExtender.SignatureStyle.AGENT_SIGNATURE == style) {

                algorithm.update(tag);

                token = algorithm.doFinal(request.build().toByteArray());
            }

        } catch (IllegalStateException ise) {
            // token stays null and is reported below
        }

        // setToken replaces any token already on the builder.
        if (null != token) {
            request.setToken(ByteString.copyFrom(token));
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Uses the same tag, id, command scheme as the non-EXECUTE transporter branch, but returns a
     * new ProxyEndpoint builder that carries only the token; id must be non-null because its bytes
     * are read directly.
     */
    public static PrimaryProtocol.Request.ProxyEndpoint.Builder signedProxy(
            final String id,
            final int command,
            final byte[] key) throws ActionException {

        byte[] token = null;
        byte[] tag = PluginInfoService.getService().getProductName().getBytes();

        try {
            final Mac algorithm = HmacUtils.getInitializedMac(
                    HmacAlgorithms.HMAC_SHA_512,
                    key);

            final byte[] uint32BigEndian = new byte[Integer.BYTES];
            // Bytes are written lowest first, the same order as in signRequest: command 3 gives 03
            // 00 00 00.
            for (int i = 0, commandTemp = command; (i < Integer.BYTES); i++, commandTemp >>= Byte.SIZE) {
                uint32BigEndian[i] = (byte)(commandTemp & 0xFF);
            }

            algorithm.update(tag);
            algorithm.update(id.getBytes());

            token = algorithm.doFinal(uint32BigEndian);

        } catch (IllegalStateException ise) {
            // token stays null and is reported below
        }

        if (null != token) {
            return PrimaryProtocol.Request.ProxyEndpoint.newBuilder().setToken(ByteString.copyFrom(token));
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Serializes the builder's current state with the standard Base64 alphabet and padding;
     * decodeRequest reverses it.
     */
    public static String encodeRequest(PrimaryProtocol.Request.Builder request) {

        return Base64.getEncoder()
                .encodeToString(request.build().toByteArray());
    }

    /**
     * Malformed Base64 fails in the decoder with IllegalArgumentException, and bad protobuf bytes
     * fail in parseFrom; both reach the caller. The result is a new, editable builder.
     */
    public static PrimaryProtocol.Request.Builder decodeRequest(final String encodedRequest)
            throws Exception {

        final byte[] requestBytes = Base64.getDecoder().decode(encodedRequest);
        return PrimaryProtocol.Request.parseFrom(requestBytes).toBuilder();
    }

    public static void setupBackupCipherParams(JobTicket ticket,
                                               ExecutionState<?> executionState,
                                               PrimaryProtocol.Request.Endpoint.Builder source,
                                               PrimaryProtocol.Request.Endpoint.Builder target,
                                               PrimaryProtocol.Request.Builder requestBuilder,
                                               String backupId) {
        // The master key is the ticket's encryption hash, so the ticket must carry encryption
        // info; the backup token is the given backupId.
        CipherParams.Builder cipherInfoBuilder =
                CipherParams.newBuilder()
                        .setMasterkey(ticket.getBackupEncryptionInfo().getHash())
                        .setBackupToken(backupId);
        // Disk tokens follow the iteration order of the disk state map; a tag of -1 marks a disk
        // that gets no token.
        for (DiskState dk : executionState.getCurrentDisksState().values()) {
            if (dk.getTag() == -1) {
                continue; // skip disks without a tag
            }
            var diskToken = createDiskToken(dk.getUuid(), dk.getTag());
            cipherInfoBuilder.addDisks(diskToken);
        }

        // Setting cipher params for source
        source.setCipher(cipherInfoBuilder);
        // Building request
        requestBuilder.setSource(source);
    }

    /**
     * Source cipher params are built exactly as for a backup; the target also receives them only
     * when the ticket has an encrypted source and re-encrypts.
     */
    public static void setupBackupCopyCipherParams(JobTicket ticket,
                                                   ExecutionState<?> executionState,
                                                   PrimaryProtocol.Request.Endpoint.Builder source,
                                                   PrimaryProtocol.Request.Endpoint.Builder target,
                                                   PrimaryProtocol.Request.Builder requestBuilder,
                                                   String backupId) {
        CipherParams.Builder cipherInfoBuilder =
                CipherParams.newBuilder()
                        .setMasterkey(ticket.getBackupEncryptionInfo().getHash())
                        .setBackupToken(backupId);
        for (DiskState dk : executionState.getCurrentDisksState().values()) {
            if (dk.getTag() == -1) {
                continue; // skip disks without a tag
            }
            var diskToken = createDiskToken(dk.getUuid(), dk.getTag());
            cipherInfoBuilder.addDisks(diskToken);
        }

        final var hasEncryptedSource = ticket.hasEncryptedSource();
        // A re-encrypted source also gets cipher params on the target, keyed by the source backup id when known
        if (hasEncryptedSource && ticket.isReEncrypt()) {
            // build().toBuilder() makes an independent copy, so a new target token leaves the
            // source token alone. With backupId "B" and source backup id "S", the target gets "S"
            // and the source keeps "B".
            var targetCipherInfoBuilder = cipherInfoBuilder.build().toBuilder();
            // Without a source backup id, the target keeps backupId as its token.
            if (source.hasBackup() && source.getBackup().hasId()) {
                targetCipherInfoBuilder.setBackupToken(source.getBackup().getId());
            }
            target.setCipher(targetCipherInfoBuilder);
            // Only this branch attaches the target; otherwise neither the target nor the request's
            // target field changes.
            requestBuilder.setTarget(target);
        }

        // Setting cipher params for source
        source.setCipher(cipherInfoBuilder);
        // Building request
        requestBuilder.setSource(source);
    }

    /**
     * Recovery puts cipher params on the target instead of the source, and also copies backupInfo
     * into the target's backup field.
     */
    public static void setupRecoveryCipherParams(JobTicket ticket,
                                                 ExecutionState<?> executionState,
                                                 PrimaryProtocol.Request.Endpoint.Builder target,
                                                 PrimaryProtocol.Request.Builder requestBuilder,
                                                 PrimaryProtocol.Request.BackupInfo backupInfo) {
        var cipherInfoBuilder = setupCipherParams(ticket, executionState, backupInfo);
        // Setting cipher params for target
        target.setCipher(cipherInfoBuilder).setBackup(backupInfo.toBuilder());
        // Building request
        requestBuilder.setTarget(target);
    }

    /**
     * Returns the filled builder without attaching it anywhere; the backup token comes from
     * backupInfo's id.
     */
    public static CipherParams.Builder setupCipherParams(
            JobTicket ticket,
            ExecutionState<?> executionState,
            PrimaryProtocol.Request.BackupInfo backupInfo) {
        CipherParams.Builder cipherInfoBuilder =
                CipherParams.newBuilder()
                        .setMasterkey(ticket.getBackupEncryptionInfo().getHash())
                        .setBackupToken(backupInfo.getId());
        for (DiskState dk : executionState.getCurrentDisksState().values()) {
            if (dk.getTag() == -1) {
                continue; // skip disks without a tag
            }
            var diskToken = createDiskToken(dk.getUuid(), dk.getTag());
            cipherInfoBuilder.addDisks(diskToken);
        }
        return cipherInfoBuilder;
    }

    public static void setupRecoverySessionCipherParams(
            PrimaryProtocol.Request.Builder requestBuilder,
            BackupEncryptionInfo backupEncryptionInfo
    ) {
        // A null or disabled encryption info leaves the request and its flags untouched.
        if (Objects.nonNull(backupEncryptionInfo) && backupEncryptionInfo.isUseBackupEncryption()) {
            int flags = requestBuilder.getFlags();
            // OR keeps the bits already set on the request.
            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();

            CipherParams.Builder cipherInfoBuilder =
                    CipherParams.newBuilder()
                            .setMasterkey(backupEncryptionInfo.getHash())
                            .setBackupToken(backupEncryptionInfo.getBackupId());
            // Disks come from the encryption info itself, and every disk is added, with no tag
            // filtering.
            for (BackupEncryptionInfo.DiskToken dk : backupEncryptionInfo.getDisks()) {
                var diskToken = createDiskToken(dk.getDiskId(), dk.getTag());
                cipherInfoBuilder.addDisks(diskToken);
            }

            // toBuilder() on the current source keeps its other fields and replaces only the
            // cipher.
            requestBuilder.setSource(
                    requestBuilder.getSource().toBuilder().setCipher(cipherInfoBuilder));
            requestBuilder.setFlags(flags);
        }
    }

    /**
     * Same as the recovery session setup, but it also ORs in the compression flag and takes disks
     * from the request's own disk list. Disks must therefore be added before this call; an empty
     * list yields no disk tokens.
     */
    public static void setupBackupExportCipherParams(
            PrimaryProtocol.Request.Builder requestBuilder,
            BackupEncryptionInfo backupEncryptionInfo
    ) {
        if (Objects.nonNull(backupEncryptionInfo) && backupEncryptionInfo.isUseBackupEncryption()) {
            int flags = requestBuilder.getFlags();
            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();
            flags |= backupEncryptionInfo.getCompressionFlag();

            CipherParams.Builder cipherInfoBuilder =
                    CipherParams.newBuilder()
                            .setMasterkey(backupEncryptionInfo.getHash())
                            .setBackupToken(backupEncryptionInfo.getBackupId());
            for (PrimaryProtocol.Request.DisksPair dk : requestBuilder.getDisksList()) {
                var diskToken = createDiskToken(dk.getId(), dk.getTag());
                cipherInfoBuilder.addDisks(diskToken);
            }

            requestBuilder.setSource(
                    requestBuilder.getSource().toBuilder().setCipher(cipherInfoBuilder));
            requestBuilder.setFlags(flags);
        }
    }
    /**
     * Returns a fresh builder with no validation of the id or tag.
     */
    private static CipherParams.DiskToken.Builder createDiskToken(String diskId, int tag) {
        final var diskToken = CipherParams.DiskToken.newBuilder();
        diskToken.setId(diskId);
        diskToken.setTag(tag);
        return diskToken;
    }

}
