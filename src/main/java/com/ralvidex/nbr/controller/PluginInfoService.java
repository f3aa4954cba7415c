/*
 * Holds a per-thread plugin context (loggers, a log prefix, and the product metadata, localization
 * and settings services) and routes log output and JSON dumps through it. Callers get the current
 * thread's instance from getService, wire services with the chaining setters, then log through
 * debug, info, warn or error with a Component whose marker tags each message. Debug output falls
 * back to a separate dump logger when debug is off for that marker. Protocol requests, responses
 * and arbitrary objects are serialized with Gson; credential fields are dropped and secret values
 * masked unless the log service enables password logging. The settings and metadata accessors
 * delegate to the injected services and return defaults or throw when a service is absent.
 */
package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

@SuppressWarnings("WeakerAccess")
public class PluginInfoService {

    /**
     * Each constant builds an SLF4J marker from its display string, so a logging backend can
     * filter or route output per subsystem; debug output checks the marker, so debug can be
     * enabled for one component alone.
     */
    public static enum Component {
        GENERAL("Controller"),
        WSDK("VMware"),
        TRANSPORTER("Transporter"),
        FLR("Flr"),
        SSH("SSH"),
        AWS("Amazon"),
        HYPERV("Hyper-V"),
        VIRTUAL_MOUNT("Virtual Mount"),
        BACKUP_EXPORT("Backup export"),
        PHYSICAL("Physical"),
        NUTANIX("Nutanix"),
        NAS("Nas"),
        REALTIME_REPLICATION("Realtime replication"),
        IOFILTER("IOFilter"),
        PROXMOX("Proxmox"),
        VME("VME");

        private final Marker marker;

        Component(String name) {
            marker = MarkerFactory.getMarker(name);
        }
    }


    /**
     * Keys exactly as they appear in the Gson output (Java field names, hence the trailing
     * underscore); getObjectDump masks their string values when passwords are not logged.
     */
    private static final String[] MASKED_SECRET_FIELDS = {"masterkey_", "clientSecret_"};
    private static final String SENSITIVE_STRING = "[*********]";
    private static final String BACKUP_ENCRYPTION_ATTRIBUTE = "backupEncryptionInfo";

    private Logger logger;
    private Logger loggerDump;
    private LogService logService;
    private String logPrefix = "";
    private ProductMetadataService metadataService;
    private LocalizationService localizationService;
    private SettingsService settingsService;

    /**
     * Each thread lazily gets its own instance on first getService. A child thread inherits the
     * parent's reference, not a copy, so setters called from either thread affect both.
     */
    private static final InheritableThreadLocal<PluginInfoService> service
            = new InheritableThreadLocal<PluginInfoService>() {
        @Override
        protected PluginInfoService initialValue() {
            return new PluginInfoService();
        }
    };

    /**
     * Nulls are written so unset fields still appear, HTML characters stay unescaped for readable
     * logs, and ByteString values are written as UTF-8 text; the flag only chooses which field
     * prefixes the exclusion strategy drops.
     */
    private static Gson createDumpGson(boolean logPasswords) {
        return new GsonBuilder()
                .serializeNulls()
                .disableHtmlEscaping()
                .registerTypeHierarchyAdapter(ByteString.class, new ByteStringTypeAdapter().nullSafe())
                .setExclusionStrategies(new GeneratedFieldsExclusionStrategy(logPasswords))
                .create();
    }

    /**
     * Both variants are built once and shared across threads, which Gson instances allow; dumpGson
     * picks one per call.
     */
    private static final Gson generatedFieldsExclusionGson = createDumpGson(false);
    private static final Gson generatedFieldsWithPasswordsGson = createDumpGson(true);

    private static Gson dumpGson(boolean logPasswords) {
        return logPasswords ? generatedFieldsWithPasswordsGson : generatedFieldsExclusionGson;
    }

    /**
     * Bounds for getTransporterBackupReadResendCount: 2 when no settings service is set, and never
     * more than 5.
     */
    final static int DEFAULT_BACKUP_READ_RESENDS = 2;
    final static int MAX_BACKUP_READ_RESENDS = 5;

    /**
     * Same setup as the non-password dump serializer plus pretty printing, so credential-prefixed
     * fields are also omitted from rewritten recovery-point metadata.
     */
    private static final Gson gsonWithPrettyFormat = new GsonBuilder()
                    .serializeNulls()
                    .disableHtmlEscaping()
                    .registerTypeHierarchyAdapter(ByteString.class, new ByteStringTypeAdapter().nullSafe())
                    .setExclusionStrategies(new GeneratedFieldsExclusionStrategy(false))
                    .setPrettyPrinting()
                    .create();

    public static PluginInfoService getService() {
        return service.get();
    }

    /**
     * Drops this thread's instance; the next getService on the thread creates a fresh one with no
     * logger or services.
     */
    public static void removeService() {
        service.remove();
    }

    public PluginInfoService() {
    }

    /**
     * A named logger is tried first; the default logger is used when no name is given or the
     * lookup returns null, but only if no logger is already set. Any Throwable during lookup
     * leaves logger null, which turns off info, warn and error output and sends debug to the dump
     * logger. The dump logger is not cleared in either null branch.
     */
    public PluginInfoService setLogService(final LogService logService, final String logName) {
        this.logService = logService;
        try {
            if (null != logService) {
                if (null != logName) {
                    this.logger = logService.getLoggerFactory().getLogger(logName);
                }
                if (null == this.logger) {
                    this.logger = logService.getDefaultLogger();
                }
                this.loggerDump = logService.getLoggerDump();
            } else {
                this.logger = null;
            }
        } catch (Throwable ex) {
            this.logger = null;
        }

        return this;
    }

    public LogService getLogService() {
        return logService;
    }

    public PluginInfoService setLogPrefix(final String logPrefix) {
        this.logPrefix = logPrefix != null ? logPrefix : "";
        return this;
    }

    public String getLogPrefix() {
        return logPrefix;
    }

    /**
     * MessageFormat runs only when arguments are present, so a format with no arguments keeps its
     * braces and single quotes literally. Example: "Loaded {0} disks" with [3] gives "Loaded 3
     * disks"; with arguments, MessageFormat quoting rules apply to apostrophes.
     */
    private static String renderString(String format, Object[] arguments) {
        return (arguments != null && arguments.length != 0) ? MessageFormat.format(format, arguments) : format;
    }

    /* Debug output methods */

    public void debug(Component component, final String format, Object... arguments) {
        // When there is no logger or debug is disabled for this marker, the message goes to the
        // dump logger instead of being dropped.
        if (null != this.logger && this.logger.isDebugEnabled(component.marker) ) {
            this.logger.debug(component.marker, logPrefix + renderString(format, arguments));
        } else {
            dump(component, format, arguments);
        }
    }

    public void debug(Component component, final Throwable th) {
        if (null != this.logger && this.logger.isDebugEnabled(component.marker) ) {
            // A throwable without a message produces the prefix followed by the text "null".
            this.logger.debug(component.marker, logPrefix + th.getMessage(), th);
        } else {
            dump(component, th);
        }
    }

    public void debug(Component component, final String message, final Throwable th) {
        if (null != this.logger && this.logger.isDebugEnabled(component.marker) ) {
            this.logger.debug(component.marker, logPrefix + message, th);
        } else {
            dump(component, message, th);
        }
    }

    public void debug(Component component, final PrimaryProtocol.Request.Builder request) {
        if (null != this.logger && this.logger.isDebugEnabled(component.marker) ) {
            this.logger.debug(component.marker, logPrefix + getRequestDump(request));
        } else {
            dump(component, request);
        }
    }

    public void debug(Component component, final PrimaryProtocol.Status response) {
        if (null != this.logger && this.logger.isDebugEnabled(component.marker) ) {
            this.logger.debug(component.marker, logPrefix + getRequestDump(response));
        } else {
            dump(component, response);
        }
    }


    /* Info output methods */

    public void info(Component component, final String format, Object... arguments) {
        // Unlike debug, info, warn and error have no dump fallback; with no logger the message is
        // discarded.
        if (null != this.logger) {
            this.logger.info(component.marker, logPrefix + renderString(format, arguments));
        }
    }

    public void info(Component component, final Throwable th) {
        if (null != this.logger) {
            this.logger.info(component.marker, logPrefix + th.getMessage(), th);
        }
    }

    public void info(Component component, final String message, final Throwable th) {
        if (null != this.logger) {
            this.logger.info(component.marker, logPrefix + message, th);
        }
    }


    /* Warning output methods */

    public void warn(Component component, final String format, Object... arguments) {
        if (null != this.logger) {
            this.logger.warn(component.marker, logPrefix + renderString(format, arguments));
        }
    }

    public void warn(Component component, final Throwable th) {
        if (null != this.logger) {
            this.logger.warn(component.marker, logPrefix + th.getMessage(), th);
        }
    }

    public void warn(Component component, final String message, final Throwable th) {
        if (null != this.logger) {
            this.logger.warn(component.marker, logPrefix + message, th);
        }
    }


    /* Error output methods */

    public void error(Component component, final String format, Object... arguments) {
        if (null != this.logger) {
            this.logger.error(component.marker, logPrefix + renderString(format, arguments));
        }
    }

    public void error(Component component, final Throwable th) {
        if (null != this.logger) {
            this.logger.error(component.marker, logPrefix + th.getMessage(), th);
        }
    }

    public void error(Component component, final String message, final Throwable th) {
        if (null != this.logger) {
            this.logger.error(component.marker, logPrefix + message, th);
        }
    }


    /* Dump output methods */

    private void dump(Component component, String format, Object... arguments) {
        // Dump output is always written at info level on the dump logger, whatever level the
        // caller requested.
        if (null != this.loggerDump) {
            this.loggerDump.info(component.marker, logPrefix + renderString(format, arguments));
        }
    }

    private void dump(Component component, final Throwable th) {
        if (null != this.loggerDump) {
            this.loggerDump.info(component.marker, logPrefix + th.getMessage(), th);
        }
    }

    private void dump(Component component, final String message, final Throwable th) {
        if (null != this.loggerDump) {
            this.loggerDump.info(component.marker, logPrefix + message, th);
        }
    }

    private void dump(Component component, final PrimaryProtocol.Request.Builder request) {
        if (null != this.loggerDump) {
            this.loggerDump.info(component.marker, logPrefix + getRequestDump(request));
        }
    }

    private void dump(Component component, final PrimaryProtocol.Status response) {
        if (null != this.loggerDump) {
            this.loggerDump.info(component.marker, logPrefix + getRequestDump(response));
        }
    }

    /* Complex output methods */

    public String getRequestDump(final PrimaryProtocol.Request.Builder request) {
        // Password logging is decided on each call, so a change in the log service takes effect on
        // the next dump; with no log service, masking stays on.
        boolean logPasswordsThisTime = null != this.logService && this.logService.isLogPasswords();
        String json = dumpGson(logPasswordsThisTime).toJson(request);
        if (!logPasswordsThisTime) {
            // Each mask pass runs only when the source or target actually has that value set, so a
            // request without secrets skips the regex work.
            if (!request.getSource().getOffice365().getClientSecret().isEmpty()
                    || !request.getTarget().getOffice365().getClientSecret().isEmpty()) {
                json = maskJsonStringField(json, "clientSecret_");
            }
            if (!request.getSource().getOffice365().getPassword().isEmpty()
                    || !request.getTarget().getOffice365().getPassword().isEmpty()) {
                json = maskJsonStringField(json, "password_");
            }
            // The && binds tighter than ||, so each side checks its own cipher for a non-null
            // value and a master key.
            if (request.getSource().getCipher() != null && request.getSource().getCipher().hasMasterkey()
                    || request.getTarget().getCipher() != null && request.getTarget().getCipher().hasMasterkey()) {
                json = maskJsonStringField(json, "masterkey_");
            }
        }
        return "Request: " + json;
    }

    /**
     * Responses get only the exclusion strategy's filtering; no value masking is applied.
     */
    private String getRequestDump(final PrimaryProtocol.Status request) {
        boolean logPasswordsThisTime = null != this.logService && this.logService.isLogPasswords();
        String json = dumpGson(logPasswordsThisTime).toJson(request);
        return "Response: " + json;
    }

    /**
     * Replaces the top-level backupEncryptionInfo value of a metadata JSON document and returns it
     * pretty-printed. When that key is absent, the original string is returned unchanged and
     * unreformatted.
     */
    public String updateRecoveryPointBackupEncryptionInfo(String metadataJsonStr
                                                        , BackupEncryptionInfo backupEncryptionInfo) {
        JsonObject jsonObj = gsonWithPrettyFormat.fromJson(metadataJsonStr, JsonObject.class);
        for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
            if (entry.getKey().equals(BACKUP_ENCRYPTION_ATTRIBUTE)) {
                // A null backupEncryptionInfo becomes a JSON null and, since nulls are serialized,
                // is written as "backupEncryptionInfo": null.
                JsonElement jsonElement = gsonWithPrettyFormat.toJsonTree(backupEncryptionInfo);
                jsonObj.add(entry.getKey(), jsonElement);
                // Returning right after the add means iteration never continues over the entry set
                // that was just modified.
                return gsonWithPrettyFormat.toJson(jsonObj);
            }
        }
        return metadataJsonStr;
    }

    /*
     * Skips protobuf-generated helper fields and, unless passwords are logged, credential fields.
     */
    private static class GeneratedFieldsExclusionStrategy implements ExclusionStrategy {

        /**
         * Name prefixes matched with startsWith, so "memoizedIsInitialized" and "hashCode"-like
         * fields are dropped along with exact matches.
         */
        private static final String[] skipFieldPrefixes = { "bitField", "hash", "unknownFields", "memoized" };

        private static final String[] skipFieldPrefixesWithPasswords = Stream
                .concat(Arrays.stream(skipFieldPrefixes),
                        Arrays.stream(new String[]{"token", "password", "clientCertificate", "clientCertificatePassword"}))
                .toArray(String[]::new);

        private final String[] prefixes;

        GeneratedFieldsExclusionStrategy(boolean logPasswords) {
            // logPasswords true keeps only the generated-field prefixes; false adds the token,
            // password and client-certificate prefixes, so whole credential fields vanish from the
            // output rather than being masked.
            this.prefixes = logPasswords ? skipFieldPrefixes : skipFieldPrefixesWithPasswords;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            for (String skipFieldPrefix : prefixes) {
                if (f.getName().startsWith(skipFieldPrefix))
                    return true;
            }
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    /**
     * Writes ByteString values as UTF-8 strings; reading one through these Gson instances yields
     * null. Callers wrap it with nullSafe so null values are written as JSON null before write is
     * reached.
     */
    private static class ByteStringTypeAdapter extends TypeAdapter<ByteString> {
        @Override
        public ByteString read(JsonReader reader) {
            return null;
        }

        @Override
        public void write(JsonWriter writer, ByteString value) throws IOException {
            writer.value(value.toStringUtf8());
        }
    }

    /**
     * Like getRequestDump, this tolerates a null logService and treats it as password logging
     * being off, so the output is masked.
     */
    public String getObjectDump(final Object object) {
        boolean logPasswordsThisTime = null != this.logService && this.logService.isLogPasswords();
        String json = dumpGson(logPasswordsThisTime).toJson(object);
        // Only masterkey_ and clientSecret_ values are masked here; other credential fields rely
        // on the exclusion strategy.
        return logPasswordsThisTime ? json : maskSecretFields(json);
    }

    /**
     * Applies maskJsonStringField once per entry of MASKED_SECRET_FIELDS, feeding each result into
     * the next pass.
     */
    static String maskSecretFields(String json) {
        String result = json;
        for (String field : MASKED_SECRET_FIELDS) {
            result = maskJsonStringField(result, field);
        }
        return result;
    }

    /**
     * Replaces every non-empty string value of the given key with the fixed mask. Example:
     * {"clientSecret_":"ab\"c","x":1} with field clientSecret_ becomes
     * {"clientSecret_":"[*********]","x":1}. The key must be followed directly by a colon and
     * quote, as in Gson's compact output. A null JSON string or a key that does not occur returns
     * the input as is.
     */
    static String maskJsonStringField(final String json, final String field) {
        if (null != json && json.contains(field)) {
            String quotedField = "\"" + field + "\":\"";
            // The lookahead skips empty values, so "" stays visible. The body matches runs of
            // non-quote, non-backslash characters with backslash escapes between them, so an
            // escaped quote does not end the match early; possessive quantifiers stop backtracking
            // on long values.
            Pattern pattern = Pattern.compile(Pattern.quote(quotedField) + "(?!\")[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"");
            // quoteReplacement keeps the $ and backslash characters in the replacement text
            // literal.
            return pattern.matcher(json)
                    .replaceAll(Matcher.quoteReplacement(quotedField + SENSITIVE_STRING + "\""));
        }
        return json;
    }

    /* Product metadata */

    public String getProductName() {
        // Each metadata getter returns an empty string while no metadata service is set.
        if (null != this.metadataService) {
            return this.metadataService.getProductMetadata().getProductName();
        }
        return "";
    }

    public String getCreatedByName() {
        if (null != this.metadataService) {
            return this.metadataService.getProductMetadata().getCreatedByName();
        }
        return "";
    }

    public String getCompanyName() {
        if (null != this.metadataService) {
            return this.metadataService.getProductMetadata().getProductCompany();
        }
        return "";
    }

    public String getShortVersion() {
        if (null != this.metadataService) {
            return this.metadataService.getProductMetadata().getShortVersion();
        }
        return "";
    }

    public String getVersion() {
        if (null != this.metadataService) {
            return this.metadataService.getProductMetadata().getVersion();
        }
        return "";
    }

    public String getUserAgent() {
        if (null != this.metadataService) {
            return this.metadataService.getProductMetadata().getUserAgent();
        }
        return "";
    }

    /**
     * Returns null, not a default directory, when no metadata service is set.
     */
    public File getPluginLocalStorage() {
        if (null != this.metadataService) {
            return this.metadataService.getProductMetadata().getPluginLocalStorage();
        }
        return null;
    }

    public PluginInfoService setMetadataService(ProductMetadataService pms) {
        this.metadataService = pms;
        return this;
    }

    public ProductMetadataService getMetadataService() {
        return metadataService;
    }

    public LocalizationService getLocalizationService() {
        return localizationService;
    }

    public PluginInfoService setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
        return this;
    }

    public SettingsService getSettingsService() {
        return settingsService;
    }

    public PluginInfoService setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }

    /**
     * Timeout getters return null without a settings service, leaving the caller to choose a
     * default.
     */
    public Integer getInitEndpointTimeout() {
        return settingsService != null ? settingsService.getInitEndpointTimeout() : null;
    }

    public Integer getVmwareApiTaskTimeOut() {
        return settingsService != null ? settingsService.getVmwareApiTaskTimeOut() : null;
    }

    public Integer getProxmoxFsfreezeApiTimeOut() {
        return settingsService != null ? settingsService.getProxmoxFsfreezeApiTimeOut() : null;
    }

    public Integer getProxmoxSnapshotReplyTimeOut() {
        return settingsService != null ? settingsService.getProxmoxSnapshotReplyTimeOut() : null;
    }

    /**
     * The boolean settings have no default: each of these checks throws a RuntimeException while
     * no settings service is set.
     */
    public boolean isPresharedKeyEnabled() {
        if (settingsService == null) {
            throw new RuntimeException("settingsService cannot be null");
        }
        return settingsService.isPresharedKeyEnabled();
    }

    public boolean isTrustExpiredSelfSignedCertEnabled() {
        if (settingsService == null) {
            throw new RuntimeException("settingsService cannot be null");
        }
        return settingsService.isTrustExpiredSelfSignedCertEnabled();
    }

    public boolean isTrustNotYetValidSelfSignedCertEnabled() {
        if (settingsService == null) {
            throw new RuntimeException("settingsService cannot be null");
        }
        return settingsService.isTrustNotYetValidSelfSignedCertEnabled();
    }

    public boolean isAcceptAllTransporterCertificate() {
        if (settingsService == null) {
            throw new RuntimeException("settingsService cannot be null");
        }
        return settingsService.isAcceptAllTransporterCertificate();
    }

    public boolean isForceNormalSnapshotOnQuiescedFailure() {
        if (settingsService == null) {
            throw new RuntimeException("settingsService cannot be null");
        }
        return settingsService.isForceNormalSnapshotOnQuiescedFailure();
    }

    /**
     * The transporter timeout getters fall back to 0 when no settings service is set.
     */
    public int getTransporterMinConnectTimeout() {
        return settingsService != null ? settingsService.getTransporterMinConnectTimeout() : 0;
    }
    public int getTransporterMinWriteTimeout() {
        return settingsService != null ? settingsService.getTransporterMinWriteTimeout() : 0;
    }
    public int getTransporterMinIdleTimeout() {
        return settingsService != null ? settingsService.getTransporterMinIdleTimeout() : 0;
    }
    public int getTransporterStallTimeout() {
        return settingsService != null ? settingsService.getTransporterStallTimeout() : 0;
    }

    public int getTransporterBackupReadResendCount() {
        // The configured count is clamped to 0..5. Example: 9 gives 5 and -1 gives 0.
        int count = settingsService != null ? settingsService.getTransporterBackupReadResendCount() : DEFAULT_BACKUP_READ_RESENDS;
        return Math.max(0, Math.min(MAX_BACKUP_READ_RESENDS, count));
    }

    public int getTapeReadObjectMaxExecTimeout() {
        int timeout = settingsService != null ? settingsService.getTapeReadObjectMaxExecTimeout() : 0;
        // Negative configured values are raised to 0.
        return Math.max(0, timeout);
    }
    /**
     * Certificate lookups return null or false while no metadata service is set; any exception
     * from the service propagates.
     */
    public List<X509Certificate> getCerificatesFromChain() throws Exception {
        return null != this.metadataService
                ? this.metadataService.getCerificatesFromChain() : null;
    }

    public boolean isIntermCertificateRead() {
        return null != this.metadataService
                ? this.metadataService.isIntermCertificateRead() : false;
    }

    public X509Certificate getCACertificate() {
        return null != this.metadataService
                ? this.metadataService.getCACertificate() : null;
    }

    public boolean isCACertificateRead() {
        return null != this.metadataService
                ? this.metadataService.isCACertificateRead() : false;
    }
}
