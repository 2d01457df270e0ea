/*
 * Declares the localizable message texts that the source visitors use.
 */
package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.Source;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Сообщения посетителей источников.
 */
@Localizable
interface IMessagesList {

    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * {0} takes the visitor class and {1} takes the source class, in the order of the parameters.
     */
    @DefaultString("Visitor {0} is not supported {1}")
    String unsupported_source(Class<?> visitorClass, Class<? extends Source> sourceClass);
}
