/*
 * Root handler for a recipe list response. An opening ad or recipe element creates a child
 * handler, a Banner or a Recipe, with this object as parent. The child becomes the active handler,
 * is replayed the start event and is appended to banners or recipes in document order. The text of
 * a Zero_result element is kept as zeroResult. Any other opening element goes to XMLTag.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Recipes object that holds a list of recipes.
 * 
 *
 */
public class Recipes extends XMLTag {
	
	private static final long serialVersionUID = 7226150751086406476L;
	
	/**
	 * If not null it means no results.
	 * 
	 * @uml.property  name="zeroResult"
	 */
	private String zeroResult;
	
	/**
	 * @uml.property  name="recipes"
	 */
	private ArrayList<Recipe> recipes = new ArrayList<Recipe>();
	
	/**
	 * @uml.property  name="banners"
	 */
	private ArrayList<Banner> banners = new ArrayList<Banner>();
	
	public Recipes(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public Recipes(SAXParser parser) {
		super(parser);
	}
	
	
	public void startElement(String uri, String localName, String qName, 
			Attributes attributes) 
				throws SAXException {
		
		// banner
		if (localName.equals("ad")) {
			Banner b = new Banner(parser, this);
			setHandler(b);
			b.startElement(uri, localName, qName, attributes);
			
			// The banner is added only after the replayed event returns, so if the replay throws,
			// the banner is not listed.
			banners.add(b);
		}
		
		// recipe
		else if (localName.equals("recipe")) {
			Recipe r = new Recipe(parser, this);
			setHandler(r);
			r.startElement(uri, localName, qName, attributes);
			
			// Same order as for banners: a recipe whose replayed start event throws is never
			// appended.
			recipes.add(r);
		}
		
		// not known
		else {
			super.startElement(uri, localName, qName, attributes);
		}
	}
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// no results
		if (getFoundChars() != null) {
			
			// The match ignores case, so Zero_result, ZERO_RESULT and zero_result all set the
			// field.
			if ( "Zero_result".equalsIgnoreCase(localName) ) {
				zeroResult = getFoundChars();
			}
			
			// This call sits inside the null test, so closing tags with no collected text are not
			// passed to the superclass.
			super.endElement(uri, localName, qName);
		}
	}
	
	public void endDocument() 
			throws SAXException {
		
		if ( !tags.isEmpty() && (parent != null) ) {
			// The superclass is called only with a parent and a non-empty tag stack; cleanup
			// always runs.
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
	
	
	// getters
	
	public ArrayList<Recipe> getRecipes() {
		return recipes;
	}
	
	public ArrayList<Banner> getBanners() {
		return banners;
	}
	
	public String getZeroResult() {
		return zeroResult;
	}
}
