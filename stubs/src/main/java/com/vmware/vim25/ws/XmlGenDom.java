// Stand-in for the vSphere SDK DOM reader of data objects written by XmlGen.
package com.vmware.vim25.ws;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlGenDom extends XmlGen {
    @Override
    public Object fromXML(String type, InputStream is) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
        return readObject(Class.forName(DATA_PACKAGE + type), root);
    }

    private static Object readObject(Class<?> type, Element element) throws Exception {
        Object object = type.getDeclaredConstructor().newInstance();
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); null != node; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        for (int i = 0; i < children.size(); ) {
            String name = children.get(i).getTagName();
            List<Element> same = new ArrayList<>();
            while (i < children.size() && children.get(i).getTagName().equals(name)) {
                same.add(children.get(i++));
            }
            Field field = object.getClass().getField(name);
            Class<?> fieldType = field.getType();
            if (fieldType.isArray() && !byte[].class.equals(fieldType)) {
                Object array = Array.newInstance(fieldType.getComponentType(), same.size());
                for (int j = 0; j < same.size(); j++) {
                    Array.set(array, j, readValue(fieldType.getComponentType(), same.get(j)));
                }
                field.set(object, array);
            } else {
                field.set(object, readValue(fieldType, same.get(0)));
            }
        }
        return object;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object readValue(Class<?> declared, Element element) throws Exception {
        String type = element.getAttribute(TYPE);
        String text = element.getTextContent();
        switch (type) {
            case "base64Binary": return Base64.getDecoder().decode(text);
            case "dateTime":
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.parseLong(text));
                return calendar;
            case "String": return text;
            case "Integer": return Integer.valueOf(text);
            case "Long": return Long.valueOf(text);
            case "Short": return Short.valueOf(text);
            case "Byte": return Byte.valueOf(text);
            case "Boolean": return Boolean.valueOf(text);
            case "Double": return Double.valueOf(text);
            case "Float": return Float.valueOf(text);
            case "Character": return text.charAt(0);
            default:
                Class<?> actual = Class.forName(DATA_PACKAGE + type);
                if (actual.isEnum()) {
                    return Enum.valueOf((Class<? extends Enum>) actual, text);
                }
                return readObject(actual, element);
        }
    }
}
