package org.syroLio.API.Protocol.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is used to create and parse JS Documents, which include
 * the entire XML document structure.
 */
public class JSXMLDocument
{
	// Class Variables
	// The characters that escape(char) writes in a named form, such as "&lt;" for '<'
	static final String NAMEDCHARS = "<>&\"";
	// The tabs and line breaks that writeDocument lays around text; escape(String) writes these
	// characters as "&#0x...;", so a stored value never starts or ends with them
	static final String LAYOUT = "^[\t\n]+|[\t\n]+$";
	
	// Instance Variables
	Document document;
	DocumentBuilder builder = null;
	
	//Constructors
	/**
	 * Constructor
	 */
	public JSXMLDocument() throws ParserConfigurationException, SAXException
	{
		// The feature calls throw ParserConfigurationException if the parser implementation does
		// not support them, so construction fails instead of running without the setting.
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or load an external DTD while parsing
		builderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		builderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		builderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		builder = builderFactory.newDocumentBuilder();
		
		builder.setEntityResolver( new EntityResolver()
		{
			public InputSource resolveEntity( String publicId, String systemId )
					throws SAXException, IOException
			{
				// Only this one public ID is answered locally, with a stub holding just an XML
				// declaration, so the parser never fetches that DTD; returning null for every
				// other ID leaves resolution to the parser's default behaviour.
				if( "--myDTDpublicID--".equals( publicId ) )
					return new InputSource( new ByteArrayInputStream( "<?xml version='1.0' encoding='UTF-8'?>".getBytes() ) );
				
				else
					return null;
			}
		});
	}
	
	/**
	 * Constructor
	 * @param document The document object to contain within instance.
	 */
	public JSXMLDocument(Document document) throws SAXException
	{
		// builder stays null with this constructor, so readDocument needs setBuilder first.
		this.document = document;
	}
	
	/**
	 * Constructor
	 * @param inputfile The inputstreamreader to create document from.
	 */
	public JSXMLDocument(InputStreamReader inputfile) throws ParserConfigurationException, SAXException, IOException
	{
		this();
		readDocument( inputfile );
	}
	
	/**
	 * @param inputfile The inputstreamreader to create document from.
	 */
	public void readDocument( InputStreamReader inputfile ) throws ParserConfigurationException, SAXException, IOException
	{
		// Replaces any document held before; parse errors leave the previous document in place
		// because the assignment never runs.
		document = builder.parse( new InputSource( inputfile ) );
	}
	
	/**
	 * @param outputfile The outputstreamwriter to write document to.
	 */
	public void writeDocument( OutputStreamWriter outputfile ) throws SAXException, IOException
	{
		int indent = 0;
		
		Element element = document.getDocumentElement();
		
		// A document without a root element writes nothing at all, not even the declaration.
		if( element != null )
		{
			// The declaration always names UTF-8 whatever encoding outputfile uses; the overload
			// taking an encoding lets the caller match the writer.
			ProcessingInstruction startproc = document.createProcessingInstruction( "xml", "version=\"1.0\" encoding=\"UTF-8\"" );
			
			writeProcInstruction( outputfile, startproc, indent );
			
			writeDocument( outputfile, element, indent );
		}
	}
	
	/**
	 * @param outputfile The outputstreamwriter to write document to.
	 */
	public void writeDocument( OutputStreamWriter outputfile, String encoding ) throws SAXException, IOException
	{
		int indent = 0;
		// Unlike the overload above there is no root check, so a document without a root element
		// throws NullPointerException once its tag is written.
		Element element = document.getDocumentElement();
		ProcessingInstruction startproc = document.createProcessingInstruction( "xml", "version=\"1.0\"" );
		// The encoding is appended unchecked, e.g. "ISO-8859-1" yields version="1.0"
		// encoding="ISO-8859-1".
		startproc.setData( startproc.getData() + " encoding=\"" + encoding + "\"" );
		
		writeProcInstruction( outputfile, startproc, indent );
		
		writeDocument( outputfile, element, indent );
	}
	
	/**
	 * @param outputfile The outputstreamwriter to write document to.
	 * @param element The element node in the document to export.
	 * @param indent The level of indentation the element occurs at in the current document.
	 */
	public void writeDocument( OutputStreamWriter outputfile, Element element, int indent ) throws SAXException, IOException
	{
		// The opening tag is written before the children and the closing tag after the loop, so
		// the nesting order of the output matches the tree.
		writeElemTag( outputfile, element, indent );
		
		Node node;
		
		NodeList nodes = element.getChildNodes();
		
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			node = nodes.item( i );
			
			// Text nodes directly under the element passed in fall to the default case and are not
			// written; only writeElement emits text. Direct child elements go at indent + 1 and
			// their contents at indent + 2.
			switch( node.getNodeType() )
			{
				case Node.ELEMENT_NODE :
					if( element != null )
					{
						writeElemTag( outputfile, (Element) node, indent + 1 );
						writeElement( outputfile, (Element) node, indent + 2 );
						writeElemUnTag( outputfile, (Element) node, indent + 1 );
					}
					
					break;
				
				case Node.CDATA_SECTION_NODE :
					if( element != null )
						writeCData( outputfile, (CDATASection) node, indent + 1 );
					
					break;
				
				case Node.PROCESSING_INSTRUCTION_NODE :
					if( element != null )
						writeProcInstruction( outputfile, (ProcessingInstruction) node, indent + 1 );
					
					break;
				
				default :
					break;
			}
		}
		
		writeElemUnTag( outputfile, element, indent );
	}
	
	/**
	 * @param outputfile The outputstreamwriter to write document to.
	 * @param element The element node in the document to export.
	 * @param indent The level of indentation the element occurs at in the current document.
	 */
	public void writeElement( OutputStreamWriter outputfile, Element element, int indent ) throws IOException
	{
		// Writes only the children; the caller writes this element's own open and close tags
		// around the call.
		Node node;
		
		NodeList nodes = element.getChildNodes();
		
		for( int x = 0; x < nodes.getLength(); x++ )
		{
			node = nodes.item( x );
			
			switch( node.getNodeType() )
			{
				case Node.ELEMENT_NODE :
					if( element != null )
					{
						writeElemTag( outputfile, (Element) node, indent );
						writeElement( outputfile, (Element) node, indent + 1 );
						writeElemUnTag( outputfile, (Element) node, indent );
					}
					
					break;
				
				case Node.TEXT_NODE :
					{
						// Each text node is written escaped, without the layout at its ends, on its
						// own indented line ending in a newline; layout alone writes nothing.
						String tmpstr = ((Text) node).getData().replaceAll( LAYOUT, "" );
						
						if( tmpstr.length() != 0 )
						{
							writeIndent( outputfile, indent );
							outputfile.write( escape( tmpstr ) + "\n" );
						}

						break;
					}
				
				case Node.CDATA_SECTION_NODE :
					if( element != null )
						writeCData( outputfile, (CDATASection) node, indent );
					
					break;
				
				case Node.PROCESSING_INSTRUCTION_NODE :
					if( element != null )
						writeProcInstruction( outputfile, (ProcessingInstruction) node, indent );

					break;
				
				default :
					break;
			}
		}
	}
	
	/**
	 * @param outputfile The outputstreamwriter to write string to.
	 * @param instruction The procInstruction node in the document to export.
	 * @param indent The level of indentation the element occurs at in the current document.
	 */
	public void writeProcInstruction( OutputStreamWriter outputfile, ProcessingInstruction instruction, int indent ) throws IOException
	{
		writeIndent( outputfile, indent );
		
		// The target and data are joined by one space, e.g. target "xml" with data
		// "version=\"1.0\"" gives <?xml version="1.0"?>.
		outputfile.write( "<?" + instruction.getTarget() + " " + instruction.getData() + "?>\n" );
	}
	
	/**
	 * @param outputfile The outputstreamwriter to write string to.
	 * @param cdata The cData node in the document to export.
	 * @param indent The level of indentation the element occurs at in the current document.
	 */
	public void writeCData(OutputStreamWriter outputfile, CDATASection cdata, int indent) throws IOException
	{
		writeIndent(outputfile, indent);
		// The data sits between the markers as it is, so reading it back yields the same data.
		outputfile.write("<![CDATA[" + cdata.getData() + "]]>\n");
	}
	
	/**
	 * @param outputfile The outputstreamwriter to write string to.
	 * @param element The element node in the document to export.
	 * @param indent The level of indentation the element occurs at in the current document.
	 */
	public void writeElemTag( OutputStreamWriter outputfile, Element element, int indent ) throws IOException
	{
		writeIndent( outputfile, indent );
		
		outputfile.write( "<" + element.getTagName() );
		
		NamedNodeMap attrs = element.getAttributes();
		
		for(int i = 0; i < attrs.getLength(); i++)
		{
			// Only attributes set explicitly in the document are written; values defaulted from a
			// DTD are omitted.
			if( ((Attr) attrs.item(i)).getSpecified() )
			{
				outputfile.write( " " + ((Attr) attrs.item(i)).getNodeName() + "=\"" );
				outputfile.write( ((Attr) attrs.item(i)).getValue().replace( "&", escape( '&' ) ).replace( "<", escape( '<' ) ).replace( "\"", escape( '"' ) ) + "\"" );
			}
		}
		
		outputfile.write( ">\n" );
	}
	
	/**
	 * @param outputfile The outputstreamwriter to write string to.
	 * @param element The element node in the document to export.
	 * @param indent The level of indentation the element occurs at in the current document.
	 */
	public void writeElemUnTag(OutputStreamWriter outputfile, Element element, int indent) throws IOException
	{
		writeIndent( outputfile, indent );
		
		outputfile.write("</" + element.getTagName() + ">\n");
	}
	
	/**
	 * @param outputfile The outputstreamwriter to write string to.
	 * @param indent The level of indentation the element occurs at in the current document.
	 */
	public void writeIndent(OutputStreamWriter outputfile,  int indent) throws IOException
	{
		// One tab per level; zero or a negative indent writes nothing.
		for(int i = 0; i < indent; i++)
		{
			outputfile.write("\t");
		}
	}
	
	/**
	 * @return The document contained in this object.
	 */
	public Document getDocument()
	{
		return document;
	}
	
	/**
	 * @param document The document to set document to.
	 */
	public void setDocument(Document document)
	{
		this.document = document;
	}
	
	/**
	 * @return The document builder of this object.
	 */
	public DocumentBuilder getBuilder()
	{
		return builder;
	}
	
	/**
	 * @param builder The document builder to set builder to.
	 */
	public void setBuilder(DocumentBuilder builder)
	{
		this.builder = builder;
	}
	
	protected Element createElem( String name, Element toElem )
	{
		Element tmpelem = getDocument().createElement( name );
		toElem.appendChild( tmpelem );
		
		return tmpelem;
	}
	
	protected Element createCDataElem( String name, Element toElem, String value )
	{
		Element tmpelem = getDocument().createElement( name );
		CDATASection valueElem = getDocument().createCDATASection( value );
		
		if( valueElem != null )
			tmpelem.appendChild( valueElem );
		
		toElem.appendChild( tmpelem );
		
		return tmpelem;
	}
	
	protected Element createCDataElemArray( String name, Element toElem, String[] value )
	{
		Element tmpelem = getDocument().createElement( name );
		
		// Each array entry becomes its own CDATA section inside the one element, e.g. int[]{1,
		// 255} gives sections "&#0x1;" and "&#0xff;". An empty array gives an element with no
		// children.
		for( int i = 0; i < value.length; i++ )
		{
			CDATASection valueElem = getDocument().createCDATASection( value[i] );
			
			if( valueElem != null )
				tmpelem.appendChild( valueElem );
		}
		
		toElem.appendChild( tmpelem );
		
		return tmpelem;
	}
	
	/**
	 * Appends an element holding the date and time fields of the given calendar.
	 */
	public Element createElem( String name, Element elem, Calendar dateentry )
	{
		Element tmpelem = createElem( name, elem );
		
		createElem( "dst", tmpelem, dateentry.getTimeZone().inDaylightTime( dateentry.getTime() ) );
		// Calendar.MONTH is zero-based (January is 0), so month 11 is stored as "&#0xb;".
		createElem( "month", tmpelem, dateentry.get( Calendar.MONTH ) );
		createElem( "dayofmonth", tmpelem, dateentry.get( Calendar.DAY_OF_MONTH ) );
		createElem( "year", tmpelem, dateentry.get( Calendar.YEAR ) );
		createElem( "hour", tmpelem, dateentry.get( Calendar.HOUR_OF_DAY ) );
		createElem( "minute", tmpelem, dateentry.get( Calendar.MINUTE ) );
		createElem( "second", tmpelem, dateentry.get( Calendar.SECOND ) );
		// getDisplayName uses the default locale and the long standard-time name.
		createElem( "timezone", tmpelem, dateentry.getTimeZone().getDisplayName() );
		
		return tmpelem;
	}
	
	protected Element createElem( String name, Element toElem, String value )
	{
		Element tmpelem = getDocument().createElement( name );
		Text valueElem = null;
		
		// Values that are already escaped are stored as they are
		if( value.regionMatches( true, 0, "&#0x", 0, 4 ) )
			valueElem = getDocument().createTextNode( value );
		
		else
			valueElem = getDocument().createTextNode( escape( value ) );
		
		if( valueElem != null )
			tmpelem.appendChild( valueElem );
		
		toElem.appendChild( tmpelem );
		
		return tmpelem;
	}
	
	protected Element createElem( String name, Element toElem, boolean value )
	{
		return createCDataElem( name, toElem, value ? "true" : "false" );
	}
	
	protected Element createElem( String name, Element toElem, char value )
	{
		return createCDataElem( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, char[] value )
	{
		return createCDataElemArray( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, byte value )
	{
		return createCDataElem( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, byte[] value )
	{
		return createCDataElemArray( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, int value )
	{
		return createCDataElem( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, int[] value )
	{
		return createCDataElemArray( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, long value )
	{
		return createCDataElem( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, long[] value )
	{
		return createCDataElemArray( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, float value )
	{
		return createCDataElem( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, float[] value )
	{
		return createCDataElemArray( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, double value )
	{
		return createCDataElem( name, toElem, escape( value ) );
	}
	
	protected Element createElem( String name, Element toElem, double[] value )
	{
		return createCDataElemArray( name, toElem, escape( value ) );
	}

	protected Element createElem(String name, Element toElem, StringBuffer value)
	{
		// Copies the buffer's current contents, so later changes to value do not reach the
		// document.
		return createElem(name, toElem, new String(value));
	}

	public String readStringElement( Node node )
	{
		return unescapeString( ((Text) node).getData().replaceAll( LAYOUT, "" ) );
	}
	
	public String[] readStringArrayElement( Node node )
	{
		NodeList nodes = node.getChildNodes();
		String[] tmp = new String[nodes.getLength()];
		
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			// CDATASection is a subtype of Text, so the cast accepts CDATA children but the node
			// type test then rejects them; only plain text children are read.
			Text text = (Text) nodes.item( i );
			
			if( text == null || text.getNodeType() != Node.TEXT_NODE )
				throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "String Array representations must be in a Text Node" );
			
			tmp[i] = unescapeString( text.getData() );
		}
		
		return tmp;
	}
	
	public boolean readBooleanElement( Node node )
	{
		boolean tmp = false;

		// Takes the CDATA section node itself, not its parent element; any other node, or null,
		// reads as false. The match ignores case.
		if( node == null || node.getNodeType() != Node.CDATA_SECTION_NODE )
			return false;

		tmp = ((Text) node).getData().equalsIgnoreCase( "true" );

		return tmp;
	}
	
	public byte readByteElement( Node node )
	{
		byte tmp;
		
		Node cdata = node.getFirstChild();
		
		if( cdata != null && cdata.getNodeType() == Node.CDATA_SECTION_NODE )
			tmp = unescapeByte( cdata.getNodeValue() );
			
		else
			throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Byte representations must be in a CDATA Section Node" );
		
		return tmp;
	}
	
	public byte[] readByteArrayElement( Node node )
	{
		byte[] tmp = null;
		NodeList nodes = node.getChildNodes();
		
		tmp = new byte[nodes.getLength()];
		
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			CDATASection cdata = (CDATASection) nodes.item( i );
			
			if( cdata == null || cdata.getNodeType() != Node.CDATA_SECTION_NODE )
				throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Byte Array representations must be in a CDATA Section Node" );
			
			tmp[i] = unescapeByte( cdata.getData() );
		}
		
		return tmp;
	}
	
	public char readCharElement( Node node )
	{
		char tmp = 0;
		Node cdata = node.getFirstChild();
		
		if( cdata != null && cdata.getNodeType() == Node.CDATA_SECTION_NODE )
			tmp = unescapeChar( cdata.getNodeValue() );

		else
			throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Character representations must be in a CDATA Section Node" );
		
		return tmp;
	}
	
	public char[] readCharArrayElement( Node node )
	{
		char[] tmp = null;
		NodeList nodes = node.getChildNodes();

		tmp = new char[nodes.getLength()];

		for( int i = 0; i < nodes.getLength(); i++ )
		{
			CDATASection cdata = (CDATASection) nodes.item( i );
			
			if( cdata == null || cdata.getNodeType() != Node.CDATA_SECTION_NODE )
				throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Character Array representations must be in a CDATA Section Node" );
			
			tmp[i] = unescapeChar( cdata.getData() );
		}
		
		return tmp;
	}
	
	public int readIntElement( Node node )
	{
		int tmp = 0;
		Node cdata = node.getFirstChild();

		if( cdata != null && cdata.getNodeType() == Node.CDATA_SECTION_NODE )
			tmp = unescapeInt( cdata.getNodeValue() );

		else
			throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Integer representations must be in a CDATA Section Node" );
		
		return tmp;
	}
	
	public int[] readIntArrayElement( Node node )
	{
		int[] tmp = null;
		NodeList nodes = node.getChildNodes();

		tmp = new int[nodes.getLength()];

		for( int i = 0; i < nodes.getLength(); i++ )
		{
			CDATASection cdata = (CDATASection) nodes.item( i );
			
			if( cdata == null || cdata.getNodeType() != Node.CDATA_SECTION_NODE )
				throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Integer Array representations must be in a CDATA Section Node" );
			
			tmp[i] = unescapeInt( cdata.getData() );
		}
		
		return tmp;
	}
	
	public long readLongElement( Node node )
	{
		long tmp = 0;
		Node cdata = node.getFirstChild();

		if( cdata != null && cdata.getNodeType() == Node.CDATA_SECTION_NODE )
			tmp = unescapeLong( cdata.getNodeValue() );

		else
			throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Long representations must be in a CDATA Section Node" );
		
		return tmp;
	}
	
	public long[] readLongArrayElement( Node node )
	{
		long[] tmp = null;
		NodeList nodes = node.getChildNodes();
		
		tmp = new long[nodes.getLength()];
		
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			CDATASection cdata = (CDATASection) nodes.item( i );
			
			if( cdata == null || cdata.getNodeType() != Node.CDATA_SECTION_NODE )
				throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Long Array representations must be in a CDATA Section Node" );
			
			tmp[i] = unescapeLong( cdata.getData() );
		}
		
		return tmp;
	}
	
	public float readFloatElement( Node node )
	{
		float tmp = 0;
		Node cdata = node.getFirstChild();
		
		if( cdata != null && cdata.getNodeType() == Node.CDATA_SECTION_NODE )
			tmp = unescapeFloat( cdata.getNodeValue() );
		
		else
			throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Float representations must be in a CDATA Section Node" );
		
		return tmp;
	}
	
	public float[] readFloatArrayElement( Node node )
	{
		float[] tmp = null;
		NodeList nodes = node.getChildNodes();
		
		tmp = new float[nodes.getLength()];
		
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			CDATASection cdata = (CDATASection) nodes.item( i );
			
			if( cdata == null || cdata.getNodeType() != Node.CDATA_SECTION_NODE )
				throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Float Array representations must be in a CDATA Section Node" );
			
			tmp[i] = unescapeFloat( cdata.getData() );
		}
		
		return tmp;
	}
	
	public double readDoubleElement( Node node )
	{
		double tmp = 0;
		Node cdata = node.getFirstChild();
		
		if( cdata != null && cdata.getNodeType() == Node.CDATA_SECTION_NODE )
			tmp = unescapeDouble( cdata.getNodeValue() );
		
		else
			throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Double representations must be in a CDATA Section Node" );
		
		return tmp;
	}
	
	public double[] readDoubleArrayElement( Node node )
	{
		double[] tmp = null;
		NodeList nodes = node.getChildNodes();
		
		tmp = new double[nodes.getLength()];
		
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			CDATASection cdata = (CDATASection) nodes.item( i );
			
			if( cdata == null || cdata.getNodeType() != Node.CDATA_SECTION_NODE )
				throw new DOMException( DOMException.HIERARCHY_REQUEST_ERR, "Double Array representations must be in a CDATA Section Node" );
			
			tmp[i] = unescapeDouble( cdata.getData() );
		}
		
		return tmp;
	}
	
	public String escape( String in )
	{
		String out = new String();
		char c;
		
		for( int i = 0; i < in.length(); i++ )
		{
			c = in.charAt( i );
			
			out += escape( c );
		}
		
		return out;
	}
	
	public String escape(byte in)
	{
		// Integer.toString keeps the sign rather than two's complement, so byte -1 becomes
		// "&#0x-1;", which Byte.valueOf reads back.
		String out = "&#0x";
		
		out += Integer.toString( in, 16 );
		out += ";";
		
		return out;
	}
	
	public String[] escape(byte[] in)
	{
		String[] tmp = new String[in.length];
		
		for(int i = 0; i < tmp.length; i++)
		{
			tmp[i] = escape(in[i]);
		}
		
		return tmp;
	}
	
	public String escape( char in )
	{
		String out = new String();
		
		// Printable ASCII stays literal except the markup characters and parentheses; everything
		// else becomes unpadded hex, e.g. tab (9) gives "&#0x9;" and newline gives "&#0xa;".
		if( in >= 32 && in <= 126 )
			switch( in )
			{
				// Parentheses use zero-padded four-digit hex; unescapeChar reads both padded and
				// unpadded forms, since leading zeros do not change the parsed value.
				case '(':
					out += "&#0x0028;";
					break;

				case ')':
					out += "&#0x0029;";
					break;
					
				case '<':
					out += "&lt;";
					break;
					
				case '>':
					out += "&gt;";
					break;
					
				case '&':
					out += "&amp;";
					break;
					
				case '"':
					out += "&quot;";
					break;
					
				default:
					out += in;
					break;
			}

		else
		{
			out += "&#0x";
			out += Integer.toString( in, 16 );
			out += ";";
		}
		
		return out;
	}
	
	public String[] escape(char[] in)
	{
		String[] tmp = new String[in.length];
		
		for(int i = 0; i < tmp.length; i++)
		{
			tmp[i] = escape(in[i]);
		}
		
		return tmp;
	}
	
	public String escape(int in)
	{
		String out = "&#0x";
		
		// Negative values keep a minus sign, e.g. -255 becomes "&#0x-ff;".
		out += Integer.toString( in, 16 );
		out += ";";
		
		return out;
	}
	
	public String[] escape(int[] in)
	{
		String[] tmp = new String[in.length];
		
		for(int i = 0; i < tmp.length; i++)
		{
			// Same format as escape(int), built inline for each entry.
			tmp[i] = "&#0x" + Integer.toString( in[i], 16 ) + ";";
		}
		
		return tmp;
	}
	
	public String escape(long in)
	{
		String out = "&#0x";
		
		out += Long.toString( in, 16 );
		out += ";";
		
		return out;
	}
	
	public String[] escape(long[] in)
	{
		String[] tmp = new String[in.length];
		
		for(int i = 0; i < tmp.length; i++)
		{
			tmp[i] = "&#0x" + Long.toString( in[i], 16 ) + ";";
		}
		
		return tmp;
	}
	
	public String escape(float in)
	{
		// The value is written in decimal form, despite the hex prefix
		String out = "&#0x";
		
		out += Float.toString( in );
		out += ";";
		
		return out;
	}
	
	public String[] escape(float[] in)
	{
		String[] tmp = new String[in.length];
		
		for(int i = 0; i < tmp.length; i++)
		{
			tmp[i] = "&#0x" + Float.toString( in[i] ) + ";";
		}
		
		return tmp;
	}
	
	public String escape(double in)
	{
		// The value is written in decimal form, despite the hex prefix
		String out = "&#0x";
		
		out += Double.toString( in );
		out += ";";
		
		return out;
	}
	
	public String[] escape(double[] in)
	{
		String[] tmp = new String[in.length];
		
		for(int i = 0; i < tmp.length; i++)
		{
			tmp[i] = "&#0x" + Double.toString( in[i] ) + ";";
		}
		
		return tmp;
	}
	
	public String unescapeString( String input )
	{
		return new String( unescapeCharArray( input ) );
	}
	
	public String[] unescapeStringArray( String[] input )
	{
		String[] tmp = new String[input.length];
		
		for( int i = 0; i < tmp.length; i++ )
			tmp[i] = unescapeString( input[i] );

		return tmp;
	}
	
	public byte unescapeByte( String input ) throws NumberFormatException
	{
		byte tmp;
		
		// Input shorter than four characters throws StringIndexOutOfBoundsException before the
		// prefix test; the last character is dropped unchecked as the ';'.
		if( !input.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
			throw new NumberFormatException( "Input to JSXMLDocument.unescapeByte(String) should be in the format \"&#0x<hex>;\"" );
		
		// Parsed as signed hex to match escape(byte), so "-1" is accepted while "ff" (255) is out
		// of range and throws NumberFormatException.
		tmp = Byte.valueOf( input.substring( 4, input.length() - 1), 16 ).byteValue();
		
		return tmp;
	}
	
	public byte[] unescapeByteArray( String input ) throws NumberFormatException
	{
		byte[] tmp;
		String tmpstr = input.trim();
		Vector<Byte> vtmpstr = new Vector<Byte>( 1, 1 );
		int ctr = 0;
		
		// The input is consumed one entry at a time up to and including each ';', e.g.
		// "&#0x1;&#0x-1;" gives {1, -1}. Input that is empty after trim yields an empty array, and
		// each entry must end in ';'.
		while( tmpstr.length() != 0 )
		{
			if( !tmpstr.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
				throw new NumberFormatException( "Input to JSXMLDocument.unescapeByteArray(String) should be in the format [\"&#0x<hex>;\"]*" );
			
			ctr = tmpstr.indexOf( ";" );
			vtmpstr.addElement( unescapeByte( tmpstr.substring(0, ctr + 1) ) );
			tmpstr = tmpstr.substring( ctr + 1 );
		}
		
		tmp = new byte[vtmpstr.size()];
		
		for( int i = 0; i < tmp.length; i++ )
			tmp[i] = vtmpstr.elementAt( i ).byteValue();
		
		return tmp;
	}
	
	/**
	 * @param input The escaped text to look at.
	 * @return The index in NAMEDCHARS of the character whose named form starts input, or -1.
	 */
	private int namedForm( String input )
	{
		int tmp = NAMEDCHARS.length() - 1;
		
		while( tmp >= 0 && !input.startsWith( escape( NAMEDCHARS.charAt( tmp ) ) ) )
			tmp--;
		
		return tmp;
	}
	
	public char unescapeChar( String input )
	{
		char tmp = 0;
		int named = namedForm( input );
		
		// A "&#0x" prefix (any case) is decoded as hex between index 4 and the last character,
		// which is assumed to be ';', e.g. "&#0x41;" gives 'A' and "&#0x0028;" gives '('. The
		// named forms written by escape(char), e.g. "&lt;", give their character. Any other
		// input returns its first character, so empty input throws
		// StringIndexOutOfBoundsException.
		if( input.regionMatches( true, 0, "&#0x", 0, 4 ) )
			tmp =	(char) Integer.parseInt( input.substring( 4, input.length() - 1 ), 16 );
		
		else if( named >= 0 )
			tmp = NAMEDCHARS.charAt( named );
		
		else
			tmp = input.charAt( 0 );
		
		return tmp;
	}
	
	public char[] unescapeCharArray( String input ) throws NumberFormatException
	{
		char[] tmp;
		String tmpstr = input;
		Vector<Character> vtmpstr = new Vector<Character>( 1, 1 );
		int ctr = 0;
		
		while( tmpstr.length() != 0 )
		{
			// The "&#0x...;" form and the named forms of escape(char) are decoded; all other text
			// is copied one character at a time, e.g. "a&#0x9;b" gives 'a', tab, 'b'.
			if( tmpstr.regionMatches( true, 0, "&#0x", 0, 4 ) || namedForm( tmpstr ) >= 0 )
			{
				ctr = tmpstr.indexOf( ";" );
				vtmpstr.addElement( unescapeChar( tmpstr.substring(0, ctr + 1) ) );
				tmpstr = tmpstr.substring( ctr + 1 );
			}
			
			else
			{
				vtmpstr.addElement( tmpstr.charAt( 0 ) );
				tmpstr = tmpstr.substring( 1 );
			}
		}
		
		tmp = new char[vtmpstr.size()];
		
		for( int i = 0; i < tmp.length; i++ )
			tmp[i] = vtmpstr.elementAt( i ).charValue();
		
		return tmp;
	}
	
	public int unescapeInt( String input ) throws NumberFormatException
	{
		int tmp;
		
		if( !input.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
			throw new NumberFormatException( "Input to JSXMLDocument.unescapeInt(String) should be in the format \"&#0x<hex>;\"" );
		
		// Signed hex as written by escape(int), e.g. "&#0x-ff;" gives -255.
		tmp = Integer.valueOf( input.substring( 4, input.length() - 1), 16 ).intValue();
		
		return tmp;
	}
	
	public int[] unescapeIntArray(String input) throws NumberFormatException
	{
		int[] tmp;
		String tmpstr = input.trim();
		Vector<Integer> vtmpstr = new Vector<Integer>( 1, 1 );
		int ctr = 0;
		
		while( tmpstr.length() != 0 )
		{
			if( !tmpstr.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
				throw new NumberFormatException( "Input to JSXMLDocument.unescapeInt(String) should be in the format [\"&#0x<hex>;\"]*" );
			
			ctr = tmpstr.indexOf( ";" );
			vtmpstr.addElement( unescapeInt( tmpstr.substring( 0, ctr + 1 ) ) );
			tmpstr = tmpstr.substring( ctr + 1 );
		}
		
		tmp = new int[vtmpstr.size()];
		
		for( int i = 0; i < tmp.length; i++ )
			tmp[i] = vtmpstr.elementAt( i ).intValue();
		
		return tmp;
	}
	
	public long unescapeLong( String input ) throws NumberFormatException
	{
		long tmp;
		
		if( !input.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
			throw new NumberFormatException( "Input to JSXMLDocument.unescapeLong(String) should be in the format \"&#0x<hex>;\"" );
		
		// Signed hex as written by escape(long), e.g. "&#0x-1;" gives -1L.
		tmp = Long.valueOf( input.substring( 4, input.length() - 1), 16 ).longValue();
		
		return tmp;
	}
	
	public long[] unescapeLongArray(String input) throws NumberFormatException
	{
		long[] tmp;
		String tmpstr = input.trim();
		Vector<Long> vtmpstr = new Vector<Long>( 1, 1 );
		int ctr = 0;
		
		while( tmpstr.length() != 0 )
		{
			if( !tmpstr.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
				throw new NumberFormatException( "Input to JSXMLDocument.unescapeInt(String) should be in the format [\"&#0x<hex>;\"]*" );
			
			ctr = tmpstr.indexOf( ";" );
			vtmpstr.addElement( unescapeLong( tmpstr.substring( 0, ctr + 1 ) ) );
			tmpstr = tmpstr.substring( ctr + 1 );
		}
		
		tmp = new long[vtmpstr.size()];
		
		for( int i = 0; i < tmp.length; i++ )
			tmp[i] = vtmpstr.elementAt( i ).longValue();
		
		return tmp;
	}
	
	public float unescapeFloat( String input ) throws NumberFormatException
	{
		float tmp;
		
		if( !input.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
			throw new NumberFormatException( "Input to JSXMLDocument.unescapeFloat(String) should be in the format \"&#0x<hex>;\"" );
		
		// The digits are read as decimal, matching escape(float), e.g. "&#0x1.5;" gives 1.5f.
		tmp = Float.valueOf( input.substring( 4, input.length() - 1) ).floatValue();
		
		return tmp;
	}
	
	public float[] unescapeFloatArray( String input ) throws NumberFormatException
	{
		float[] tmp;
		String tmpstr = input.trim();
		Vector<Float> vtmpstr = new Vector<Float>( 1, 1 );
		int ctr = 0;
		
		while( tmpstr.length() != 0 )
		{
			if( !tmpstr.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
				throw new NumberFormatException( "Input to JSXMLDocument.unescapeFloat(String) should be in the format [\"&#0x<hex>;\"]*" );
			
			ctr = tmpstr.indexOf( ";" );
			vtmpstr.addElement( unescapeFloat( tmpstr.substring( 0, ctr + 1 ) ) );
			tmpstr = tmpstr.substring( ctr + 1 );
		}
		
		tmp = new float[vtmpstr.size()];
		
		for( int i = 0; i < tmp.length; i++ )
			tmp[i] = vtmpstr.elementAt( i ).floatValue();
		
		return tmp;
	}
	
	public double unescapeDouble( String input ) throws NumberFormatException
	{
		double tmp;
		
		if( !input.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
			throw new NumberFormatException( "Input to JSXMLDocument.unescapeDouble(String) should be in the format \"&#0x<hex>;\"" );
		
		// Decimal as in escape(double), e.g. "&#0x-2.0E-3;" gives -0.002.
		tmp = Double.valueOf( input.substring( 4, input.length() - 1) ).doubleValue();
		
		return tmp;
	}
	
	public double[] unescapeDoubleArray( String input ) throws NumberFormatException
	{
		double[] tmp;
		String tmpstr = input.trim();
		Vector<Double> vtmpstr = new Vector<Double>( 1, 1 );
		int ctr = 0;
		
		while( tmpstr.length() != 0 )
		{
			if( !tmpstr.substring( 0, 4 ).equalsIgnoreCase( "&#0x" ) )
				throw new NumberFormatException( "Input to JSXMLDocument.unescapeDoubleArray(String) should be in the format [\"&#0x<hex>;\"]*" );
			
			ctr = tmpstr.indexOf( ";" );
			vtmpstr.addElement( unescapeDouble( tmpstr.substring( 0, ctr + 1 ) ) );
			tmpstr = tmpstr.substring( ctr + 1 );
		}
		
		tmp = new double[vtmpstr.size()];
		
		for( int i = 0; i < tmp.length; i++ )
			tmp[i] = vtmpstr.elementAt( i ).doubleValue();
		
		return tmp;
	}
}
