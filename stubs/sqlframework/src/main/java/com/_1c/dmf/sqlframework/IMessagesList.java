package com._1c.dmf.sqlframework;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: its message texts.
 */
@Localizable
public interface IMessagesList {

    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Invalid time zone")
    String invalid_timezone_exception();
}
