/*
 * Walks an XML string with a pull parser and returns the text of the first start tag whose name
 * attribute is WebHost, or "" once the document ends without one.
 */
package com.dalrafen.plus.remote_recovery.Utils;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLUtil {

	// value named WebHost in a shared preferences file, "" when there is none
	public static String XMLParser(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG && "WebHost".equals(parser.getAttributeValue(null, "name"))) {
				// An element with no text gives "" here too.
				return parser.nextText();
			}
		}
		return "";
	}
}
