/*
 * Splits loaded ads into a banner list and a feed list, and supplies the validity check by acting
 * as its own ListListener. An ad needs a title, click URL, icon URL, file size and download count.
 * Once images are loaded, it also needs a saved icon.
 */
package com.baidu.appx.adloader;

import com.baidu.appx.ad.AdInfo;

import java.util.ArrayList;

public class AdListFilter extends AdListController implements
				AdListController.ListListener {
	public AdListFilter() {
		listener = this;
	}

	@Override
	public void didUploadAdEventId(String adRequestId, int adEventId) {
	}

	@Override
	public void multipleAdDidLoad(ArrayList<AdInfo> adInfos, boolean success) {
		// On failure both lists keep their earlier ads. On success they are rebuilt, and
		// categories other than 4 and 5 are dropped.
		if (!success) return;
		feedAds.clear();
		bannerAds.clear();
		for(AdInfo adInfo : adInfos){
			switch (adInfo.getCategory()) {
				case 4:
					bannerAds.add(adInfo);
					break;
				case 5:
					feedAds.add(adInfo);
					break;
				}
		}
	}

	public ArrayList<AdInfo> feedAds = new ArrayList<AdInfo>();
	public ArrayList<AdInfo> bannerAds = new ArrayList<AdInfo>();

	@Override
	public boolean isValidAdInfo(AdInfo adInfo, boolean hasLoadedImg) {
		boolean validImg = hasLoadedImg ? (adInfo.getAdIconPath().length() > 0) : true;
		if (adInfo.getAdTitle().length() > 0 && adInfo.getAdClickUrl().length() > 0
		    && adInfo.getAdIconUrl().length() > 0 && adInfo.getFileSize().length() > 0
			&& adInfo.getDownloadNum().length() > 0 && validImg) {
						return true;
		}
		return false;
	}
}
