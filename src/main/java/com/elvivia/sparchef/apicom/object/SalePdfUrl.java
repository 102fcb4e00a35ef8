/*
 * Stores the text of a sale_pdf_link element as url. This happens only when the tag stack holds
 * more than one entry and tags.peek(1) also returns sale_pdf_link. Every closing event then
 * reaches XMLTag.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Root of sale pdf response.
 * 
 *
 */
public class SalePdfUrl extends XMLTag {
	
	private static final long serialVersionUID = -1182800870543057603L;
	
	/**
	 * @uml.property  name="url"
	 */
	private String url;
	
	public SalePdfUrl(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public SalePdfUrl(SAXParser parser) {
		super(parser);
	}
	
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// this is the known tag
		if (tags.size() > 1 && 
		    "sale_pdf_link".equals(localName) && 
		    "sale_pdf_link".equals(tags.peek(1))
		   ) {
			
			url = getFoundChars();
		}
		
		// let superclass handle the rest
		super.endElement(uri, localName, qName);
	}
	
	public void endDocument() 
			throws SAXException {
		
		if ( !tags.isEmpty() && (parent != null) ) {
			// The superclass is called only when nested under a parent with a non-empty tag stack;
			// cleanup runs either way.
			super.endDocument();
		}
		
		cleanup();
	}
	
	public String getUrl() {
		return url;
	}
}
