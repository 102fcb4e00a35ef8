/*
 * Fills one recipe tag from the text of its id, tag_type and name elements, parsing the first two
 * as ints. The field is chosen by the name returned by tags.peek(), not by localName. Each closing
 * event is then passed to XMLTag.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * A tag object of a recipe.
 * 
 *
 */
public class RecipeTag extends XMLTag {
	
	private static final long serialVersionUID = 6834349454452760569L;
	
	/**
	 * @uml.property  name="id"
	 */
	private int id;
	
	/**
	 * @uml.property  name="tagType"
	 */
	private int tagType;
	
	/**
	 * @uml.property  name="name"
	 */
	private String name;
	
	
	public RecipeTag(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public RecipeTag(SAXParser parser) {
		super(parser);
	}
	
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// Read before super.endElement runs, so the value reflects the stack as it stands when
		// this closing event arrives.
		String tag = tags.peek();
		
		// found chars
		if (getFoundChars() != null) {
			
			// this is the id tag
			if ( tag.equals("id") ) {
				
				try {
					// A non-numeric value such as "abc" raises NumberFormatException, which is
					// rethrown as a SAXException naming the tag.
					id = Integer.parseInt(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + tag, ex);
				}
			}
			
			// this is the tag type
			else if ( tag.equals("tag_type") ) {
				
				try {
					tagType = Integer.parseInt(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + tag, ex);
				}
			}
			
			// this is the tag name
			else if ( tag.equals("name") ) {
				
				name = getFoundChars();
			}
		}
		
		// Reached after every branch, matched or not.
		super.endElement(uri, localName, qName);
	}
	
	public void endDocument() 
			throws SAXException {
		
		// The superclass is called only with a parent and a non-empty tag stack; cleanup runs in
		// every case.
		if ( !tags.isEmpty() && (parent != null) ) {
			super.endDocument();
		}
		
		cleanup();
	}
	
	
	// getters
	
	public int getId() {
		return id;
	}
	
	public int getTagType() {
		return tagType;
	}
	
	public String getName() {
		return name;
	}
}
