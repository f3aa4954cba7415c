// Stands in for the director: starts the Transporter stand-in, creates a plug-in or service by its class name, hands it the host services and makes the calls that a JSON file names.
package standin.director;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadata;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

import standin.transporter.TransporterStandIn;

/**
 * Usage: {@code Start <run.json>}. The file gives {@code system} (system properties set first),
 * {@code transporter} ({@code port}, {@code root}), {@code files} (laid out under the root),
 * {@code inventory} (calls made before the service is made), {@code settings} and {@code metadata}
 * (the director's settings and product metadata), the {@code service} class name and its
 * {@code calls}. A call is {@code {"class"|"on", "method", "args", "as", "job"}}: a static method or
 * ({@code "method": "new"}) a constructor of the class, a method of an object saved earlier with
 * {@code "as"}, or of the service. In arguments, at any depth, {@code {"$ref": "name"}} is a saved
 * object or the file's top-level value of that name and {@code {"$class": "fqcn", ...}} is read as that
 * class. A listener left empty is filled with one that prints what the code reports; the custom state
 * that a job's run saves is kept by job uuid and handed back on the job's later calls, as the director does.
 */
public class Start {

    private static final Gson GSON = builder().setPrettyPrinting().create();
    private static final Gson LINE = builder().create();

    private final JsonObject run;
    /** The objects saved with "as", in the order they were made. */
    private final Map<String, Object> saved = new LinkedHashMap<>();
    /** The custom state that each job's run saved, by job uuid. */
    private final Map<String, byte[]> states = new HashMap<>();
    private final Gson gson = builder().registerTypeAdapterFactory(new RunValues()).create();

    Start(JsonObject run) {
        this.run = run;
    }

    private static GsonBuilder builder() {
        return new GsonBuilder().serializeNulls()
                .registerTypeHierarchyAdapter(File.class, new TypeAdapter<File>() {
                    @Override
                    public void write(JsonWriter out, File value) throws IOException {
                        out.value(null == value ? null : value.getPath());
                    }

                    @Override
                    public File read(JsonReader in) throws IOException {
                        return new File(in.nextString());
                    }
                })
                .registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
                    @Override
                    public void write(JsonWriter out, DateTime value) throws IOException {
                        out.value(null == value ? null : value.toString());
                    }

                    @Override
                    public DateTime read(JsonReader in) throws IOException {
                        return DateTime.parse(in.nextString());
                    }
                })
                .registerTypeAdapterFactory(new TypeAdapterFactory() {
                    // a field declared as Enum<?>: the constant's name
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                        return Enum.class != type.getRawType() ? null : (TypeAdapter<T>) new TypeAdapter<Enum<?>>() {
                            @Override
                            public void write(JsonWriter out, Enum<?> value) throws IOException {
                                out.value(null == value ? null : value.name());
                            }

                            @Override
                            public Enum<?> read(JsonReader in) {
                                throw new JsonParseException("an Enum<?> is read with its class: {\"$class\": ...}");
                            }
                        };
                    }
                })
                .registerTypeHierarchyAdapter(java.security.cert.Certificate.class, new TypeAdapter<java.security.cert.Certificate>() {
                    @Override
                    public void write(JsonWriter out, java.security.cert.Certificate value) throws IOException {
                        out.value(value instanceof X509Certificate x509 ? x509.getSubjectX500Principal().getName() : null == value ? null : value.getType());
                    }

                    @Override
                    public java.security.cert.Certificate read(JsonReader in) {
                        throw new JsonParseException("a certificate is not read from a run file");
                    }
                })
                .registerTypeHierarchyAdapter(Throwable.class, new TypeAdapter<Throwable>() {
                    @Override
                    public void write(JsonWriter out, Throwable value) throws IOException {
                        out.value(null == value ? null : value.toString());
                    }

                    @Override
                    public Throwable read(JsonReader in) throws IOException {
                        return new Exception(in.nextString());
                    }
                });
    }

    public static void main(String[] args) throws Exception {
        JsonObject run;
        try (Reader reader = new FileReader(args[0])) {
            run = GSON.fromJson(reader, JsonObject.class);
        }
        new Start(run).run();
    }

    void run() throws Exception {
        if (run.has("system")) {
            for (Map.Entry<String, JsonElement> property : run.getAsJsonObject("system").entrySet()) {
                System.setProperty(property.getKey(), property.getValue().getAsString());
            }
        }
        JsonObject transporter = run.getAsJsonObject("transporter");
        TransporterStandIn standIn = null == transporter ? null : new TransporterStandIn(transporter.get("port").getAsInt(),
                new File(transporter.get("root").getAsString()));
        try {
            if (run.has("files")) {
                for (Map.Entry<String, JsonElement> entry : run.getAsJsonObject("files").entrySet()) {
                    File file = new File(standIn.root(), entry.getKey());
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), entry.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                }
            }
            calls("inventory", null);
            Object service = null;
            if (run.has("service")) {
                service = hostServices(Class.forName(run.get("service").getAsString()).getDeclaredConstructor().newInstance());
            }
            calls("calls", service);
        } finally {
            List<Object> made = new ArrayList<>(saved.values());
            Collections.reverse(made);
            for (Object object : made) {
                if (object instanceof AutoCloseable closeable) {
                    closeable.close();
                }
            }
            if (null != standIn) {
                standIn.close();
            }
        }
    }

    /** The director's JVM settings for the Transporter's Java endpoint: no extra arguments or parameters. */
    public static JvmArgumentsProvider jvmArguments() {
        return new JvmArgumentsProvider() {
            @Override
            public List<String> getJvmArguments(boolean debugMode) {
                return List.of();
            }

            @Override
            public int getJvmRamRequirement() {
                return 0;
            }

            @Override
            public String getAdditionalJtrRequestParameters() {
                return "";
            }
        };
    }

    /** Hands a plug-in the director's host services. */
    private Object hostServices(Object made) {
        if (made instanceof Plugin plugin) {
            plugin.setLogService(logService());
            plugin.setSettingsService(settings(run.getAsJsonObject("settings")));
            plugin.setProductMetadataService(metadata(gson.fromJson(run.get("metadata"), ProductMetadata.class)));
            plugin.setLocalizationService(new LocalizationService() { });
            plugin.setJvmArgumentsProvider(jvmArguments());
        }
        return made;
    }

    private void calls(String list, Object service) throws Exception {
        if (!run.has(list)) {
            return;
        }
        for (JsonElement element : run.getAsJsonArray(list)) {
            JsonObject call = element.getAsJsonObject();
            System.out.println("== " + (call.has("class") ? call.get("class").getAsString() + "." : call.has("on") ? call.get("on").getAsString() + "." : "")
                    + call.get("method").getAsString() + (call.has("as") ? " as " + call.get("as").getAsString() : ""));
            Object result;
            try {
                result = call(service, call);
                if (call.has("as")) {
                    saved.put(call.get("as").getAsString(), result);
                }
            } catch (InvocationTargetException e) {
                result = e.getCause().toString();
                if (Boolean.getBoolean("standin.debug")) {
                    e.getCause().printStackTrace(System.out);
                }
            }
            System.out.println(print(GSON, result));
        }
    }

    /** Makes the call: the method (or constructor) of that name whose parameters the arguments fit. */
    Object call(Object service, JsonObject call) throws Exception {
        String name = call.get("method").getAsString();
        List<JsonElement> args = call.has("args") ? call.getAsJsonArray("args").asList() : List.of();
        Object target = service;
        List<Executable> candidates = new ArrayList<>();
        if (call.has("class")) {
            Class<?> type = Class.forName(call.get("class").getAsString());
            target = null;
            candidates.addAll("new".equals(name) ? Arrays.asList(type.getConstructors())
                    : Arrays.stream(type.getMethods()).filter(method -> Modifier.isStatic(method.getModifiers())).toList());
        } else {
            if (call.has("on")) {
                String on = call.get("on").getAsString();
                if (!saved.containsKey(on)) {
                    throw new IllegalArgumentException("nothing saved as " + on);
                }
                target = saved.get(on);
            }
            if (null == target) {
                throw new IllegalArgumentException("no object to call " + name + " on");
            }
            candidates.addAll(Arrays.asList(target.getClass().getMethods()));
        }
        RuntimeException mismatch = null;
        for (Executable candidate : candidates) {
            if (!(candidate instanceof Constructor || candidate.getName().equals(name)) || candidate.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = value(args.get(i), candidate.getGenericParameterTypes()[i]);
                    if (null == values[i] && candidate.getParameterTypes()[i].getSimpleName().endsWith("Listener")) {
                        values[i] = listener(candidate.getParameterTypes()[i]);
                    }
                }
            } catch (JsonParseException | IllegalStateException | ClassCastException e) {
                mismatch = e;
                continue;
            }
            String job = call.has("job") ? call.get("job").getAsString() : null;
            for (Object value : values) {
                job = null == job ? jobUuid(value, Collections.newSetFromMap(new IdentityHashMap<>())) : job;
            }
            for (Object value : values) {
                prepare(value, job, Collections.newSetFromMap(new IdentityHashMap<>()));
            }
            if (!candidate.trySetAccessible() && candidate instanceof Method method) {
                candidate = visible(method); // a JDK class's hidden implementation: call it through its public interface
            }
            try {
                // a plug-in that a call makes gets the host services, as the service does
                return candidate instanceof Constructor<?> constructor ? hostServices(constructor.newInstance(values)) : ((Method) candidate).invoke(target, values);
            } catch (IllegalArgumentException e) {
                mismatch = e; // another overload takes these arguments
            }
        }
        throw new NoSuchMethodException(name + (null == mismatch ? "" : ": " + mismatch));
    }

    /** The method of a public interface or superclass that the given one implements. */
    private static Method visible(Method method) {
        List<Class<?>> types = new ArrayList<>(List.of(method.getDeclaringClass()));
        for (int i = 0; i < types.size(); i++) {
            Class<?> type = types.get(i);
            if (Modifier.isPublic(type.getModifiers()) && type != method.getDeclaringClass()) {
                try {
                    return type.getMethod(method.getName(), method.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    // not declared there
                }
            }
            types.addAll(Arrays.asList(type.getInterfaces()));
            if (null != type.getSuperclass()) {
                types.add(type.getSuperclass());
            }
        }
        return method;
    }

    /** Reads an argument into the type that the parameter declares. */
    Object value(JsonElement element, Type type) {
        // a generic method's parameter (<T extends Request> T) is read as its bound, unless the value names its class or an object
        if (type instanceof TypeVariable<?> variable) {
            boolean named = element.isJsonObject() && (element.getAsJsonObject().has("$ref") || element.getAsJsonObject().has("$class"));
            type = named ? Object.class : variable.getBounds()[0];
        }
        return Object.class == type ? object(element) : gson.fromJson(element, type);
    }

    /** Reads a value where the declared type is Object: a saved object, a typed value, or maps, lists and plain values. */
    private Object object(JsonElement element) {
        if (null == element || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("$ref") || object.has("$class")) {
                return special(object, Object.class);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            object.entrySet().forEach(entry -> map.put(entry.getKey(), object(entry.getValue())));
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(item -> list.add(object(item)));
            return list;
        }
        return gson.fromJson(element, Object.class);
    }

    /** {"$ref": "name"}: the object saved under that name, else the run file's value of that name; {"$class": "fqcn", ...}: that class. */
    private Object special(JsonObject object, Type type) {
        if (object.has("$ref")) {
            String name = object.get("$ref").getAsString();
            if (saved.containsKey(name)) {
                return saved.get(name);
            }
            if (!run.has(name)) {
                throw new IllegalArgumentException("nothing saved or given as " + name);
            }
            return value(run.get(name), type);
        }
        JsonObject fields = object.deepCopy();
        String name = fields.remove("$class").getAsString();
        try {
            return gson.fromJson(fields, Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + name, e);
        }
    }

    /** Reads $ref and $class at any depth, and values of Object type in maps and collections. */
    private final class RunValues implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson factoryGson, TypeToken<T> token) {
            TypeAdapter<T> delegate = factoryGson.getDelegateAdapter(this, token);
            TypeAdapter<JsonElement> elements = factoryGson.getAdapter(JsonElement.class);
            Type[] parameters = token.getType() instanceof ParameterizedType parameterized ? parameterized.getActualTypeArguments() : new Type[0];
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    JsonElement element = elements.read(in);
                    if (element.isJsonObject() && (element.getAsJsonObject().has("$ref") || element.getAsJsonObject().has("$class"))) {
                        return (T) special(element.getAsJsonObject(), token.getType());
                    }
                    if (Map.class.isAssignableFrom(token.getRawType()) && 2 == parameters.length && Object.class == parameters[1] && element.isJsonObject()) {
                        Map<Object, Object> map = (Map<Object, Object>) delegate.fromJsonTree(new JsonObject());
                        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                            map.put(gson.fromJson(new JsonPrimitive(entry.getKey()), parameters[0]), object(entry.getValue()));
                        }
                        return (T) map;
                    }
                    if (Collection.class.isAssignableFrom(token.getRawType()) && 1 == parameters.length && Object.class == parameters[0] && element.isJsonArray()) {
                        Collection<Object> collection = (Collection<Object>) delegate.fromJsonTree(new JsonArray());
                        element.getAsJsonArray().forEach(item -> collection.add(object(item)));
                        return (T) collection;
                    }
                    return delegate.fromJsonTree(element);
                }
            };
        }
    }

    /** The uuid of the first job that the arguments hold. */
    private static String jobUuid(Object value, Set<Object> seen) {
        if (value instanceof Job job) {
            return job.getUuid();
        }
        for (Object field : fields(value, seen).values()) {
            String uuid = jobUuid(field, seen);
            if (null != uuid) {
                return uuid;
            }
        }
        return null;
    }

    /**
     * Hands the job's saved custom state to each empty customState of the arguments and fills each
     * empty listener with one that prints what the code reports (a custom state listener also keeps it).
     */
    private void prepare(Object value, String job, Set<Object> seen) throws IllegalAccessException {
        if (value instanceof Object[] array) {
            for (Object item : array) {
                prepare(item, job, seen);
            }
        }
        for (Map.Entry<Field, Object> entry : fields(value, seen).entrySet()) {
            Field field = entry.getKey();
            if (null == entry.getValue() && field.getType().isInterface() && field.getType().getSimpleName().endsWith("Listener")) {
                field.set(value, JobCustomStateListener.class == field.getType() ? stateListener(job) : listener(field.getType()));
            } else if (null == entry.getValue() && byte[].class == field.getType() && "customState".equals(field.getName()) && null != states.get(job)) {
                System.out.println("(custom state of job " + job + " handed back: " + states.get(job).length + " bytes)");
                field.set(value, states.get(job));
            } else {
                prepare(entry.getValue(), job, seen);
            }
        }
    }

    /** The instance fields of a host API object (none for other objects or one seen before), with their values. */
    private static Map<Field, Object> fields(Object value, Set<Object> seen) {
        Map<Field, Object> fields = new LinkedHashMap<>();
        if (null == value || value instanceof Enum || !value.getClass().getName().startsWith("com.company.") || !seen.add(value)) {
            return fields;
        }
        for (Class<?> type = value.getClass(); type.getName().startsWith("com.company."); type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.trySetAccessible()) {
                    try {
                        fields.put(field, field.get(value));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return fields;
    }

    /** A custom state listener that prints and keeps what the job's run saves, as the director does. */
    private JobCustomStateListener stateListener(String job) {
        return customState -> {
            System.out.println("<JobCustomStateListener.report> job " + job + ": " + (null == customState ? "null" : customState.length + " bytes"));
            states.put(job, customState);
        };
    }

    /** An event that the director hands the plug-in to post. */
    record Event(NotificationService.ID id) implements PluginEventHolder {
        @Override
        public NotificationService.ID getId() {
            return id;
        }

        @Override
        public void post() {
            System.out.println("<PluginEventHolder.post> " + id);
        }

        @Override
        public void dismiss() {
        }
    }

    /** A listener that prints each report; a report answers that it was taken, a question (isStopped) answers no. */
    static <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> type.getSimpleName();
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> proxy == args[0];
                };
            }
            System.out.println("<" + type.getSimpleName() + "." + method.getName() + "> " + (null == args ? "" : print(LINE, args)));
            if (boolean.class == method.getReturnType()) {
                return !method.getName().startsWith("is");
            }
            // an event that the plug-in creates: it names its id and is printed again when it is posted
            if (PluginEventHolder.class == method.getReturnType()) {
                return new Event((NotificationService.ID) args[0]);
            }
            // the director's own answer to an update of a savepoint's metadata
            if (JobSavepointMetadataListener.class == type) {
                return method.invoke(new SavepointMetadataListener(), args);
            }
            return defaultValue(method.getReturnType());
        }));
    }

    private static String print(Gson printer, Object value) {
        try {
            return printer.toJson(value);
        } catch (RuntimeException | StackOverflowError e) {
            return value instanceof Object[] array ? Arrays.toString(array) : String.valueOf(value);
        }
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
            return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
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
