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
 * Holds a single ingredient element of required things in a recipe.
 * 
 *
 */
public class RecipeAmount extends XMLTag implements Serializable {
	
	/**
	 * Changing this value makes previously serialized amounts unreadable by this class.
	 */
	private static final long serialVersionUID = -451476986287432890L;
	
	/**
	 * @uml.property  name="id"
	 */
	private int id;
	
	/**
	 * @uml.property  name="name"
	 */
	private String name;
	
	/**
	 * @uml.property  name="type"
	 */
	private String type;
	
	/**
	 * @uml.property  name="size"
	 */
	private String size;
	
	
	public RecipeAmount(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public RecipeAmount(SAXParser parser) {
		super(parser);
	}
	
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException {
		
		// recipe amount bucket
		if ("amount".equals(localName)) {
			
			try {
				// The amount's id is its first attribute. A missing or non-numeric value aborts
				// the parse.
				id = Integer.parseInt(attributes.getValue(0));
			}
			catch (NumberFormatException ex) {
				throw new SAXException("Tag - " + localName, ex);
			}
		}
		
		// call superclass for all tags
		super.startElement(uri, localName, qName, attributes);
	}
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		
		// tag currently being closed
		String tag = tags.peek();
		
		if (getFoundChars() != null) {
			
			// name of the amount
			if ( tag.equals("amount") ) {
				// The text of the amount element itself becomes the ingredient name.
				name = getFoundChars();
			}
			
			// type of the amount
			else if ( tag.equals("type") ) {
				type = getFoundChars();
			}
			
			// size of the amount
			else if ( tag.equals("size") ) {
				size = getFoundChars();
			}
		}
		
		// let superclass handle other tags
		super.endElement(uri, localName, qName);
	}
	
	public void endDocument() 
			throws SAXException {
		
		// The superclass end handling runs only for a nested amount that saw tags; cleanup always
		// runs.
		if ( !tags.isEmpty() && (parent != null) ) {
			super.endDocument();
		}
		
		cleanup();
	}
	
	/**
	 * Joins the size, type and name, skipping null parts. For example, "2", "dl", "milk" gives "2
	 * dl milk"; all null gives "".
	 */
	public String toString() {
		return 
			(size == null ? "" : size + " ") + 
			(type == null ? "" : type + " ") + 
			(name == null ? "" : name);
	}
	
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
	
	public String getSize() {
		return size;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
}
