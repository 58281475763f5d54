package kd.eafc.collect.util;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML document into a map of its root element's children: an element with child
 * elements becomes a map, a leaf its trimmed text, and repeated sibling names a list.
 */
public class XmlToMapConverter {

    public static Map<String, Object> xmlToMap(InputStream inputStream) throws Exception {
        return toMap(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new HashMap<>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) node;
            Object value = child.getElementsByTagName("*").getLength() > 0 ? toMap(child) : child.getTextContent().trim();
            map.merge(child.getTagName(), value, (old, added) -> {
                List<Object> list = old instanceof List ? (List<Object>) old : Lists.newArrayList(old);
                list.add(added);
                return list;
            });
        }
        return map;
    }
}
