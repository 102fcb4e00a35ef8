/*
 * Collects wine entries while a SAX parse walks an XML document: each start tag named "element"
 * creates a Wine child handler that is stored in order, and other tags fall through to the
 * inherited handling.
 */
package com.elvivia.sparchef.apicom.object;

import com.elvivia.util.parser.XMLTag;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Wines extends XMLTag
{
	private static final long serialVersionUID = 879008170323813072L;

	private ArrayList<Wine> wines;

	public Wines(SAXParser parser, XMLTag parent)
	{
		super(parser, parent);

		wines = new ArrayList<Wine>();
	}

	public Wines(SAXParser parser)
	{
		super(parser);

		wines = new ArrayList<Wine>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		if (localName.equals("element")) {
			Wine wine = new Wine(parser, this);
			setHandler(wine);
			// The child gets the same start event it was created for, so it sees its own opening
			// tag.
			wine.startElement(uri, localName, qName, attributes);
			wines.add(wine);
		} else {
			super.startElement(uri, localName, qName, attributes);
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (wines.isEmpty() || parent == null) {
			cleanup();
			return;
		}
		super.endDocument();
		cleanup();
	}

	public ArrayList<Wine> getWines()
	{
		return wines;
	}

}
