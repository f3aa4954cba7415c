/*
 * Holds one configured set of host services per thread and routes logging, protocol dumps, product
 * metadata and settings lookups through it. getService creates an empty instance on a thread that
 * has none, and threads started later inherit their parent's instance. Messages go to an SLF4J
 * logger tagged with the marker of a Component. Debug output that logger would not emit goes to a
 * separate dump logger at info level. Requests and responses are turned into JSON by one shared
 * Gson whose exclusion strategy reads a static flag, so password and token fields are dropped
 * unless the log service allows logging them.
 */
package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class PluginInfoService {
    private static final String SENSITIVE_STRING = "[*********]";

    // log enums
    public enum Component {
        /**
         * Each constant creates its marker once from the display name, and that marker tags every
         * message logged for the component; GENERAL reuses the plugin's default log name.
         */
        GENERAL(PluginBase.DEFAULT_PLUGIN_LOG),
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
        IOFILTER("IOFilter");

        private final Marker marker;

        Component(String name) { this.marker = MarkerFactory.getMarker(name); }
    }

    /**
     * A child thread receives the parent's reference, not a copy, so configuring the service from
     * a worker thread changes the instance its parent also uses.
     */
    private static final InheritableThreadLocal<PluginInfoService> service = new InheritableThreadLocal<PluginInfoService>() {
        @Override
        protected PluginInfoService initialValue() {
            return new PluginInfoService();
        }
    };

    public static PluginInfoService getService() {
        return service.get();
    }

    /**
     * After removal the next getService on this thread returns a fresh instance with no logger and
     * no services.
     */
    public static void removeService() {
        service.remove();
    }

    /**
     * A named logger is tried first, then the service's default logger. A null service or any
     * Throwable during lookup leaves the logger null. loggerDump is reset only for a null service.
     */
    public PluginInfoService setLogService(LogService logService, String logName) {
        this.logService = logService;
        try {
            if(null != logService) {
                if (null != logName)
                    logger = logService.getLoggerFactory().getLogger(logName);
                // logger is not cleared beforehand, so with a null logName an already set logger
                // is kept instead of being replaced by the default one.
                if (null == logger)
                    logger = logService.getDefaultLogger();
                loggerDump = logService.getLoggerDump();
            } else {
                logger = null;
                loggerDump = null;
            }
        }catch (Throwable ignore) {
            logger = null;
        }
        return this;
    }

    public LogService getLogService() {
        return logService;
    }

    /**
     * When there is no logger, or debug is off for the component's marker, the message goes to the
     * dump logger at info level. MessageFormat fills numbered slots: "Copied {0} of {1}" with 3
     * and 5 gives "Copied 3 of 5". Single quotes in the format start quoted text and are not
     * printed.
     */
    public void debug(Component component, String format, Object... arguments) {
        if(null != logger && logger.isDebugEnabled(component.marker))
            logger.debug(component.marker, MessageFormat.format(format, arguments));
        else
            dump(component, format, arguments);
    }

    public void debug(Component component, Throwable th) {
        if(null != logger && logger.isDebugEnabled(component.marker))
            logger.debug(component.marker, th.getMessage(), th);
        else
            dump(component, th);
    }

    public void debug(Component component, String message, Throwable th) {
        if(null != logger && logger.isDebugEnabled(component.marker))
            logger.debug(component.marker, message, th);
        else
            dump(component, message, th);
    }

    /**
     * The JSON is built only after a logger has been found to write it, so no serialization
     * happens when neither logger exists.
     */
    public void debug(Component component, PrimaryProtocol.Request.Builder request) {
        if(null != logger && logger.isDebugEnabled(component.marker))
            logger.debug(component.marker, getRequestDump(request));
        else
            dump(component, request);
    }

    public void debug(Component component, PrimaryProtocol.Status response) {
        if (null != logger && logger.isDebugEnabled(component.marker))
            logger.debug(component.marker, getRequestDump(response));
        else
            dump(component, response);
    }

    /**
     * info, warn and error have no dump fallback: without a logger the message is discarded, and
     * level filtering is left to the logger itself.
     */
    public void info(Component component, String format, Object... arguments) {
        if(null != logger)
            logger.info(component.marker, MessageFormat.format(format, arguments));
    }

    public void info(Component component, Throwable th) {
        if(null != logger)
            logger.info(component.marker, th.getMessage(), th);
    }

    public void info(Component component, String message, Throwable th) {
        if(null != logger)
            logger.info(component.marker, message, th);
    }

    public void warn(Component component, String format, Object... arguments) {
        if(null != logger)
            logger.warn(component.marker, MessageFormat.format(format, arguments));
    }

    public void warn(Component component, Throwable th) {
        if(null != logger)
            logger.warn(component.marker, th.getMessage(), th);
    }

    public void warn(Component component, String message, Throwable th) {
        if(null != logger) {
            logger.warn(component.marker, message, th);
        }
    }

    public void error(Component component, String format, Object... arguments) {
        if(null != logger)
            logger.error(component.marker, MessageFormat.format(format, arguments));
    }

    public void error(Component component, Throwable th) {
        if(null != logger)
            logger.error(component.marker, th.getMessage(), th);
    }

    public void error(Component component, String message, Throwable th) {
        if(null != logger)
            logger.error(component.marker, message, th);
    }

    ///////////////////////////////////////////////////////////////////////
    // private methods

    ///////////////////////////
    // dump

    private void dump(Component component, String format, Object... arguments) {
        // Writes at info level whatever level the caller asked for.
        if(null != loggerDump)
            loggerDump.info(component.marker, MessageFormat.format(format, arguments));
    }

    private void dump(Component component, Throwable th) {
        if(null != loggerDump)
            loggerDump.info(component.marker, th.getMessage(), th);
    }

    private void dump(Component component, String message, Throwable th) {
        if(null != loggerDump) {
            loggerDump.info(component.marker, message, th);
        }
    }

    private  void dump(Component component, PrimaryProtocol.Request.Builder request) {
        if(null != loggerDump)
            loggerDump.info(component.marker, getRequestDump(request));
    }

    private  void dump(Component component, PrimaryProtocol.Status response) {
        if(null != loggerDump)
            loggerDump.info(component.marker, getRequestDump(response));
    }

    /**
     * The password setting is read first. Storing it in the static flag and serializing both
     * happen while holding the class lock, so the exclusion strategy sees this call's setting even
     * when several threads dump at once.
     */
    public String getRequestDump(PrimaryProtocol.Request.Builder request) {
        boolean logPasswordsThisTime = logService.isLogPasswords();
        String json;
        synchronized (PluginInfoService.class) {
            logPasswords = logPasswordsThisTime;
            json = generatedFieldsExclusionGson.toJson(request);
        }
        // When passwords are hidden, clientSecret_ and password_ values are masked, but only when
        // the matching field of the source or target getOffice365() settings is non-empty.
        if (!logPasswordsThisTime) {
            if (!(request.getSource().getOffice365().getClientSecret().isEmpty() &&
                    request.getTarget().getOffice365().getClientSecret().isEmpty())) {
                // The lazy (.+?) stops at the next quote and needs at least one character, so
                // "clientSecret_":"abc" becomes "clientSecret_":"[*********]" while an empty value
                // stays as it is; every matching pair anywhere in the JSON is replaced.
                json = json.replaceAll(
                        "\"clientSecret_\":\"(.+?)\"",
                        "\"clientSecret_\":\""+SENSITIVE_STRING+"\""
                );
            }

            if (!(request.getSource().getOffice365().getPassword().isEmpty() &&
                    request.getTarget().getOffice365().getPassword().isEmpty())) {
                json = json.replaceAll(
                        "\"password_\":\"(.+?)\"",
                        "\"password_\":\"" + SENSITIVE_STRING + "\""
                );
            }
        }
        return "Request: " + json;
    }

    /**
     * Responses get only the Gson field exclusions; no text masking is applied.
     */
    private String getRequestDump(PrimaryProtocol.Status request) {
        boolean logPasswordsThisTime = logService.isLogPasswords();
        String json;
        synchronized (PluginInfoService.class) {
            logPasswords = logPasswordsThisTime;
            json = generatedFieldsExclusionGson.toJson(request);
        }
        return "Response: " + json;
    }

    /**
     * Serializes without the lock and without setting the flag, so it uses whichever password
     * setting the most recent request or response dump stored.
     */
    public String getObjectDump(Object object) {
        return generatedFieldsExclusionGson.toJson(object);
    }

    //
    // data
    //

    public String getProductName() {
        // Each metadata getter returns "" until setMetadataService has supplied a service;
        // getPluginLocalStorage returns null in that case.
        if (null != metadataService)
            return metadataService.getProductMetadata().getProductName();
        return "";
    }

    public String getCompanyName() {
        if (null != metadataService)
            return metadataService.getProductMetadata().getProductCompany();
        return "";
    }


    public String getShortVersion() {
        if (null != metadataService)
            return metadataService.getProductMetadata().getShortVersion();
        return "";
    }

    public String getVersion() {
        if (null != metadataService)
            return metadataService.getProductMetadata().getVersion();
        return "";
    }

    public String getUserAgent() {
        if(null != metadataService) {
            return metadataService.getProductMetadata().getUserAgent();
        }
        else
            return "";
    }

    public File getPluginLocalStorage() {
        if (null != metadataService)
            return metadataService.getProductMetadata().getPluginLocalStorage();
        return null;
    }

    //
    // inner classes
    //

    private LogService logService;
    private ProductMetadataService metadataService;
    private LocalizationService localizationService;
    private SettingsService settingsService;

    /**
     * Gson consults this for every field; the base prefixes match the internal fields of generated
     * protobuf messages, such as bitField0_ and unknownFields.
     */
    private static class GeneratedFieldsExclusionStrategy implements ExclusionStrategy {
        private static final String[] skipFieldPrefixes = {"bitField", "hash", "unknownFields", "memoized"};
        /**
         * When passwords are hidden, names beginning with token or password are skipped as well;
         * the test is a case-sensitive prefix match on the field name.
         */
        private static final String[] skipFieldPrefixesWithPasswords = Stream.concat(
                Arrays.stream(skipFieldPrefixes), Arrays.stream(new String[]{"token", "password"})
        ).toArray(String[]::new);

        public boolean shouldSkipField(FieldAttributes f) {
            // logPasswords is static and volatile and is shared by all threads. Request and
            // response dumps set it and serialize under a class-wide lock.
            for (String skipFieldPrefix : logPasswords ? skipFieldPrefixes : skipFieldPrefixesWithPasswords) {
                if (f.getName().startsWith(skipFieldPrefix)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * No class is excluded as a whole; field names alone decide.
         */
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    /**
     * One-way adapter: bytes are written as their UTF-8 decoding and reading always yields null,
     * so a dump cannot be parsed back into ByteString values.
     */
    private static class ByteStringTypeAdapter extends TypeAdapter<ByteString> {

        @Override
        public ByteString read(JsonReader in) {
            return null;
        }

        @Override
        public void write(JsonWriter out, ByteString value) throws IOException {
            // Bytes that are not valid UTF-8 come out as replacement characters rather than making
            // the dump fail.
            out.value(value.toStringUtf8());
        }
    }

    //
    // log
    //

    private Logger logger;
    /**
     * Receives the debug output that the main logger would not emit.
     */
    private Logger loggerDump;

    /**
     * Shared by all instances and threads; the two getRequestDump methods write it only while
     * holding the class lock.
     */
    private static volatile boolean logPasswords = false;

    /**
     * serializeNulls keeps null fields in the dump, disableHtmlEscaping leaves characters such as
     * < and = unescaped, and the hierarchy adapter also covers subclasses of ByteString, with
     * nullSafe writing JSON null for a null value.
     */
    private static final Gson generatedFieldsExclusionGson = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .registerTypeHierarchyAdapter(ByteString.class, new ByteStringTypeAdapter().nullSafe())
            .setExclusionStrategies(new GeneratedFieldsExclusionStrategy())
            .create();

    // setting

    public PluginInfoService setMetadataService(ProductMetadataService pms) {
        this.metadataService = pms;
        return this;
    }

    public ProductMetadataService getMetadataService() {
        return this.metadataService;
    }

    public LocalizationService getLocalizationService() { return this.localizationService; }

    public PluginInfoService setLocalizationService(LocalizationService localizationService) {
        this.localizationService = localizationService;
        return this;
    }

    public SettingsService getSettingsService() {
        return this.settingsService;
    }

    public PluginInfoService setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }

    /**
     * Without a settings service the timeout getters return null and the transporter minimums
     * return 0, leaving any fallback to the caller.
     */
    public Integer getInitEndpointTimeout() {
        return settingsService != null ? settingsService.getInitEndpointTimeout() : null;
    }

    public Integer getVmwareApiTaskTimeOut() {
        return settingsService != null ? settingsService.getVmwareApiTaskTimeOut() : null;
    }

    /**
     * The certificate and snapshot switches have no default: without a settings service they throw
     * RuntimeException instead of answering false.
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

    public int getTransporterMinConnectTimeout() {
        return settingsService != null ? settingsService.getTransporterMinConnectTimeout() : 0;
    }

    public int getTransporterMinWriteTimeout() {
        return settingsService != null ? settingsService.getTransporterMinWriteTimeout() : 0;
    }

    public int getTransporterMinIdleTimeout() {
        return settingsService != null ? settingsService.getTransporterMinIdleTimeout() : 0;
    }

    /**
     * Without a metadata service the certificate lookups answer null or false; with one, the chain
     * lookup passes on any exception the service throws.
     */
    public List<X509Certificate> getCerificatesFromChain() throws Exception {
        return  null != metadataService ? metadataService.getCerificatesFromChain() : null;
    }

    public boolean isIntermCertificateRead() {
        return  null != metadataService ? metadataService.isIntermCertificateRead() : false;
    }

    public X509Certificate getCACertificate() {
        return  null != metadataService ? metadataService.getCACertificate() : null;
    }

    public boolean isCACertificateRead() {
        return  null != metadataService ? metadataService.isCACertificateRead() : false;
    }
}
