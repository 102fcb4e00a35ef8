/*
 * Holds one advertisement entry built from SAX events. The text of a pic_name element becomes
 * picName and that element's first attribute becomes url. Every event is still passed on to
 * XMLTag. Each instance also takes a sequential id from a counter shared by all Banner objects.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Used for recipe list advertisement data.
 *
 */
public class Banner extends XMLTag implements Serializable  {
	
	private static final long serialVersionUID = 2171326823552347408L;
	
	/**
	 * Shared by all instances and incremented once per construction, so the first Banner created
	 * gets id 0, the next gets 1, and so on.
	 */
	private static int idSequence = 0;
	
	/**
	 * @uml.property  name="id"
	 */
	private int id = idSequence++;
	
	/**
	 * @uml.property  name="picName"
	 */
	private String picName;
	
	/**
	 * @uml.property  name="url"
	 */
	private String url;
	
	public Banner(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public Banner(SAXParser parser) {
		super(parser);
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException {
		
		// pic_name tag
		if ("pic_name".equals(localName)) {
			
			// The attribute is read by position, not by name, so whichever attribute comes first
			// is taken; with no attributes getValue returns null and url stays null.
			url = attributes.getValue(0);
			
			super.startElement(uri, localName, qName, attributes);
		}
		
		// not known, let superclass handle
		else {
			super.startElement(uri, localName, qName, attributes);
		}
	}
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// picName tag
		if ( (getFoundChars() != null) && "pic_name".equals(localName) ) {
			picName = getFoundChars();
		}
		
		// let superclass take care of other elements
		super.endElement(uri, localName, qName);
	}
	
	public void endDocument() 
			throws SAXException {
		
		// The superclass is called only when a parent exists and the tag stack is not empty;
		// cleanup runs in either case.
		if ( !tags.isEmpty() && (parent != null) ) {
			super.endDocument();
		}
		
		cleanup();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
	public int getId() {
		return id;
	}
	
	public String getPicName() {
		return picName;
	}
	
	public String getUrl() {
		return url;
	}
}
