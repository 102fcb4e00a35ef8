/*
 * Collects GpsCoord objects. Each element start creates a child with this object as parent, makes
 * it the active handler, replays the opening event to it and stores it in coords. Any other start
 * event goes to XMLTag.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds a list of GPS coordinates
 * 
 *
 */
public class GpsCoords extends XMLTag {
	
	private static final long serialVersionUID = 7521413347024584020L;
	
	/**
	 * @uml.property  name="coords"
	 */
	private ArrayList<GpsCoord> coords = new ArrayList<GpsCoord>();
	
	public GpsCoords(SAXParser parser, XMLTag parent) {
		super(parser, parent);
	}
	
	public GpsCoords(SAXParser parser) {
		super(parser);
	}
	
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException {
		
		if (localName.equals("element")) {
			
			GpsCoord c = new GpsCoord(parser, this);
			setHandler(c);
			// The event is replayed so the child sees its own opening element, which the parser
			// reported before the child became the handler.
			c.startElement(uri, localName, qName, attributes);
			
			coords.add(c);
		}
		else {
			super.startElement(uri, localName, qName, attributes);
		}
	}
	
	public void endDocument() 
			throws SAXException {
		
		// The test here is on coords, not the tag stack, so with no parsed entries endDocument
		// never reaches the superclass; cleanup always runs.
		if (! coords.isEmpty() && parent != null) {
			super.endDocument();
		}
		
		cleanup();
	}
	
	public ArrayList<GpsCoord> getCoords() {
		return coords;
	}
}
