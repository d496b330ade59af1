/*
 * Reads a host address from another package's preferences XML by running cat through ShellCommand
 * and parsing the text with XMLUtil; it returns an empty string if the file is absent or parsing
 * throws.
 */
package com.dalrafen.plus.remote_recovery.Utils;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class WebUtil {

	//Get IpAddress
	public static String WebHost() {
		String WebHost = "";
		String xmlPath = "/data/data/com.talrevan/shared_prefs/dalrafen_preferences.xml";
		File WebHost_xml = new File(xmlPath);
		if (WebHost_xml.exists()) {
			String ret = new ShellCommand("cat " + xmlPath).exec();
			try {
				WebHost = XMLUtil.XMLParser(ret);

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return WebHost;

	}

}
