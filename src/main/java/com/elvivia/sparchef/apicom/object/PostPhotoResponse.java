/*
 * Reads a numeric error code and a message text from the error and message elements of a photo
 * posting response. Each closing tag is then passed to XMLTag.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Represents the error response for photo posting.
 * 
 *
 */
public class PostPhotoResponse extends XMLTag {
	
	private static final long serialVersionUID = 4448797956466569902L;
	
	/**
	 * @uml.property  name="error"
	 */
	private int error;
	
	/**
	 * @uml.property  name="message"
	 */
	private String message;
	
	public PostPhotoResponse(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public PostPhotoResponse(SAXParser parser) {
		super(parser);
	}
	
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// error number
		if ("error".equals(localName)) {
			
			try {
				// There is no null test on getFoundChars here; Integer.parseInt(null) throws
				// NumberFormatException, so an error element without text also ends in a
				// SAXException.
				error = Integer.parseInt(getFoundChars());
			}
			catch (NumberFormatException ex) {
				throw new SAXException("Tag - " + localName, ex);
			}
		}
		
		// error message
		else if ("message".equals(localName)) {
			// If the element collected no text, getFoundChars returns null and message becomes
			// null.
			message = getFoundChars();
		}
		
		// let superclass take care of other elements
		super.endElement(uri, localName, qName);
	}
	
	public void endDocument() 
			throws SAXException {
		
		// The superclass is called only when nested under a parent with a non-empty tag stack;
		// cleanup runs regardless.
		if ( !tags.isEmpty() && (parent != null) ) {
			super.endDocument();
		}
		
		cleanup();
	}
	
	public int getError() {
		return error;
	}
	
	public String getMessage() {
		return message;
	}
}
