/*
 * Parses an XML property list into nested ArrayLists: parseArray checks the plist and array start
 * tags, then readArray walks the elements and recurses for each nested array.
 */
package com.brarezo.writealphabet;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads an XML property list whose root is an array. Arrays become ArrayLists, integers Longs and
 * reals Doubles.
 */
public class PlistParser {
	/**
	 * The stream is closed in every case, and XML and number errors are rethrown as IOException,
	 * so callers handle one exception type.
	 */
	public static ArrayList<Object> parseArray(InputStream in) throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "plist");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "array");
			return readArray(parser);
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		} catch (NumberFormatException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	/**
	 * Expects the parser on an array's start tag and returns at that array's end tag; a nested
	 * call consumes its own end tag first.
	 */
	private static ArrayList<Object> readArray(XmlPullParser parser) throws IOException, XmlPullParserException {
		ArrayList<Object> list = new ArrayList<Object>();
		// Ends on the array's closing tag
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("array".equals(name)) {
				list.add(readArray(parser));
			} else if ("integer".equals(name)) {
				list.add(Long.valueOf(parser.nextText().trim()));
			} else if ("real".equals(name)) {
				list.add(Double.valueOf(parser.nextText().trim()));
			} else {
				throw new XmlPullParserException("Unexpected element " + name);
			}
		}
		return list;
	}
}
