package uk.co.quarator.cbbcgocbbc.parser.sax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns SAX events into nested maps. Attributes become plain string keys, a leaf element's text is
 * stored under "#text", and each child element name maps to an ArrayList of child maps in document
 * order.
 */
public class XMLHandler extends DefaultHandler {
	
	String m_ElementValue = null;
	Boolean m_ElementOn = false;
	
	/**
	 * Map of the current element
	 */
	Map<String, Object> m_CurrentElement  = null;
	
	/**
	 * Stack of Maps, map at end of list is the current map, any child elements get added to it,
	 * grouped in an ArrayList per element name
	 * after end tag has been found the map is removed from stack and the parent map becomes current
	 */
	ArrayList<Map<String, Object>> m_ElementStack = null;
	
	/**
	 * @param rootElements map that receives the top level elements
	 */
	public XMLHandler( Map<String, Object> rootElements ) {
		m_ElementStack = new ArrayList<Map<String, Object>>();
		m_ElementStack.add( rootElements );
	}
	
	/**
	 * Notification of the beginning of an element
	 */
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
		
		// The text buffer is reset at every start tag and collection stops at every end tag. So
		// only the text of elements without children is kept; a parent's text before or after a
		// child element is dropped.
		m_ElementOn = true;
		m_ElementValue = null;
		
		m_CurrentElement = new HashMap<String, Object>();
		for( int i = 0; i < attributes.getLength(); i ++ ) {
			String value = attributes.getValue( i );
			if( value.indexOf( '&' ) >= 0 ) {
				value = StringEscapeUtils.unescapeXml( value );
			}
			m_CurrentElement.put( attributes.getLocalName( i ), value );
		}
		
		// Check if the map already has an entry with this name 
		//  if yes and it's not an arrayList replace it with a new one
		//  if there is no entry create a new arraylist
		Map<String, Object> container = m_ElementStack.get(m_ElementStack.size()-1);
		Object existingEntry = container.get( qName );
		// A non-list value already stored under this name, such as an attribute with the same name
		// as the child element, is replaced by a new list and lost.
		if( existingEntry != null && !(existingEntry instanceof ArrayList) ) {
			existingEntry = new ArrayList<Map<String, Object>>();
			container.put( qName, existingEntry );
		}
		ArrayList<Map<String,Object>> containerGroup = ( ArrayList<Map<String,Object>> )existingEntry;
		if( containerGroup == null ) {
			containerGroup = new ArrayList<Map<String,Object>>();
			container.put( qName, containerGroup );
			
		}
		// add prarse result to map
		containerGroup.add( m_CurrentElement );
		
		// keep refernce on stack of current map
		m_ElementStack.add( m_CurrentElement );
		
	}
	
	/**
	 * Notification of the end of an element
	 */
	public void endElement( String uri, String localName, String qName ) throws SAXException {
		m_ElementOn = false;
		
		// Whitespace-only text is discarded, so such elements get no "#text" key.
		if( m_ElementValue != null ) {
			m_ElementValue = m_ElementValue.trim();
			if( m_ElementValue.length() > 0 ) {
				if( m_ElementValue.indexOf( '&' ) >= 0 ) {
					// if text contained escpaed entities convert them
					m_ElementValue = StringEscapeUtils.unescapeXml( m_ElementValue );
				}
				m_CurrentElement.put( "#text", m_ElementValue );
			}
			m_ElementValue = null;
		}
		
		// Pop the finished element so the next sibling or end tag is attached to its parent. The
		// root map passed in is never popped.
		m_ElementStack.remove( m_ElementStack.size() - 1 );
	}
	
	/**
	 * Notification of characters being returned
	 */
	public void characters( char[] ch, int start, int length ) throws SAXException {
		// SAX may deliver one text node in several chunks, so chunks are appended rather than
		// replaced.
		if( m_ElementOn ) {
			if( m_ElementValue == null )
				m_ElementValue = new String( ch, start, length );
			else
				m_ElementValue += new String( ch, start, length );
		}
	}
	
}
