/*
 * Stores the text of a photo_post_url element as url, but only when the tag stack has more than
 * one entry and tags.peek(1) also returns photo_post_url. Every closing event then reaches XMLTag.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Handles the photo post url tags.
 * 
 *
 */
public class PhotoPostUrl extends XMLTag {
	
	private static final long serialVersionUID = 1234865097556891206L;
	
	/**
	 * @uml.property  name="url"
	 */
	private String url;
	
	public PhotoPostUrl(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public PhotoPostUrl(SAXParser parser) {
		super(parser);
	}
	
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// The size check comes first, so peek(1) is never asked about a stack holding fewer than
		// two entries.
		if (tags.size() > 1 && "photo_post_url".equals(localName)
			&& "photo_post_url".equals(tags.peek(1)) ) {
			
			url = getFoundChars();
		}
		
		super.endElement(uri, localName, qName);
	}
	
	public void endDocument() 
			throws SAXException {
		
		// The superclass is called only with a parent and a non-empty tag stack; cleanup always
		// follows.
		if ( !tags.isEmpty() && (parent != null) ) {
			super.endDocument();
		}
		
		cleanup();
	}
	
	public String getUrl() {
		return url;
	}
}
