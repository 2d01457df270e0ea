/*
 * Exception carrying an assertion message that is either plain text or JSON. getMessage extracts
 * the message field from JSON and falls back to the raw text when parsing fails.
 */
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.SourceException;
import com._1c.dmf.sql.AssertionErrorData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.LoggerFactory;

/**
 * Исключение, соответствующее запросу <code>ASSERT</code>.
 */
public class SourceAssertionException extends SourceException {

	private final String message;
	private final boolean isJson;

	public SourceAssertionException(String msg, boolean isJson) {
		// The superclass gets an empty message; the real text lives here and is served by the
		// overridden getMessage.
		super("");
		this.message = msg;
		this.isJson = isJson;
	}
	
	@Override
	public String getMessage() {
		if (isAssertMessageJson()) {
			// A new mapper is built on every call, and unknown JSON properties are ignored so only
			// the message field has to match.
			ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {
				AssertionErrorData error = objectMapper.readValue(message, AssertionErrorData.class);
				return error.message;

			} catch (JsonProcessingException e) {
				// The parse failure is logged and the raw text is returned below, so getMessage
				// does not propagate JsonProcessingException.
				LoggerFactory.getLogger(SourceAssertionException.class).error("Message value is expected in JSON format, but it could not be parsed: {}", message, e);
			}
		}
		return message;
	}

	public boolean isAssertMessageJson() {
		return isJson;
	}

	/**
	 * Returns the raw text as passed in, without JSON unwrapping.
	 */
	public String getAssertionMessage() {
		return message;
	}
	
}
