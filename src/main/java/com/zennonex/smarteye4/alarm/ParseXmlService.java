/*
 * Parses an XML stream into a map from each element directly under the root to its trimmed text,
 * which includes the text of nested elements. For <r><a> 1 </a><b>x</b></r> it returns {a=1, b=x}.
 * A repeated name keeps its last value, and parse errors propagate to the caller.
 */
package com.zennonex.smarteye4.alarm;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析服务器返回的XML：根元素的每个子元素名对应其文本
 */
public class ParseXmlService {

	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document document = builder.parse(inStream);
		Element root = document.getDocumentElement();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				map.put(child.getNodeName(), child.getTextContent().trim());
			}
		}
		return map;
	}
}
