/*
 * A serializable holder for the five text fields of a version description, filled by
 * XmlParserUtil.getUpdateInfo. Every field starts as an empty string, so a getter returns ""
 * rather than null for an element the document lacked.
 */
package cn.com.selnotix.kits;

import java.io.Serializable;

/**
 * 服务器上的版本信息（kk.xml）
 */
public class VersionInfo implements Serializable {
	/**
	 * A fixed value keeps serialized instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
	private String version = "";
	private String appName = "";
	private String downloadURL = "";
	private String releaseDate = "";
	private String releaseNotes = "";

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getReleaseNotes() {
		return releaseNotes;
	}

	public void setReleaseNotes(String releaseNotes) {
		this.releaseNotes = releaseNotes;
	}
}
