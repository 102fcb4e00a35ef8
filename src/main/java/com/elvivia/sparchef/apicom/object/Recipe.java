/*
 * Builds one recipe from SAX events. Opening tags supply the ingredient list, wine ids and the ad
 * link from attributes. Each amounts element gets its own RecipeAmount handler, which is made
 * active and stored in document order. Closing tags supply the scalar fields from their text;
 * numbers are parsed, and any malformed value is raised as a SAXException. markedForDelete and
 * showingAmounts are never set from XML and change only through their setters. Equality and
 * hashing depend on the id alone.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The data of a single recipe.
 * 
 *
 */
public class Recipe extends XMLTag implements Serializable {
	
	private static final long serialVersionUID = -7862327315504927594L;
	
	/**
	 * @uml.property  name="id"
	 */
	private int id;
	
	/**
	 * @uml.property  name="createTime"
	 */
	private int createTime;
	
	/**
	 * @uml.property  name="hardValue"
	 */
	private float hardValue;
	
	/**
	 * @uml.property  name="rate"
	 */
	private float rate;
	
	/**
	 * @uml.property  name="name"
	 */
	private String name;
	
	/**
	 * @uml.property  name="intro"
	 */
	private String intro;
	
	/**
	 * @uml.property  name="makesteps"
	 */
	private String makesteps;
	
	/**
	 * @uml.property  name="blogger"
	 */
	private String blogger;
	
	/**
	 * @uml.property  name="linkName"
	 */
	private String linkName;
	
	/**
	 * @uml.property  name="linkUrl"
	 */
	private String linkUrl;
	
	/**
	 * @uml.property  name="adUrl"
	 */
	private String adUrl;
	
	/**
	 * @uml.property  name="adImage"
	 */
	private String adImage;
	
	/**
	 * @uml.property  name="dishImage"
	 */
	private String dishImage;
	
	/**
	 * @uml.property  name="amounts"
	 */
	private ArrayList<RecipeAmount> amounts = new ArrayList<RecipeAmount>();
	
	/**
	 * @uml.property  name="wines"
	 */
	private ArrayList<Integer> wines = new ArrayList<Integer>();
	
	/**
	 * Not filled by parsing; it changes only through setMarkedForDelete.
	 */
	private boolean markedForDelete;
	
	/**
	 * Like markedForDelete, this flag is untouched by the parser and starts false.
	 */
	private boolean showingAmounts;
	
	public Recipe(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public Recipe(SAXParser parser) {
		super(parser);
	}
	
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException {
		
		// recipe amount tag is encountered
		if ("amounts".equals(localName)) {
			
			// The child gets this recipe as parent and takes over as handler. The start event is
			// replayed so the child sees its own amounts element before the parser sends it the
			// rest.
			RecipeAmount ra = new RecipeAmount(parser, this);
			setHandler(ra);
			ra.startElement(uri, localName, qName, attributes);
			
			amounts.add(ra);
		}
		
		// wine tag
		else if ("wine".equals(localName)) {
			
			try {
				// The wine id comes from the first attribute by position. A missing attribute
				// gives null, and Integer.parseInt(null) throws NumberFormatException, so both a
				// missing and a bad value end as a SAXException. For a first attribute of "17", 17
				// is appended to wines.
				wines.add( Integer.parseInt( attributes.getValue(0) ) );
			}
			catch (NumberFormatException ex) {
				throw new SAXException("Tag - " + localName, ex);
			}
			
			super.startElement(uri, localName, qName, attributes);
		}
		
		// ad tag
		else if ("ad".equals(localName)) {
			
			// Only the link is read here; adImage is read later from the element's text, in
			// endElement.
			adUrl = attributes.getValue(0);
			
			super.startElement(uri, localName, qName, attributes);
		}
		
		// let superclass deal with other elements
		else {
			super.startElement(uri, localName, qName, attributes);
		}
	}
	
	public void endElement(String uri, String localName, String qName) 
			throws SAXException {
		
		// Every field below is assigned only when getFoundChars is non-null; otherwise the closing
		// tag leaves the recipe unchanged.
		if (getFoundChars() != null) {
			
			// id tag
			if ("id".equals(localName)) {
				
				try {
					id = Integer.parseInt(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + localName, ex);
				}
			}
			
			// create time tag
			else if ("create_time".equals(localName)) {
				
				try {
					createTime = Integer.parseInt(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + localName, ex);
				}
			}
			
			// hard value tag
			else if ("hard_value".equals(localName)) {
				
				try {
					hardValue = Float.parseFloat(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + localName, ex);
				}
			}
			
			// rate tag
			else if ("rate".equals(localName)) {
				
				try {
					rate = Float.parseFloat(getFoundChars());
				}
				catch (NumberFormatException ex) {
					throw new SAXException("Tag - " + localName, ex);
				}
			}
			
			// name tag
			else if ("name".equals(localName)) {
				name = getFoundChars();
			}
			
			// intro tag
			else if ("intro".equals(localName)) {
				intro = getFoundChars();
			}
			
			// make steps tag
			else if ("makesteps".equals(localName)) {
				makesteps = getFoundChars();
			}
			
			// owner tag
			else if ("owner".equals(localName)) {
				blogger = getFoundChars();
			}
			
			// ad image tag
			else if (tags.size() > 1 && 
				"ad".equals(localName) && 
				"ad".equals(tags.peek(1))
				) {
				// Reached only when tags has more than one entry and tags.peek(1) is also ad; the
				// size test is evaluated first, so peek(1) is never called on a shorter stack.
				adImage = getFoundChars();
			}
			
			// dish picture tag
			else if ("pic_name".equals(localName)) {
				// This branch comes after the ad branch, so pic_name text always lands in
				// dishImage.
				dishImage = getFoundChars();
			}
			
			// link name tag
			else if ("link_name".equals(localName)) {
				linkName = getFoundChars();
			}
			
			// link url tag
			else if ("link_url".equals(localName)) {
				linkUrl = getFoundChars();
			}
		}
		
		// let superclass take care of other elements
		super.endElement(uri, localName, qName);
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
	
	public boolean equals(Object other) {
		
		// instanceof is false for null, so equals(null) returns false.
		if (! (other instanceof Recipe) ) {
			return false;
		}
		else {
			Recipe r = (Recipe)other;
			// Only ids are compared, so two recipes that never received an id element both hold 0
			// and compare equal.
			return id == r.getId();
		}
	}
	
	public int hashCode() {
		// Matches equals: a recipe with id 42 hashes to 42, so equal ids give equal hashes.
		return id;
	}
	
	
	// getters
	
	public int getId() {
		return id;
	}
	
	public int getCreateTime() {
		return createTime;
	}
	
	public float getHardValue() {
		return hardValue;
	}
	
	public float getRate() {
		return rate;
	}
	
	public String getName() {
		return name;
	}
	
	public String getIntro() {
		return intro;
	}
	
	public String getMakesteps() {
		return makesteps;
	}
	
	public String getBlogger() {
		return blogger;
	}
	
	public String getLinkName() {
		return linkName;
	}
	
	public String getLinkUrl() {
		return linkUrl;
	}
	
	public String getAdUrl() {
		return adUrl;
	}
	
	public String getAdImage() {
		return adImage;
	}
	
	public String getDishImage() {
		return dishImage;
	}
	
	public ArrayList<RecipeAmount> getAmounts() {
		// The field itself is returned, so changes a caller makes to the list show in this recipe.
		return amounts;
	}
	
	public ArrayList<Integer> getWines() {
		return wines;
	}
	
	public boolean isMarkedForDelete() {
		return markedForDelete;
	}
	
	public void setMarkedForDelete(boolean markedForDelete) {
		this.markedForDelete = markedForDelete;
	}
	
	public boolean isShowingAmounts() {
		return showingAmounts;
	}
	
	public void setShowingAmounts(boolean showingAmounts) {
		this.showingAmounts = showingAmounts;
	}
}
