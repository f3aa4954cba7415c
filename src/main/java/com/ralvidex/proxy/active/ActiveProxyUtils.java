/*
 * Static helpers for the active proxy. They serialize messages to JSON text, keep per-connection
 * state as Mina IoSession attributes, classify command codes and give them readable names, and
 * format netmasks and durations. Setters and getters share fixed attribute keys, so a value stored
 * on a session is what later calls on that same session read back. The command attribute must be
 * removed before another command can be stored.
 */
package com.ralvidex.proxy.active;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.protobuf.ByteString;
import com.ralvidex.proxy.active.server.handler.ConnectionMessageHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.mina.core.session.IoSession;

public class ActiveProxyUtils {
    /**
     * When false, the serializer also drops fields whose names start with token or password;
     * volatile so every thread sees a change at its next serialization.
     */
    private static volatile boolean logPasswords = false;

    /**
     * Shared Gson instance, which is thread-safe. Nulls are written explicitly, characters such as
     * < and & stay unescaped, and ByteString values go through the adapter wrapped by nullSafe, so
     * write never receives null.
     */
    private static final Gson generatedFieldsExclusionGson = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .registerTypeHierarchyAdapter(ByteString.class, new ByteStringTypeAdapter().nullSafe())
            .setExclusionStrategies(new GeneratedFieldsExclusionStrategy())
            .create();

    /**
     * Attribute keys: each names one slot in a session's attribute map, so every setter overwrites
     * the previous value under its key.
     */
    private static String MAIN_CONNECTION = "MAIN_CONNECTION";
    private static String COMMAND_ATTR = "COMMAND";
    private static String SUB_CONNECT_MGS_HANDLER_ATTR = "SUB_CONNECT_MGS_HANDLER_ATTR";

    private static String CLIENT_ID_ATTR = "CLIENT_ID";
    private static String REQUEST_ID_ATTR = "REQUEST_ID";

    private static final Set<Class<?>> SIMPLE_TYPES = new HashSet<>(Arrays.asList(
            byte.class, short.class, int.class, long.class, float.class, double.class, boolean.class, char.class,
            Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Boolean.class, Character.class,
            String.class));

    private ActiveProxyUtils() {
    }

    public static String toJson(Object message) {
        return generatedFieldsExclusionGson.toJson(message);
    }

    private static class ByteStringTypeAdapter extends TypeAdapter<ByteString> {

        @Override
        public ByteString read(JsonReader reader) {
            return null;
        }

        @Override
        public void write(JsonWriter writer, ByteString value) throws IOException {
            // Decodes the bytes as UTF-8 text, so binary payloads can show replacement characters.
            writer.value(value.toStringUtf8());
        }
    }

    private static class GeneratedFieldsExclusionStrategy implements ExclusionStrategy {

        private static final String[] skipFieldPrefixes = {"bitField", "hash", "unknownFields", "memoized"};
        private static final String[] skipFieldPrefixesWithPasswords = Stream.concat(
                Arrays.stream(skipFieldPrefixes),
                Arrays.stream(new String[]{"token", "password"})).toArray(String[]::new);

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Matching is a case-sensitive prefix test on the field name. With logPasswords false,
            // fields named passwordHash or tokenExpiry are dropped too, while a field named
            // Password is kept.
            String[] prefixes = logPasswords ? skipFieldPrefixes : skipFieldPrefixesWithPasswords;
            for (String skipFieldPrefix : prefixes) {
                if (f.getName().startsWith(skipFieldPrefix)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

    public static String getHostname(IoSession session) {
        // Casts without checking, so the session's remote address must be an InetSocketAddress;
        // getHostName can block on a reverse DNS lookup.
        return ((InetSocketAddress) session.getRemoteAddress()).getHostName();
    }

    public static boolean isLoginCommand(int cmd) {
        return cmd == ActiveProxyConstants.LOGIN_MSP;
    }

    public static boolean isAcceptCommand(int cmd) {
        return cmd == ActiveProxyConstants.ACCEPT;
    }

    public static boolean isRejectCommand(int cmd) {
        return cmd == ActiveProxyConstants.REJECT;
    }

    public static boolean isCreateNewConnectCommand(int cmd) {
        return cmd == ActiveProxyConstants.CREATE_NEW_CONNECT;
    }

    public static boolean isPingCommand(int cmd) {
        return cmd == ActiveProxyConstants.PING;
    }

    public static boolean isUpdateNewCertificateCommand(int cmd) {
        return cmd == ActiveProxyConstants.UPDATE_NEW_CERTIFICATE;
    }

    public static void setCommandAttribute(IoSession session, int cmd) {
        // Only one command may be pending per session: a second set throws until
        // removeCommandAttribute clears it, and the message names the incoming command, not the
        // stored one.
        if (session.getAttribute(COMMAND_ATTR) != null) {
            throw new IllegalStateException("Command(" + getHumanCommand(cmd) + ") attribute has already set");
        }
        session.setAttribute(COMMAND_ATTR, cmd);
    }

    public static Object getCommandAttribute(IoSession session) {
        return session.getAttribute(COMMAND_ATTR);
    }

    public static void removeCommandAttribute(IoSession session) {
        session.removeAttribute(COMMAND_ATTR);
    }

    public static void setSubConnectionMessageHandler(IoSession session, ConnectionMessageHandler handler) {
        session.setAttribute(SUB_CONNECT_MGS_HANDLER_ATTR, handler);
    }

    public static ConnectionMessageHandler getSubConnectionMessageHandler(IoSession session) {
        return (ConnectionMessageHandler) session.getAttribute(SUB_CONNECT_MGS_HANDLER_ATTR);
    }

    public static void setMainConnectionId(IoSession session, String clientId) {
        session.setAttribute(MAIN_CONNECTION, clientId);
    }

    public static String getMainConnectionId(IoSession session) {
        return (String) session.getAttribute(MAIN_CONNECTION);
    }

    public static void addClientId(IoSession session, String clientId) {
        session.setAttribute(CLIENT_ID_ATTR, clientId);
    }

    public static String getClientId(IoSession session) {
        return (String) session.getAttribute(CLIENT_ID_ATTR);
    }

    public static void addRequestId(IoSession session, String requestId) {
        session.setAttribute(REQUEST_ID_ATTR, requestId);
    }

    public static String getRequestId(IoSession session) {
        return (String) session.getAttribute(REQUEST_ID_ATTR);
    }

    public static String getSessionId(IoSession session) {
        // Accepts a null session, unlike the other helpers, and returns the literal [null] for it.
        return session != null ? String.valueOf(session.getId()) : "[null]";
    }

    public static String getCustomSessionId(IoSession session) {
        // Prefers the client id, falls back to the remote address text, and returns null when
        // neither is available.
        String clientId = getClientId(session);
        if (clientId != null) return clientId;
        return session.getRemoteAddress() != null ? session.getRemoteAddress().toString() : null;
    }

    public static String getSubSessionPrefix(IoSession session) {
        // MessageFormat applies locale number formatting to the long id, so in an English locale
        // client c1 with id 1234 yields [c1] Session-1,234. A missing client id prints as null.
        return MessageFormat.format("[{0}] Session-{1}", getClientId(session), session.getId());
    }

    public static String getHumanCommand(int cmd) {
        // Each known code renders as its name followed by its decimal value, e.g. 0x93 gives
        // CREATE_NEW_CONNECT(147); codes not matched give UNKNOWN(n).
        if (cmd == ActiveProxyConstants.LOGIN_MSP) return "LOGIN_MSP(" + cmd + ")";
        else if (cmd == ActiveProxyConstants.ACCEPT) return "ACCEPT(" + cmd + ")";
        else if (cmd == ActiveProxyConstants.REJECT) return "REJECT(" + cmd + ")";
        else if (cmd == ActiveProxyConstants.CREATE_NEW_CONNECT) return "CREATE_NEW_CONNECT(" + cmd + ")";
        else if (cmd == ActiveProxyConstants.PING) return "PING(" + cmd + ")";
        else if (cmd == ActiveProxyConstants.UPDATE_NEW_CERTIFICATE) return "UPDATE_NEW_CERTIFICATE(" + cmd + ")";
        else if (cmd == 11) return "PROXY_CONNECT(" + cmd + ")";
        else return "UNKNOWN(" + cmd + ")";
    }

    // "0 -> 0.0.0.0, 16 -> 255.255.0.0, 24 -> 255.255.255.0, 28 -> 255.255.255.240, 32 -> 255.255.255.255"
    static String prefixLengthToMask(short prefixLength) {
        // Zero is special-cased because Java takes int shift distances modulo 32, so a shift by 32
        // would leave all ones. For 20, 0xffffffff << 12 is 0xfffff000.
        int mask = prefixLength == 0 ? 0 : 0xffffffff << (32 - prefixLength);
        // The arithmetic shifts carry sign bits, but & 0xff isolates each octet, so 0xfffff000
        // yields 255.255.240.0.
        return String.format("%d.%d.%d.%d", (mask >> 24) & 0xff, (mask >> 16) & 0xff, (mask >> 8) & 0xff, mask & 0xff);
    }

    /**
     * Formats specified number of millis to hours:minutes:seconds string.
     *
     * @param ms duration in millis
     * @return formatted string
     */
    public static String prettyDuration(long ms) {
        // Seconds and minutes wrap at 60 while hours keep growing, e.g. 3723000 ms gives 01:02:03
        // and 360000000 ms gives 100:00:00.
        int sec = (int) (ms / 1000) % 60;
        int min = (int) (ms / (60 * 1000) % 60);
        int hr = (int) (ms / (60 * 60 * 1000));

        // Each part is zero-padded to at least two digits; hours past 99 take more digits.
        String secStr = sec < 10 ? "0" + sec : String.valueOf(sec);
        String minStr = min < 10 ? "0" + min : String.valueOf(min);
        String hrStr = hr < 10 ? "0" + hr : String.valueOf(hr);

        return hrStr + ":" + minStr + ":" + secStr;
    }
}
