/*
 * Collects RecipeTag objects. Each element start creates a child handler with this object as
 * parent. The child becomes the active handler, is sent the same start event and is appended to
 * the list.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds a list of recipe tags.
 * 
 *
 */
public class RecipeTags extends XMLTag {
	
	private static final long serialVersionUID = 2392822596815800552L;
	
	/**
	 * @uml.property  name="tags"
	 */
	private ArrayList<RecipeTag> tags = new ArrayList<RecipeTag>();
	
	public RecipeTags(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public RecipeTags(SAXParser parser) {
		super(parser);
	}
	
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException {
		
		if (localName.equals("element")) {
			
			RecipeTag t = new RecipeTag(parser, this);
			setHandler(t);
			t.startElement(uri, localName, qName, attributes);
			
			tags.add(t);
		}
		else {
			super.startElement(uri, localName, qName, attributes);
		}
	}
	
	public void endDocument() 
			throws SAXException {
		
		// Because tags is the list here, endDocument reaches the superclass only when at least one
		// RecipeTag was parsed and a parent exists.
		if (! tags.isEmpty() && parent != null) {
			super.endDocument();
		}
		
		cleanup();
	}
	
	public ArrayList<RecipeTag> getTags() {
		return tags;
	}
}
