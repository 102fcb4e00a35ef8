/*
 * Fills one wine from the text of its child elements. The id is parsed as an int; name, lead,
 * amount, description and pic_name are kept as strings. Fields are set in endElement only when
 * text was collected, and each closing event then reaches XMLTag. No startElement is declared, so
 * opening events go straight to the superclass. A non-numeric id ends the parse with a
 * SAXException.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Represents a single wine object.
 * 
 *
 */
public class Wine extends XMLTag {
	
	private static final long serialVersionUID = -2704566217548079134L;
	
	/**
	 * @uml.property  name="id"
	 */
	private int id;
	
	/**
	 * @uml.property  name="name"
	 */
	private String name;
	
	/**
	 * @uml.property  name="lead"
	 */
	private String lead;
	
	/**
	 * @uml.property  name="amount"
	 */
	private String amount;
	
	/**
	 * @uml.property  name="description"
	 */
	private String description;
	
	/**
	 * @uml.property  name="pic"
	 */
	private String pic;
	
	public Wine(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public Wine(SAXParser parser) {
		super(parser);
	}
	
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// When getFoundChars returns null no field changes, so an element never seen leaves id at
		// 0 and the strings at null.
		if (getFoundChars() != null) {
			
			// id tag
			if ("id".equals(localName)) {
				
				try {
					// Integer.parseInt accepts a leading sign but no spaces, so "-3" parses, while
					// " 3" is rethrown as a SAXException naming the id tag.
					id = Integer.parseInt(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + localName, ex);
				}
			}
			
			// name tag
			else if ("name".equals(localName)) {
				name = getFoundChars();
			}
			
			// lead tag
			else if ("lead".equals(localName)) {
				lead = getFoundChars();
			}
			
			// amount tag
			else if ("amount".equals(localName)) {
				amount = getFoundChars();
			}
			
			// description tag
			else if ("description".equals(localName)) {
				description = getFoundChars();
			}
			
			// pic name tag
			else if ("pic_name".equals(localName)) {
				// The text of pic_name is stored in pic, which getPic returns.
				pic = getFoundChars();
			}
		}
		
		super.endElement(uri, localName, qName);
	}
	
	public void endDocument() 
			throws SAXException {
		
		if ( !tags.isEmpty() && (parent != null) ) {
			// The superclass is called only with a parent and a non-empty tag stack; cleanup
			// always follows.
			super.endDocument();
		}
		
		cleanup();
	}
	
	/**
	 * Writes only the default field-by-field form, with no extra data, so readObject below reads
	 * it back with defaultReadObject.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
	
	// getters
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getLead() {
		return lead;
	}
	
	public String getAmount() {
		return amount;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getPic() {
		return pic;
	}
}
