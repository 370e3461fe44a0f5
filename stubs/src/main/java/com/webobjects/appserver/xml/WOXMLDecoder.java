// Stand-in for WebObjects 5's com.webobjects.appserver.xml.WOXMLDecoder: decodes XML into objects as a mapping model says.
package com.webobjects.appserver.xml;

import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The mapping model is an XML file of &lt;entity name="class" xmlTag="tag"&gt; elements, each holding
 * &lt;property name="key" xmlTag="tag" [attribute="YES"] [forceList="YES"]/&gt; elements. An element whose tag an entity
 * maps becomes a new instance of the entity's class; each property takes the XML attribute named xmlTag (attribute=YES)
 * or the child elements tagged xmlTag: a mapped child decodes into its entity's object, any other gives its text. Several
 * children give an NSArray, as does one with forceList=YES. Values are set with key-value coding.
 */
public class WOXMLDecoder {
	private final Map _entities = new HashMap(); // xmlTag -> Entity

	private static class Entity {
		String className;
		List properties = new ArrayList();
	}

	private static class Property {
		String name;
		String xmlTag;
		boolean attribute;
		boolean forceList;
	}

	/** A decoder for the mapping model in the file (or at the URL) mappingURL; throws WOXMLException when it cannot be read. */
	public static WOXMLDecoder decoderWithMapping(String mappingURL) {
		Document mapping;
		try {
			File file = new File(mappingURL);
			mapping = file.exists() ? _parser().parse(file) : _parser().parse(mappingURL);
		} catch (Exception e) {
			throw new WOXMLException(e);
		}
		WOXMLDecoder decoder = new WOXMLDecoder();
		for (Element e : _children(mapping.getDocumentElement(), "entity")) {
			Entity entity = new Entity();
			entity.className = e.getAttribute("name");
			for (Element p : _children(e, "property")) {
				Property property = new Property();
				property.name = p.getAttribute("name");
				property.xmlTag = p.getAttribute("xmlTag");
				property.attribute = NSPropertyListSerialization.booleanForString(p.getAttribute("attribute"));
				property.forceList = NSPropertyListSerialization.booleanForString(p.getAttribute("forceList"));
				entity.properties.add(property);
			}
			decoder._entities.put(e.getAttribute("xmlTag"), entity);
		}
		return decoder;
	}

	/** The object the document's root element decodes into; throws WOXMLException for bad XML or an unmapped root. */
	public Object decodeRootObject(InputSource source) {
		Element root;
		try {
			root = _parser().parse(source).getDocumentElement();
		} catch (Exception e) {
			throw new WOXMLException(e);
		}
		if (!_entities.containsKey(root.getTagName())) {
			throw new WOXMLException(new IllegalArgumentException("The mapping model maps no entity to <" + root.getTagName() + ">"));
		}
		return _decode(root);
	}

	private Object _decode(Element element) {
		Entity entity = (Entity) _entities.get(element.getTagName());
		Object object;
		try {
			object = Class.forName(entity.className).getConstructor().newInstance();
		} catch (Exception e) {
			throw new WOXMLException(e);
		}
		for (Object p : entity.properties) {
			Property property = (Property) p;
			NSMutableArray values = new NSMutableArray();
			if (property.attribute) {
				if (element.hasAttribute(property.xmlTag)) values.addObject(element.getAttribute(property.xmlTag));
			} else {
				for (Element child : _children(element, property.xmlTag)) {
					values.addObject(_entities.containsKey(property.xmlTag) ? _decode(child) : child.getTextContent().trim());
				}
			}
			if (values.count() > 0) {
				Object value = (values.count() == 1 && !property.forceList) ? values.objectAtIndex(0) : values;
				NSKeyValueCoding.Utility.takeValueForKey(object, value, property.name);
			}
		}
		return object;
	}

	private static List<Element> _children(Element parent, String tag) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) children.add((Element) n);
		}
		return children;
	}

	/** The JDK's DOM parser, throwing parse errors instead of printing them. */
	private static DocumentBuilder _parser() throws Exception {
		DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		parser.setErrorHandler(new DefaultHandler());
		return parser;
	}
}
