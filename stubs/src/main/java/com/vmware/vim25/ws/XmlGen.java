// Stand-in for the vSphere SDK XML mapping of data objects (writes and reads their fields by reflection).
package com.vmware.vim25.ws;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Base64;
import java.util.Calendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class XmlGen {
    static final String DATA_PACKAGE = "com.vmware.vim25.";
    static final String TYPE = "type";

    public abstract Object fromXML(String type, InputStream is) throws Exception;

    public static String toXML(Object object) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(object.getClass().getSimpleName());
            document.appendChild(root);
            writeFields(document, root, object);
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot write " + object.getClass().getSimpleName() + " as XML", ex);
        }
    }

    private static void writeFields(Document document, Element element, Object object) throws IllegalAccessException {
        for (Class<?> type = object.getClass(); null != type && !Object.class.equals(type); type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Modifier.isPublic(field.getModifiers())) {
                    continue;
                }
                Object value = field.get(object);
                if (null == value) {
                    continue;
                }
                if (value.getClass().isArray() && !(value instanceof byte[])) {
                    for (int i = 0; i < Array.getLength(value); i++) {
                        writeValue(document, element, field.getName(), Array.get(value, i));
                    }
                } else {
                    writeValue(document, element, field.getName(), value);
                }
            }
        }
    }

    private static void writeValue(Document document, Element parent, String name, Object value) throws IllegalAccessException {
        if (null == value) {
            return;
        }
        Element element = document.createElement(name);
        parent.appendChild(element);
        element.setAttribute(TYPE, value.getClass().getSimpleName());
        if (value instanceof byte[]) {
            element.setAttribute(TYPE, "base64Binary");
            element.setTextContent(Base64.getEncoder().encodeToString((byte[]) value));
        } else if (value instanceof Calendar) {
            element.setAttribute(TYPE, "dateTime");
            element.setTextContent(Long.toString(((Calendar) value).getTimeInMillis()));
        } else if (value instanceof Enum) {
            element.setTextContent(((Enum<?>) value).name());
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            element.setTextContent(value.toString());
        } else {
            writeFields(document, element, value);
        }
    }
}
