import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Calendar;

import org.syroLio.API.Protocol.Util.JSXMLDocument;
import org.w3c.dom.Element;

/**
 * A protocol message: a name, its ports and the current date, written to standard output and
 * read back. Run as: java -cp target/classes examples/Message.java NAME PORT...
 */
public class Message extends JSXMLDocument
{
	public Message() throws Exception
	{
		setDocument( getBuilder().newDocument() );
	}
	
	public static void main( String[] args ) throws Exception
	{
		Message tmpmsg = new Message();
		Element root = tmpmsg.getDocument().createElement( "message" );
		tmpmsg.getDocument().appendChild( root );
		
		// Needs at least NAME. With no arguments the length is -1 and the array allocation throws
		// before args[0] is read.
		int[] ports = new int[args.length - 1];
		
		for( int i = 0; i < ports.length; i++ )
			ports[i] = Integer.parseInt( args[i + 1] );
		
		Element name = tmpmsg.createElem( "name", root, args[0] );
		Element portlist = tmpmsg.createElem( "ports", root, ports );
		tmpmsg.createElem( "date", root, Calendar.getInstance() );
		
		OutputStreamWriter out = new OutputStreamWriter( System.out, "UTF-8" );
		tmpmsg.writeDocument( out );
		// The writer buffers, so without a flush the XML could appear after the lines printed
		// below.
		out.flush();
		
		// The string reader takes the element's text child, while the array reader below takes the
		// element itself.
		System.out.println( "name: " + tmpmsg.readStringElement( name.getFirstChild() ) );
		System.out.println( "ports: " + Arrays.toString( tmpmsg.readIntArrayElement( portlist ) ) );
	}
}
