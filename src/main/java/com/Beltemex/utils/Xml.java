/*
 * Small DOM helpers that find a node's first direct child by tag name and read its text, read an
 * attribute by name, and test whether a node has children. They return "" where a node or value is
 * absent.
 */
package com.Beltemex.utils;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xml {

	public static String val(Node node, String child) {
		Node childnode = getChildByTagName(node, child);
		return innerHtml(childnode);
	}
	
	public static String getAttribute(Node node, String attr) {

		// Stays "" when no attribute has that name.
		String res = "";
		NamedNodeMap attrs = node.getAttributes();
		
		for (int i=0; i < attrs.getLength(); i ++) {
			Node nd = attrs.item(i);
			if (nd.getNodeName().equals(attr)) {
				res = nd.getNodeValue();
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Reads the first child's value, such as the text of <Code>123</Code>. A node without children
	 * gives its own value instead, which for an element is null and becomes "".
	 */
	public static String innerHtml(Node node) {
		String res="";
		if(node != null) {
			Node value = node;
			if (value.getChildNodes().getLength() != 0) {
				value = node.getFirstChild();
			}
			res = value.getNodeValue();
			if(res == null) res = "";
		}
		return res;
	}
	
	public static Node getChildByTagName(Node node, String child) {
		NodeList nl = node.getChildNodes();
		Node nd = null;
		for (int i=0; i<nl.getLength(); i++) {
			// Only direct children are searched, and the first match wins; null when none matches.
			if (nl.item(i).getNodeName().equals(child)) {
				nd = nl.item(i);
				break;
			}
		}
		return nd;
	}
	
	public static boolean isEmpty(Node node) {
		NodeList nl = node.getChildNodes();
		return (nl.getLength() <= 0) ? true : false;
	}
	
}
