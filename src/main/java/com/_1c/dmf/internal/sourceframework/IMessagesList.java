/*
 * Declares the message texts for this package under @Localizable, each with its default text in
 * @DefaultString and numbered placeholders for its arguments. LocalizableFactory builds the
 * instance from the interface.
 */
package com._1c.dmf.internal.sourceframework;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.UUID;

@Localizable
interface IMessagesList
{
	/**
	 * Single shared instance through which callers obtain these texts.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("This row does not contain column with name \"{0}\"")
	public String row_does_not_contain_column(String columnName);

	@DefaultString("Row set does not have current row")
	public String row_set_does_not_have_current_row();

	/**
	 * Placeholder 0 takes the column name and placeholder 1 takes the expected class.
	 */
	@DefaultString("column \"{0}\" must be instance of {1}")
	public String column_has_invalid_type(Object columnName, Class<?> expectedType);

	@DefaultString("Row of row set with subsource cannot be detached")
	public String row_cannot_be_detached();

	@DefaultString("Unknown parameter with id {0}")
	public String unknown_parameter(UUID parameterId);

	@DefaultString("Owner SqlRowSet is not positioned on this row")
	public String sql_row_set_is_not_positioned_on_this_row();

}
