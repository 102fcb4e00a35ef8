/*
 * Fills one location from the text of its child elements. The id is parsed as an int, x_coord and
 * y_coord as floats, and comment, name and address are kept as strings. Values are read in
 * endElement, and every closing event then reaches XMLTag. A malformed number stops the parse with
 * a SAXException naming the tag.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Represents a gps coordinate for a location.
 * 
 *
 */
public class GpsCoord extends XMLTag {
	
	private static final long serialVersionUID = -3147560876394383849L;
	
	/**
	 * @uml.property  name="id"
	 */
	private int id;
	
	/**
	 * @uml.property  name="x"
	 */
	private float x = Float.NaN;
	
	/**
	 * @uml.property  name="y"
	 */
	private float y = Float.NaN;
	
	/**
	 * @uml.property  name="comment"
	 */
	private String comment;
	
	/**
	 * @uml.property  name="name"
	 */
	private String name;
	
	/**
	 * @uml.property  name="address"
	 */
	private String address;
	
	public GpsCoord(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public GpsCoord(SAXParser parser) {
		super(parser);
	}
	
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// When getFoundChars returns null, no field changes and the previous value stays in place.
		if (getFoundChars() != null) {
			
			// id tag
			if ("id".equals(localName)) {
				
				try {
					// Integer.parseInt does not trim, so " 12" fails here and is rethrown as a
					// SAXException; Float.parseFloat below does accept surrounding whitespace.
					id = Integer.parseInt(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + localName, ex);
				}
			}
			
			// x coord tag
			else if ("x_coord".equals(localName)) {
				
				try {
					x = Float.parseFloat(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + localName, ex);
				}
			}
			
			// y coord tag
			else if ("y_coord".equals(localName)) {
				
				try {
					y = Float.parseFloat(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + localName, ex);
				}
			}
			
			// comment tag
			else if ("comment".equals(localName)) {
				comment = getFoundChars();
			}
			
			// name tag
			else if ("name".equals(localName)) {
				name = getFoundChars();
			}
			
			// address tag
			else if ("address".equals(localName)) {
				address = getFoundChars();
			}
		}
		
		// Called for every closing tag, matched or not, so the superclass sees each one.
		super.endElement(uri, localName, qName);
	}
	
	public void endDocument() 
			throws SAXException {
		
		// The superclass is called only for a handler with a parent and a non-empty tag stack;
		// cleanup always runs.
		if ( !tags.isEmpty() && (parent != null) ) {
			super.endDocument();
		}
		
		cleanup();
	}
	
	public int getId() {
		return id;
	}
	
	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getComment() {
		return comment;
	}
}
