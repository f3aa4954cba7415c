/*
 * Prepares and protects PrimaryProtocol requests. When the backup repository is a SaaS repository,
 * it rewrites a request to be proxied to a Java transporter endpoint. It signs requests and proxy
 * endpoints with HMAC-SHA512 over the product name plus request data, and converts requests to and
 * from Base64 text. Request builders are changed in place, and signRequest signs whatever command
 * and fields are present when it is called, so changing a request after signing leaves a token
 * computed over the earlier content.
 */
package com.ralvidex.nbr.controller.utils;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Mac;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public final class ProtobufRequestUtils {

    /**
     * Name-based UUID derived from the jar file name, so every run and every request get the same
     * endpoint id.
     */
    private static final String JAVA_ENDPOINT_UUID = UUID.nameUUIDFromBytes("transporter-0.1.0.jar".getBytes(StandardCharsets.UTF_8)).toString();

    private ProtobufRequestUtils() {
    }

    /**
     * Only SaaS repositories get the Java endpoint; a null repository leaves the request
     * untouched.
     */
    public static void addJavaEndpointIfNeeded(PluginBackupRepository br, PrimaryProtocol.Request.Builder requestBuilder,
                                               JvmArgumentsProvider jvmArgumentsProvider, Transporter transporter,
                                               int entryTypeId) {
        if (Objects.nonNull(br) && br.getDataStorageType() == RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY) {
            addJavaEndpoint(requestBuilder, jvmArgumentsProvider, transporter, entryTypeId);
        }
    }

    private static void addJavaEndpoint(PrimaryProtocol.Request.Builder requestBuilder, JvmArgumentsProvider jvmArgumentsProvider,
                                        Transporter transporter, int entryTypeId) {
        boolean debugMode = transporter.getInfo().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG;
        PrimaryProtocol.Request.JavaEndpoint.Builder javaEndpoint = newJavaEndpoint(jvmArgumentsProvider, debugMode);
        // The same endpoint settings are attached to both source and target.
        requestBuilder.setSource(requestBuilder.getSource().toBuilder().setJava(javaEndpoint));
        requestBuilder.setTarget(requestBuilder.getTarget().toBuilder().setJava(javaEndpoint));

        // An entry type already present in the request's Java section takes precedence over the
        // argument; 0 counts as unset.
        int currentEntryTypeId = requestBuilder.getJava().getEntryType();
        if (currentEntryTypeId != 0) {
            entryTypeId = currentEntryTypeId;
        }

        // The original command is kept as the Java section's action, while the top-level command
        // below is replaced by the proxy command.
        requestBuilder.setJava(requestBuilder.getJava().toBuilder()
                .setAction(requestBuilder.getCommand())
                .setType(getType(entryTypeId))
                .setEntryType(entryTypeId));
        requestBuilder.setCommand(PrimaryProtocolExtender.Command.PROXY_JAVA_TRANSPORTER.getCode());

        if (debugMode) {
            enableDebug(requestBuilder);
        }
    }

    /**
     * Only the repository entry type has a protocol type; every other id maps to UNKNOWN.
     */
    private static JavaProtocol.Type getType(int entryTypeId) {
        if (Objects.equals(JavaProtocolExtender.EntryType.REPOSITORY.getId(), entryTypeId)) {
            return JavaProtocol.Type.REPOSITORY;
        }
        return JavaProtocol.Type.UNKNOWN;
    }

    private static PrimaryProtocol.Request.JavaEndpoint.Builder newJavaEndpoint(JvmArgumentsProvider jvmArgumentsProvider,
                                                                                boolean debugMode) {
        Collection<String> jvmArguments = jvmArgumentsProvider.getJvmArguments(debugMode);
        long jvmRamRequirements = jvmArgumentsProvider.getJvmRamRequirement();
        return PrimaryProtocol.Request.JavaEndpoint
                .newBuilder()
                .setId(JAVA_ENDPOINT_UUID)
                .setJarFile("transporter-0.1.0.jar")
                .addAllJvmArguments(jvmArguments)
                .setJvmRamRequirement(jvmRamRequirements);
    }

    private static void enableDebug(PrimaryProtocol.Request.Builder request) {
        // ORs in the debug bit, keeping any flags already set.
        request.setFlags(request.getFlags() | PrimaryProtocolExtender.debugLogFlag());
    }

    /**
     * The MAC always starts with the product name bytes. Transporter-style EXECUTE requests and
     * agent-style requests sign the whole serialized request. Other transporter commands sign the
     * request id followed by the command as four bytes. A style matching neither branch, or an
     * IllegalStateException from the MAC, leaves the token null and raises INTERNAL_ERROR.
     */
    public static void signRequest(PrimaryProtocolExtender.SignatureStyle style,
                                   PrimaryProtocol.Request.Builder request, byte[] key) throws ActionException {
        byte[] token = null;
        byte[] tag = PluginInfoService.getService().getProductName().getBytes();
        try {
            Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);

            if (PrimaryProtocolExtender.SignatureStyle.TRANSPORTER_SIGNATURE == style) {
                int command = request.getCommand();
                if (PrimaryProtocolExtender.Command.EXECUTE.getCode() == command) {
                    hmac.update(tag);
                    // The serialized bytes include any token already set on the builder.
                    token = hmac.doFinal(request.build().toByteArray());
                } else {
                    // Bytes go least significant first: command 0x105 becomes 05 01 00 00.
                    byte[] uint32LittleEndian = new byte[4];
                    for (int i = 0; i < 4; ++i) {
                        uint32LittleEndian[i] = (byte) (command & 0xFF);
                        command >>= 8;
                    }
                    hmac.update(tag);
                    hmac.update(request.getId().getBytes());
                    token = hmac.doFinal(uint32LittleEndian);
                }
            } else if (PrimaryProtocolExtender.SignatureStyle.AGENT_SIGNATURE == style) {
                hmac.update(tag);
                token = hmac.doFinal(request.build().toByteArray());
            }
        } catch (IllegalStateException ignore) {
        }
        if (null != token) {
            request.setToken(ByteString.copyFrom(token));
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Signs the proxy id and port with the same product-name prefix and returns a builder whose
     * only set field is the token.
     */
    public static PrimaryProtocol.Request.ProxyEndpoint.Builder signedProxy(String proxyId, int proxyPort,
                                                                            byte[] key) throws ActionException {
        byte[] token = null;
        byte[] tag = PluginInfoService.getService().getProductName().getBytes();
        try {
            Mac hmac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, key);

            int port = proxyPort;
            // Bytes go least significant first, as in signRequest: port 8443 (0x20FB) gives FB 20
            // 00 00.
            byte[] uint32BigEndian = new byte[4];
            for (int i = 0; i < 4; ++i) {
                uint32BigEndian[i] = (byte) (port & 0xFF);
                port >>= 8;
            }

            hmac.update(tag);
            hmac.update(proxyId.getBytes());
            token = hmac.doFinal(uint32BigEndian);
        } catch (IllegalStateException ignore) {
        }

        if (null != token) {
            return PrimaryProtocol.Request.ProxyEndpoint.newBuilder()
                    .setToken(ByteString.copyFrom(token));
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Uses the standard Base64 alphabet with padding; decodeRequest reverses it.
     */
    public static String encodeRequest(PrimaryProtocol.Request.Builder request) {
        return Base64.getEncoder().encodeToString(request.build().toByteArray());
    }

    /**
     * Malformed Base64 raises IllegalArgumentException and malformed protobuf bytes raise
     * InvalidProtocolBufferException, both passed on through the throws clause.
     */
    public static PrimaryProtocol.Request.Builder decodeRequest(String encodedRequest) throws Exception {
        final byte[] requestBytes = Base64.getDecoder().decode(encodedRequest);
        return PrimaryProtocol.Request.parseFrom(requestBytes).toBuilder();
    }
}
