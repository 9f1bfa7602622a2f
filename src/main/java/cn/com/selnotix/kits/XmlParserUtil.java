/*
 * Pull-parses a UTF-8 version document into a new VersionInfo. Any start tag with one of the five
 * known names, at any depth and in any order, sets the matching field to its trimmed text. All
 * other tags are skipped.
 */
package cn.com.selnotix.kits;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * 解析服务器上的版本文件：每个字段一个元素（version、appName、downloadURL、releaseDate、releaseNotes）
 */
public class XmlParserUtil {
	public static VersionInfo getUpdateInfo(InputStream is) throws XmlPullParserException, IOException {
		VersionInfo info = new VersionInfo();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("version".equals(name)) {
				// nextText accepts only text before the end tag and throws if the element has
				// children. A repeated element overwrites the earlier value.
				info.setVersion(parser.nextText().trim());
			} else if ("appName".equals(name)) {
				info.setAppName(parser.nextText().trim());
			} else if ("downloadURL".equals(name)) {
				info.setDownloadURL(parser.nextText().trim());
			} else if ("releaseDate".equals(name)) {
				info.setReleaseDate(parser.nextText().trim());
			} else if ("releaseNotes".equals(name)) {
				info.setReleaseNotes(parser.nextText().trim());
			}
		}
		return info;
	}
}
