// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.notification.hints;

public class StringHint implements Hint {
    private final String text;

    public StringHint(String text) {
        this.text = text;
    }

    public static StringHint of(String text) {
        return new StringHint(text);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
