// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.notification.hints;

public class LocalizedStringHint implements Hint {
    private final String key;
    private final Object[] arguments;

    public LocalizedStringHint(String key, Object... arguments) {
        this.key = key;
        this.arguments = arguments;
    }

    public static LocalizedStringHint of(String key, Object... arguments) {
        return new LocalizedStringHint(key, arguments);
    }

    public String getKey() {
        return key;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
