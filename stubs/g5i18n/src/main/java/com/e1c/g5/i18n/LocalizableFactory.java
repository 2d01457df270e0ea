package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Stand-in for the module com.e1c.g5i18n, which can't be had: implements a {@link Localizable}
 * interface by formatting the {@link DefaultString} text of each method with the call's arguments.
 */
public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    public static <T> T create(Class<T> messagesInterface) {
        Object proxy = Proxy.newProxyInstance(messagesInterface.getClassLoader(), new Class<?>[] { messagesInterface },
                (instance, method, args) -> {
                    DefaultString text = method.getAnnotation(DefaultString.class);
                    if (text == null) {
                        throw new UnsupportedOperationException(method.toString());
                    }
                    return MessageFormat.format(text.value(), args == null ? new Object[0] : args);
                });
        return messagesInterface.cast(proxy);
    }
}
