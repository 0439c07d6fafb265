/*
 * Tests JSXMLDocument's round trip between Java values and a DOM tree, and its reading and writing
 * of XML text. Before each test, newMessage builds a fresh document whose only element is an empty
 * "message" root. Tests add children with createElem and read them back with the read*Element
 * methods. The written helper serializes the current document to a string, and reader turns a
 * string back into input for readDocument, so a test can write, reparse and compare. Other tests
 * cover DTD and external entity handling, malformed input and the exact output layout.
 */
package org.syroLio.API.Protocol.Util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

public class JSXMLDocumentTest
{
	/**
	 * Replaced before every test; root is the element that createElem calls hang children under.
	 */
	JSXMLDocument doc;
	Element root;
	
	@Before
	public void newMessage() throws Exception
	{
		doc = new JSXMLDocument();
		// A new empty DOM from the instance's own builder is installed before the root is appended
		// as document element.
		doc.setDocument( doc.getBuilder().newDocument() );
		root = doc.getDocument().createElement( "message" );
		doc.getDocument().appendChild( root );
	}
	
	static InputStreamReader reader( String xml )
	{
		// The string is encoded and decoded as UTF-8, so readDocument receives exactly the
		// characters of xml.
		return new InputStreamReader( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ), StandardCharsets.UTF_8 );
	}
	
	String written( String encoding ) throws Exception
	{
		ByteArrayOutputStream tmpout = new ByteArrayOutputStream();
		OutputStreamWriter tmpwriter = new OutputStreamWriter( tmpout, StandardCharsets.UTF_8 );
		
		// A null encoding selects the one-argument writeDocument, which the layout tests show
		// declares UTF-8. The writer always encodes UTF-8, whatever name the declaration carries.
		if( encoding == null )
			doc.writeDocument( tmpwriter );
		
		else
			doc.writeDocument( tmpwriter, encoding );
		
		// Text still buffered in the writer would otherwise be missing from tmpout.
		tmpwriter.flush();
		
		return tmpout.toString( "UTF-8" );
	}
	
	@Test
	public void parsesMessageWithoutFetchingItsDtd() throws Exception
	{
		// Parsing succeeds although the DOCTYPE names an external DTD, so the parser does not need
		// it.
		JSXMLDocument tmpdoc = new JSXMLDocument( reader( "<!DOCTYPE message PUBLIC \"--myDTDpublicID--\" \"http://dtd.invalid/message.dtd\">"
				+ "<message><port><![CDATA[&#0x1f90;]]></port></message>" ) );
		
		Element port = (Element) tmpdoc.getDocument().getDocumentElement().getFirstChild();
		assertEquals( "port", port.getTagName() );
		// An int is stored as a CDATA section holding &#0x, hex digits and a semicolon; hex 1f90
		// reads back as 8080.
		assertEquals( 8080, tmpdoc.readIntElement( port ) );
	}
	
	@Test
	public void doesNotReadExternalEntitiesOrDtd() throws Exception
	{
		File tmpfile = File.createTempFile( "entity", ".txt" );
		tmpfile.deleteOnExit();
		Files.write( tmpfile.toPath(), "SECRET".getBytes( StandardCharsets.UTF_8 ) );
		
		doc.readDocument( reader( "<!DOCTYPE m [<!ENTITY x SYSTEM \"" + tmpfile.toURI() + "\">]><m>&x;</m>" ) );
		
		// The entity's file text is not substituted into the element.
		assertFalse( doc.getDocument().getDocumentElement().getTextContent().contains( "SECRET" ) );
		
		// The file now serves as an external DTD that declares a default attribute. An empty
		// getAttribute result shows the DTD was not applied.
		Files.write( tmpfile.toPath(), "<!ATTLIST m seen CDATA \"SECRET\">".getBytes( StandardCharsets.UTF_8 ) );
		doc.readDocument( reader( "<!DOCTYPE m SYSTEM \"" + tmpfile.toURI() + "\"><m/>" ) );
		
		assertEquals( "", doc.getDocument().getDocumentElement().getAttribute( "seen" ) );
	}
	
	@Test
	public void malformedInputKeepsPreviousDocument() throws Exception
	{
		doc.readDocument( reader( "<old/>" ) );
		
		try
		{
			doc.readDocument( reader( "<new><open></new>" ) );
			fail( "malformed input parsed" );
		}
		catch( SAXParseException e )
		{
			// The failed read must propagate SAXParseException and leave the earlier document in
			// place.
			assertEquals( "old", doc.getDocument().getDocumentElement().getTagName() );
		}
	}
	
	@Test
	public void writesTabIndentedLayout() throws Exception
	{
		doc.createElem( "name", root, "Jo" );
		doc.createElem( "port", root, 80 );
		
		// Each element sits on its own line with one tab per depth, and content sits one level
		// deeper. The int 80 appears as CDATA &#0x50;.
		assertEquals( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<message>\n\t<name>\n\t\tJo\n\t</name>\n"
				+ "\t<port>\n\t\t<![CDATA[&#0x50;]]>\n\t</port>\n</message>\n", written( null ) );
	}
	
	@Test
	public void parsedOutputReadsBackAndRewritesTheSame() throws Exception
	{
		// The nested elements check that indentation added on writing is not read back into
		// values. "a b" must return exact, and rewriting must give an identical string.
		doc.createElem( "name", doc.createElem( "body", root ), "a b" );
		doc.createElem( "ok", doc.createElem( "flags", root ), true );
		String first = written( null );
		
		doc.readDocument( reader( first ) );
		
		assertEquals( "a b", doc.readStringElement( doc.getDocument().getElementsByTagName( "name" ).item( 0 ).getFirstChild() ) );
		assertEquals( first, written( null ) );
	}
	
	@Test
	public void writesGivenEncodingAndNothingWithoutRoot() throws Exception
	{
		assertTrue( written( "ISO-8859-1" ).startsWith( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<message>\n" ) );
		
		doc.setDocument( doc.getBuilder().newDocument() );
		// A new document with no root element writes nothing at all, not even the declaration.
		assertEquals( "", written( null ) );
	}
	
	@Test
	public void readsBackStoredValues() throws Exception
	{
		// Markup characters, quotes, a tab and a trailing newline must all survive escaping and
		// reading back.
		String text = "R&D (x) <b> \"q\"\tend\n";
		
		// The string and boolean readers take the text child from getFirstChild, while the char
		// and numeric readers take the element itself.
		assertEquals( text, doc.readStringElement( doc.createElem( "s", root, text ).getFirstChild() ) );
		assertTrue( doc.readBooleanElement( doc.createElem( "t", root, true ).getFirstChild() ) );
		assertFalse( doc.readBooleanElement( doc.createElem( "f", root, false ).getFirstChild() ) );
		assertEquals( '<', doc.readCharElement( doc.createElem( "c", root, '<' ) ) );
		// Minimum values such as -128 and Long.MIN_VALUE check sign handling in the hex form.
		assertEquals( -128, doc.readByteElement( doc.createElem( "b", root, (byte) -128 ) ) );
		assertEquals( 8080, doc.readIntElement( doc.createElem( "i", root, 8080 ) ) );
		assertEquals( Long.MIN_VALUE, doc.readLongElement( doc.createElem( "l", root, Long.MIN_VALUE ) ) );
		assertEquals( -1.5f, doc.readFloatElement( doc.createElem( "fl", root, -1.5f ) ), 0f );
		assertEquals( 2.0E-3, doc.readDoubleElement( doc.createElem( "d", root, 2.0E-3 ) ), 0d );
		
		assertArrayEquals( new char[] { '(', '&', '\t', 'a' }, doc.readCharArrayElement( doc.createElem( "ca", root, new char[] { '(', '&', '\t', 'a' } ) ) );
		assertArrayEquals( new byte[] { 1, -1 }, doc.readByteArrayElement( doc.createElem( "ba", root, new byte[] { 1, -1 } ) ) );
		assertArrayEquals( new int[] { 1, 255, -3 }, doc.readIntArrayElement( doc.createElem( "ia", root, new int[] { 1, 255, -3 } ) ) );
		assertArrayEquals( new long[] { 7, -7 }, doc.readLongArrayElement( doc.createElem( "la", root, new long[] { 7, -7 } ) ) );
		assertArrayEquals( new float[] { 0.5f, -2f }, doc.readFloatArrayElement( doc.createElem( "fa", root, new float[] { 0.5f, -2f } ) ), 0f );
		assertArrayEquals( new double[] { 0.25, -8 }, doc.readDoubleArrayElement( doc.createElem( "da", root, new double[] { 0.25, -8 } ) ), 0d );
		// An empty array reads back as a zero-length array.
		assertArrayEquals( new int[0], doc.readIntArrayElement( doc.createElem( "empty", root, new int[0] ) ) );
	}
	
	@Test
	public void readsParsedArrayEntries() throws Exception
	{
		// Each array entry is its own CDATA section, read in document order: hex 16 gives 22 and
		// 1bb gives 443.
		doc.readDocument( reader( "<ports><![CDATA[&#0x16;]]><![CDATA[&#0x1bb;]]></ports>" ) );
		
		assertArrayEquals( new int[] { 22, 443 }, doc.readIntArrayElement( doc.getDocument().getDocumentElement() ) );
	}
	
	@Test
	public void unescapesWhatEscapeWrites()
	{
		assertEquals( "R&D <b> \"q\"", doc.unescapeString( doc.escape( "R&D <b> \"q\"" ) ) );
		// Text that escape would not produce, such as an unknown entity or a lone ampersand,
		// passes through unchanged.
		assertEquals( "&foo; a&b", doc.unescapeString( "&foo; a&b" ) );
	}
	
	@Test
	public void rejectsValuesOutsideTheirForm() throws Exception
	{
		Element empty = doc.createElem( "empty", root );
		Element text = doc.createElem( "text", root, "80" );
		
		for( Element tmpelem : new Element[] { empty, text } )
		{
			try
			{
				doc.readIntElement( tmpelem );
				fail( "read an int without a CDATA section" );
			}
			catch( DOMException e )
			{
				// Neither an empty element nor one holding plain text "80" qualifies; both must
				// fail with this exact message.
				assertEquals( "Integer representations must be in a CDATA Section Node", e.getMessage() );
			}
		}
		
		try
		{
			// A value missing the &#0x prefix must throw NumberFormatException, so the empty catch
			// is the passing case.
			doc.unescapeInt( "0x50;" );
			fail( "read an int without the &#0x prefix" );
		}
		catch( NumberFormatException e )
		{
		}
	}
	
	@Test
	public void dateHoldsHourOfDayAndDaylightTimeInEffect() throws Exception
	{
		// A zone with daylight saving lets one calendar supply a summer and a winter instant.
		Calendar tmpcal = Calendar.getInstance( TimeZone.getTimeZone( "America/New_York" ) );
		
		tmpcal.set( 2026, Calendar.JULY, 4, 13, 5, 9 );
		Element july = doc.createElem( "when", root, tmpcal );
		tmpcal.set( 2026, Calendar.JANUARY, 15, 1, 30, 0 );
		Element january = doc.createElem( "when", root, tmpcal );
		
		// hour holds the 24-hour hour of day, so 13 and not 1. dst is true only in summer. tmpcal
		// is changed after the first createElem, so july must already hold its own values.
		assertEquals( 13, doc.readIntElement( july.getElementsByTagName( "hour" ).item( 0 ) ) );
		assertTrue( doc.readBooleanElement( july.getElementsByTagName( "dst" ).item( 0 ).getFirstChild() ) );
		assertEquals( 1, doc.readIntElement( january.getElementsByTagName( "hour" ).item( 0 ) ) );
		assertFalse( doc.readBooleanElement( january.getElementsByTagName( "dst" ).item( 0 ).getFirstChild() ) );
	}
}
