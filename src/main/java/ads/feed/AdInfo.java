/*
 * Carries one ad's fields as parsed from the server response, and copies its images to local files
 * for display. The loader fills the fields through the setters and then calls cacheIcons. A view
 * can read getLocalImagePaths only after that call, because the list stays null until cacheIcons
 * runs. The click and impression tracking lists come back unchanged for AdView to request.
 */
package ads.feed;

import android.os.Environment;

import app.download.HttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdInfo {
	
	private String title;
	private String link;
	private List<String> images;
	private int pk;
	private List<String> clickTrackUrls;
	private List<String> impTrackUrls;
	private List<String> localImagePaths;

	private String summary;
	private String dsUrl;
	private int downloadAd;
	private String dfUrl;
	private String sfUrl;
	
	public List<String> getClickTrackUrls() {
		return clickTrackUrls;
	}
	public String getDfUrl() {
		return dfUrl;
	}
	public int getDownloadAd() {
		return downloadAd;
	}
	public String getDsUrl() {
		return dsUrl;
	}
	public List<String> getLocalImagePaths() {
		return localImagePaths;
	}
	
	public List<String> getImpTrackUrls() {
		return impTrackUrls;
	}
	public String getLink() {
		return link;
	}
	public int getPk() {
		return pk;
	}
	public String getSfUrl() {
		return sfUrl;
	}
	public String getSummary() {
		return summary;
	}
	public String getTitle() {
		return title;
	}
	
	/**
	 * Downloads each image URL in order to a file named icon_<adIndex>_<i>; for example, ad 2's
	 * second image becomes icon_2_1. It returns false as soon as the directory can't be created or
	 * any download fails or throws. Paths already added for earlier images stay in the list.
	 * images must be set first, otherwise images.size() throws.
	 */
	public boolean cacheIcons(int adIndex) {
		// Replaced on every call so paths from an earlier run do not pile up.
		localImagePaths = new ArrayList<String>();
		File sdcardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), ".sogouads/files");
		if(!sdcardDir.exists() && !sdcardDir.mkdirs())
			return false;
		
		for(int i = 0; i < images.size(); i++) {
			String url = images.get(i);
			File targetIconFile = new File(sdcardDir.getAbsolutePath(), String.format("icon_%d_%d", adIndex, i));
			// Registers the file for deletion at normal VM exit, so the cached copy is not meant
			// to outlast the process.
			targetIconFile.deleteOnExit();
			try {
				FileOutputStream fOut = new FileOutputStream(targetIconFile);
				// Passes 2000 as the helper's timeout argument. A false result means the image was
				// not saved and ends caching for this ad.
				boolean saved = HttpUtil.downloadToStream(fOut, url, 2000);
				fOut.close();
				if(!saved)
					return false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			localImagePaths.add(targetIconFile.getAbsolutePath());
		}
		
		return true;
	}
	
	public void setAdHeight(Double adHeight) {
	}
	
	public void setAdWidth(Double adWidth) {
	}
	
	public void setClickTrackUrls(List<String> clickTrackUrls) {
		this.clickTrackUrls = clickTrackUrls;
	}
	public void setDfUrl(String dfUrl) {
		this.dfUrl = dfUrl;
	}
	public void setDownloadAd(int downloadAd) {
		this.downloadAd = downloadAd;
	}
	public void setDsUrl(String dsUrl) {
		this.dsUrl = dsUrl;
	}
	
	public void setImages(List<String> images) {
		this.images = images;
	}
	public void setImpTrackUrls(List<String> impTrackUrls) {
		this.impTrackUrls = impTrackUrls;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	public void setPk(int pk) {
		this.pk = pk;
	}
	public void setSfUrl(String sfUrl) {
		this.sfUrl = sfUrl;
	}
	public void setSource(String source) {
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
