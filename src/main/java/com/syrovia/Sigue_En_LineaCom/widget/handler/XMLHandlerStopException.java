package com.syrovia.Sigue_En_LineaCom.widget.handler;

import org.xml.sax.SAXException;

/**
 * Should be triggered when the parsing needs to be stopped in the middle.
 * 
 */
public class XMLHandlerStopException extends SAXException {
	
	private static final long serialVersionUID = 438569837442568485L;
	
	String mError;
	
	/**
	 * The no-argument form leaves the SAXException message null; only getError returns the default
	 * text.
	 */
	public XMLHandlerStopException() {
		mError = "Force stop parsing";
	}

	public XMLHandlerStopException(String err) {
		super(err);
		mError = err;
	}
	
	public String getError() {
		return mError;
	}
}
