/*
 * Extracts an advertisement's image address and link address from an XML stream. parse wraps the
 * given reader in a SAX input source declared as UTF-8 and runs a namespace-aware SAX parser with
 * this object as the handler. startElement copies the IMAGE and URL attributes of any element
 * whose local name is XAD into fields, and callers read them through the getters once parse
 * returns. Character data is buffered between tags, and the buffer is reset at every closing tag
 * and after each parse.
 */
package com.Beltemex.departures;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdvertisingParser extends DefaultHandler {
 
    private InputStreamReader _reader;
    private String _encoding;
    
    // current text from selected tag
    private StringBuilder _text;
    private Context _context;

    private String _imageURL;
    private String _linkURL;
    
    public AdvertisingParser(Context cont) {
        
        _encoding = "UTF-8";
        _text = new StringBuilder();
        _context = cont;
    }
 
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
    
        if (_text == null) {
            _text = new StringBuilder();
        }
        _text.append(ch, start, length);
    }

    /**
     * Runs synchronously, so the image and link fields are set only after this returns. When the
     * input holds several XAD elements, the last one's attributes win, and a missing attribute
     * leaves null.
     */
    public void parse(InputStreamReader reader) throws ParserConfigurationException, SAXException, IOException {

        _reader = reader;
        InputSource source = new InputSource(_reader);
        source.setEncoding(_encoding);
        
        // Get a SAXParser from the SAXParserFactory.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        if (spf != null) {
            // Namespace awareness is what fills in the local-name argument that startElement
            // tests.
            spf.setNamespaceAware(true);
            // Get the parser from the factory.
            SAXParser sp = spf.newSAXParser();
            // Finally, tell the parser to parse the input and notify the handler.
            sp.parse(source, this);
        }
        
        _text = null;
        _text = new StringBuilder();
    }

    @Override
    public void endElement(String uriStr, String localNam, String rawName)
        throws SAXException {
    
        _text = new StringBuilder();
        
    }
 
    
    @Override
    public void startElement(String uriStr, String localNam, String rawName,
            Attributes attributes) throws SAXException {
    
        // The match ignores case, so xad or Xad are accepted as well.
        if (localNam.equalsIgnoreCase("XAD")) {
            set_imageURL(attributes.getValue("IMAGE"));
            set_linkURL(attributes.getValue("URL"));
        }
    }
    
    public void set_imageURL(String _imageURL) {
        this._imageURL = _imageURL;
    }

    public String get_imageURL() {
        return _imageURL;
    }

    public void set_linkURL(String _linkURL) {
        this._linkURL = _linkURL;
    }

    public String get_linkURL() {
        return _linkURL;
    }
    
}
