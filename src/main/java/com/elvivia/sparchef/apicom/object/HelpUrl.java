/*
 * Stores the text of a help element as url, but only when the tag stack holds more than one entry
 * and tags.peek(1) also returns help. Every closing event still reaches XMLTag.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

public class HelpUrl extends XMLTag {
	
	private static final long serialVersionUID = -8364213443265081635L;
	
	/**
	 * @uml.property  name="url"
	 */
	private String url;
	
	public HelpUrl(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public HelpUrl(SAXParser parser) {
		super(parser);
	}
	
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// this is the known tag
		if (tags.size() > 1 && 
		    "help".equals(localName) && 
		    "help".equals(tags.peek(1))
		   ) {
			
			// The size test is evaluated first, so tags.peek(1) is called only when the stack has
			// at least two entries.
			url = getFoundChars();
		}
		
		// let superclass handle the rest
		super.endElement(uri, localName, qName);
	}
	
	public void endDocument() 
			throws SAXException {
		
		// The superclass is called only with a parent set and a non-empty tag stack; cleanup runs
		// every time.
		if ( !tags.isEmpty() && (parent != null) ) {
			super.endDocument();
		}
		
		cleanup();
	}
	
	public String getUrl() {
		return url;
	}
}
