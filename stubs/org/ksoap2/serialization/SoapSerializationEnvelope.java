package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Stand-in for ksoap2-android (not served by any registry here): writes the request object as a
 * SOAP 1.2 envelope and reads the reply's body back into SoapObject and SoapPrimitive.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    private SoapObject bodyOut;
    private SoapObject bodyIn;

    /**
     * The version argument is ignored, so every request is written as SOAP 1.2, unlike ksoap2,
     * whose envelope takes its namespaces from the version it is given.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the method's response element. */
    public Object getResponse() {
        return bodyIn.getPropertyCount() == 0 ? null : bodyIn.getProperty(0);
    }

    public byte[] createRequest() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(ENV12).append("\"><v:Body>");
        xml.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
        for (PropertyInfo property : bodyOut.properties) {
            String tag = property.namespace != null ? "n0:" + property.name : property.name;
            xml.append('<').append(tag).append('>');
            xml.append(escape(property.value == null ? "" : property.value.toString()));
            xml.append("</").append(tag).append('>');
        }
        xml.append("</n0:").append(bodyOut.name).append("></v:Body></v:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A SOAP fault in the body is an IOException; unreadable XML an XmlPullParserException. */
    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new XmlPullParserException(e.getMessage());
        }
        Element response = null;
        for (Element part : children(envelope)) {
            List<Element> content = children(part);
            if ("Body".equals(part.getLocalName()) && !content.isEmpty()) {
                response = content.get(0);
            }
        }
        if (response == null) {
            throw new XmlPullParserException("SOAP reply without a body");
        }
        // A fault is thrown here while the reply is parsed, unlike ksoap2, which keeps the fault
        // as the parsed body and throws it as a SoapFault only when getResponse is called.
        if ("Fault".equals(response.getLocalName())) {
            throw new IOException("SOAP fault: " + response.getTextContent().trim());
        }
        bodyIn = new SoapObject(response.getNamespaceURI(), response.getLocalName());
        addChildren(bodyIn, response);
    }

    private static Object read(Element element) {
        if (children(element).isEmpty() && !element.getTextContent().isEmpty()) {
            return new SoapPrimitive(element.getTextContent());
        }
        SoapObject soapObject = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        addChildren(soapObject, element);
        return soapObject;
    }

    private static void addChildren(SoapObject soapObject, Element element) {
        for (Element child : children(element)) {
            PropertyInfo property = new PropertyInfo();
            property.namespace = child.getNamespaceURI();
            property.setName(child.getLocalName());
            property.setValue(read(child));
            property.setType(property.value.getClass());
            soapObject.addProperty(property);
        }
    }

    private static List<Element> children(Element element) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
