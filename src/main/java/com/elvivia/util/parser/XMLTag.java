/*
 * SAX handler base that tracks open element names and their collected text in two parallel stacks.
 * A child handler is created with a parent and installed through setHandler. It then pushes a name
 * and an empty builder on each start tag, appends character data to the top builder, and pops both
 * on a matching end tag. When its own stack empties, it reinstalls the parent as the reader's
 * handler and drops its references. Reaching end of document while this handler is installed
 * throws. The parser is transient, so a deserialized instance has no parser.
 */
package com.elvivia.util.parser;

import com.elvivia.util.container.Stack;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLTag extends DefaultHandler implements Serializable
{
  private static final long serialVersionUID = 10L;
  protected transient SAXParser parser;
	protected XMLTag parent;
	/**
	 * Kept the same depth as tagsFoundChars: addTag and popIfEqualToString push and pop both
	 * together.
	 */
	protected Stack<String> tags;
  protected Stack<StringBuilder> tagsFoundChars;
	
	public XMLTag(SAXParser parser) {
		this(parser, null);
	}
	
	public XMLTag(SAXParser parser, XMLTag parent) {
		this.parent = parent;
		this.parser = parser;
		tags = new Stack<String>();
		tagsFoundChars = new Stack<StringBuilder>();
	}
	
	protected void cleanup() {
	  parent = null;
	  parser = null;
	  tags = null;
	  tagsFoundChars = null;
	}
	
	/**
	 * The same handler becomes content handler, entity resolver and error handler, so all three
	 * kinds of callback go to it.
	 */
	protected void setHandler(XMLTag handler) throws SAXException {
		parser.getXMLReader().setContentHandler(handler);
		parser.getXMLReader().setEntityResolver(handler);
		parser.getXMLReader().setErrorHandler(handler);
	}
	
  /**
   * Throws if no tag is open, because peek runs on the empty stack.
   */
  protected boolean popIfEqualToString(String str) {
		boolean popped = false;
		if (tags.peek().equals(str)) {
			tags.pop();
			tagsFoundChars.pop();
			popped = true; 
		}
		return popped;
	}
  
  protected void addTag(String tag) {
		tags.push(tag);
		tagsFoundChars.push(new StringBuilder(10));
	}
	
	/**
	 * Returns null both when no tag is open and when the open tag has no text yet; it never
	 * returns an empty string.
	 */
	protected String getFoundChars() {
		if (tagsFoundChars.isEmpty() || tagsFoundChars.peek().length() == 0)
			return null;
		return tagsFoundChars.peek().toString();
	}
  
  @Override
  public void characters(char ch[], int start, int length) throws SAXException {	
    // Text outside any tracked tag is dropped.
    if (!tagsFoundChars.isEmpty())
  		tagsFoundChars.peek().append(ch, start, length);
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
  	addTag(localName);
  }

  @Override
  public void startDocument() throws SAXException {
  }
  
  @Override
  public void endDocument() throws SAXException {
  	throw new SAXException("Unexpected end of document !");
  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
  	// A close tag must match the innermost open one; otherwise parsing aborts.
  	if (!popIfEqualToString(localName))
    	throw new SAXException("Unexpected close tag:" + localName + " !");
  	// hand parsing back to the parent once this tag's subtree is closed
  	if (tags.isEmpty() && parent != null) {
  		// The parent is installed before cleanup, which nulls the parent field.
  		setHandler(parent);
  		cleanup();
  	}
  }
  
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
   }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
   }
}
