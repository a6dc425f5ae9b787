package com.Beltemex.utils;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a tree as it parses. On each start tag the reader's handler switches to a new child node,
 * and on the end tag it switches back to the parent.
 */
public class MyXML extends DefaultHandler {
	// ===========================================================
	// Fields
	// ===========================================================
	public MyXML parent;
	public XMLReader xmlreader;
	public ArrayList<MyXML> items;
	public String tagName;
	public String value;
	
	// ===========================================================
	// Private/public Methods
	// ===========================================================
	public static MyXML parse(InputSource is){
		MyXML ret = null;
	  try {
			// Get a SAXParser from the SAXPArserFactory.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness fills localName, which becomes each node's tagName.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
	
			// Get the XMLReader of the SAXParser we created.
			XMLReader xr = sp.getXMLReader();
			// External entities resolve to empty input
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// Create a new ContentHandler and apply it to the XML-Reader
			ret = new MyXML(xr,null,"root");
			xr.setContentHandler(ret);
			
		   // Parse the xml-data from the input source.
			xr.parse(is);
			// Parsing has finished.
	  } catch (Exception e) {
	    // errors are ignored; the tree parsed so far is returned
	  }
	  // Null only if the parser could not be set up. After a parse error, the nodes built so far
	  // are returned.
	  return ret;
	}

	public MyXML(XMLReader _xmlreader, MyXML _parent, String _tagName) {
		xmlreader = _xmlreader;
		parent = _parent;
		tagName = _tagName;
		value = "";
		items = new ArrayList<MyXML>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		MyXML newItem = new MyXML(xmlreader,this,localName);
		xmlreader.setContentHandler(newItem);
		items.add(newItem);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		xmlreader.setContentHandler(parent);
	}

	/**
	 * SAX may split one text run into several calls. Whitespace between child elements also lands
	 * here, so parents of indented markup get a non-empty value.
	 */
	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		// append character data to this tag's value
		value+=new String(ch, start, length);
	}

	public String findTagValueNamed(String name){
		return findTagValueNamed(name,0);
	}
	
	public String findTagValueNamed(String name, int n){
		MyXML xml = findTagNamed(name, n);
		if(xml==null)
			return null;
		return xml.value;
	}
	
	public MyXML findTagNamed(String name){
		return findTagNamed(name, 0);
	}
	
	public MyXML findTagNamed(String name, int n){
		return findTagNamed(name, new int[]{n});
	}
	
	// n[0] counts the matches still to skip, shared by the whole search
	private MyXML findTagNamed(String name, int[] n){
		MyXML res = null;
		if(tagName.equals(name)){
			// The count is checked and then decremented. n is zero-based in document pre-order, so
			// n=1 returns the second matching tag.
			if(n[0]--==0){
				return this;
			}
		}
		for(int i=0;i<items.size();i++){
			res = items.get(i).findTagNamed(name,n);
			if(res!=null){
				break;
			}
		}
		return res;
	}
	
	public String indentedString(){
		return indentedString("");
	}
	public String indentedString(String indent){
		String ret="";
		ret+=""+indent+"<"+tagName+">";
		// Nodes with text print inline. Empty ones put children on new lines and indent the
		// closing tag.
		if(value.length()>0){
			ret+=value;
		} else {
			ret+="\n";
		}
		for(int i=0;i<items.size();i++){
			ret+=items.get(i).indentedString(""+indent+"   ");
		}
		if(value.length()==0)
			ret+=""+indent;
		ret+="</"+tagName+">\n";
		return ret;
	}
}
