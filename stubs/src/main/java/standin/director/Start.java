// Stands in for the director: starts the Transporter stand-in, creates a plug-in or service by its class name, hands it the host services and makes the calls that a JSON file names.
package standin.director;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

import standin.transporter.TransporterStandIn;

/**
 * Usage: {@code Start <run.json>}. The file gives {@code transporter} ({@code port}, {@code root}),
 * {@code settings} and {@code metadata} (the director's settings and product metadata), the
 * {@code service} class name and its {@code calls}, each a {@code method} with its {@code args}
 * ({@code {"$ref": "name"}} stands for the file's top-level value of that name).
 * Each argument is read into the host API class that the method takes; a listener it leaves empty
 * is filled with one that prints what the code reports.
 */
public class Start {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls()
            .registerTypeHierarchyAdapter(File.class, new TypeAdapter<File>() {
                @Override
                public void write(JsonWriter out, File value) throws IOException {
                    out.value(null == value ? null : value.getPath());
                }

                @Override
                public File read(JsonReader in) throws IOException {
                    return new File(in.nextString());
                }
            }).create();

    public static void main(String[] args) throws Exception {
        JsonObject run;
        try (Reader reader = new FileReader(args[0])) {
            run = GSON.fromJson(reader, JsonObject.class);
        }
        JsonObject transporter = run.getAsJsonObject("transporter");
        try (TransporterStandIn standIn = new TransporterStandIn(transporter.get("port").getAsInt(),
                new File(transporter.get("root").getAsString()))) {
            Object service = Class.forName(run.get("service").getAsString()).getDeclaredConstructor().newInstance();
            if (service instanceof Plugin plugin) {
                plugin.setLogService(logService());
                plugin.setSettingsService(settings(run.getAsJsonObject("settings")));
                plugin.setProductMetadataService(metadata(GSON.fromJson(run.get("metadata"), ProductMetadata.class)));
                plugin.setLocalizationService(new LocalizationService() { });
                plugin.setJvmArgumentsProvider(listener(JvmArgumentsProvider.class));
            }
            for (JsonElement element : run.getAsJsonArray("calls")) {
                JsonObject call = element.getAsJsonObject();
                System.out.println("== " + call.get("method").getAsString());
                System.out.println(GSON.toJson(call(service, call, run)));
            }
        }
    }

    /** Calls the service method of that name whose parameters the arguments fit. */
    static Object call(Object service, JsonObject call, JsonObject run) throws Exception {
        List<JsonElement> args = call.has("args") ? call.getAsJsonArray("args").asList() : List.of();
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(call.get("method").getAsString()) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    JsonElement arg = args.get(i);
                    // {"$ref": "name"} stands for the run file's top-level value of that name
                    if (arg.isJsonObject() && arg.getAsJsonObject().has("$ref")) {
                        arg = run.get(arg.getAsJsonObject().get("$ref").getAsString());
                    }
                    values[i] = fillListeners(GSON.fromJson(arg, method.getGenericParameterTypes()[i]));
                }
                try {
                    return method.invoke(service, values);
                } catch (InvocationTargetException e) {
                    return e.getCause().toString();
                }
            }
        }
        throw new NoSuchMethodException(call.get("method").getAsString());
    }

    /** Sets every empty listener field of a host API object to one that prints each report. */
    static Object fillListeners(Object value) throws IllegalAccessException {
        if (null == value || value instanceof Enum || !value.getClass().getName().startsWith("com.company.")) {
            return value;
        }
        for (Class<?> type = value.getClass(); type.getName().startsWith("com.company."); type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                if (null == field.get(value) && field.getType().isInterface() && field.getType().getSimpleName().endsWith("Listener")) {
                    field.set(value, listener(field.getType()));
                } else {
                    fillListeners(field.get(value));
                }
            }
        }
        return value;
    }

    static <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "toString".equals(method.getName()) ? type.getSimpleName() : method.invoke(type, args);
            }
            System.out.println("<" + type.getSimpleName() + "." + method.getName() + "> " + (null == args ? "" : Arrays.toString(args)));
            return defaultValue(method.getReturnType());
        }));
    }

    /** Settings come from the run file by property name (getInitEndpointTimeout reads initEndpointTimeout). */
    public static SettingsService settings(JsonObject values) {
        return (SettingsService) Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[] { SettingsService.class }, (proxy, method, args) -> {
            String name = method.getName().replaceFirst("^(get|is)", "");
            name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
            if (null != values && values.has(name)) {
                return GSON.fromJson(values.get(name), method.getGenericReturnType());
            }
            return defaultValue(method.getReturnType());
        });
    }

    private static Object defaultValue(Class<?> type) {
        if (boolean.class == type) {
            return false;
        }
        if (type.isPrimitive() && void.class != type) {
            return 0;
        }
        return null;
    }

    public static ProductMetadataService metadata(ProductMetadata productMetadata) {
        return new ProductMetadataService() {
            @Override
            public ProductMetadata getProductMetadata() {
                return productMetadata;
            }

            @Override
            public X509Certificate getCACertificate() {
                return null;
            }

            @Override
            public List<X509Certificate> getCerificatesFromChain() {
                return List.of();
            }

            @Override
            public boolean isCACertificateRead() {
                return false;
            }

            @Override
            public boolean isIntermCertificateRead() {
                return false;
            }
        };
    }

    public static LogService logService() {
        Logger logger = new StdoutLogger("plugin");
        return new LogService() {
            @Override
            public Logger getDefaultLogger() {
                return logger;
            }

            @Override
            public Logger getLoggerDump() {
                return logger;
            }

            @Override
            public ILoggerFactory getLoggerFactory() {
                return StdoutLogger::new;
            }

            @Override
            public boolean isLogPasswords() {
                return false;
            }
        };
    }
}
