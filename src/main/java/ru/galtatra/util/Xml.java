/*
 * Serializes a DOM Document to an output stream through a JAXP identity Transformer. The shorter
 * writeDocument overloads fill in defaults (declaration on, no indent, charset from
 * Utils.defaultCharset) and all end in the five-argument form. Errors are logged, not thrown.
 */
package ru.galtatra.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import ru.galtatra.util.logging.Log;

public class Xml
{
	private static Log logger = Log.getInstance();

	public static void writeDocument(Document document, OutputStream out) 
	{
		writeDocument(document,out,true,false);
	}

	public static void writeDocument(Document document, OutputStream out, Charset charset) 
	{
		writeDocument(document,out,true,false, charset);
	}

	public static void writeDocument(Document document, OutputStream out, boolean header, boolean indent) 
	{
		writeDocument(document, out,header,indent,Utils.defaultCharset());
	}

	/**
	 * The charset is set both as the declared encoding and on the OutputStreamWriter, so the bytes
	 * match the declaration. out is not closed here; the caller keeps it.
	 */
	public static void writeDocument(Document document, OutputStream out, boolean header, boolean indent,Charset charset) 
	{
		try
		{
			 Transformer tr = TransformerFactory.newInstance().newTransformer();
			 tr.setOutputProperty(OutputKeys.ENCODING, charset.name());
			 if(!header) tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			 if(indent) tr.setOutputProperty(OutputKeys.INDENT, "yes");
			 DOMSource source = new DOMSource(document);
			 OutputStreamWriter writer = new OutputStreamWriter(out, charset);
			 StreamResult result = new StreamResult(writer);
			 tr.transform(source, result); 	
		}
		catch (TransformerException | TransformerFactoryConfigurationError e) 
		{
			// Element 1 of the current thread's stack trace is, on common JVMs, this method's
			// frame, so its class name tags the log entry.
			logger.e(Thread.currentThread().getStackTrace()[1].getClassName(), e);
		}
	}
}
