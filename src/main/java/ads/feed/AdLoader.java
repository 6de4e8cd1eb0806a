/*
 * Fetches ads for one placement from the ad server and returns them as views ready to show.
 * loadAds queues a job on the shared single-thread executor. The job collects device and network
 * details into a JSON request and posts it. It then parses each returned ad into an AdInfo, keeps
 * only the ads whose images cache successfully, and wraps each one in an AdView. Results and
 * errors reach the listener on the executor's thread, not the UI thread.
 */
package ads.feed;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import app.download.DeviceUtil;
import app.download.HttpUtil;
import app.download.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader {
	
	private Context context;
	private Size size;
	private String posId;
	
	private AdLoadListener listener;
	/**
	 * onADLoaded or onError ends a load. onAdClicked and onAdExposed come later, from AdView, when
	 * the host shows the ad or the user taps it.
	 */
	public interface AdLoadListener {
		void onADLoaded(List<AdView> adViews);
		void onAdClicked(AdView adView);
		void onAdExposed(AdView adView);
		void onError(AdError error);
	}
	
	public AdLoader(Context context, String positionId, Size size, AdLoadListener listener) {
		this.listener = listener;
		this.context = context;
		this.size = size;
		this.posId = positionId;
	}
	
	public Size getSize() {
		return size;
	}
	
	public Context getContext() {
		return context;
	}
	
	public AdLoadListener getListener() {
		return listener;
	}
	
	public String getPosId() {
		return posId;
	}

	/**
	 * Returns at once, and the request runs later on the executor. count is sent to the server as
	 * the number of ads wanted. Error codes are -3 for no response data, -1 for a server code
	 * other than 200, -4 for an empty data array, -5 for a failure while parsing or caching, and
	 * -2 for any other exception.
	 */
	public void loadAds(final int count) {
		AdExecutor.executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject postData = new JSONObject();
					DeviceUtil.initDeviceInfo(getContext(), true);
					postData.put("posId", getPosId());
					postData.put("deviceId", DeviceUtil.deviceId);
					postData.put("deviceType", DeviceUtil.deviceType);
					// Joins the primary id with any non-empty extra ids, separated by commas; for
					// example, "A,C" when only the third id is set.
					String imei = DeviceUtil.deviceId;
					if(DeviceUtil.deviceId2 != null && DeviceUtil.deviceId2.length() > 0)
						imei += "," + DeviceUtil.deviceId2;
					if(DeviceUtil.deviceId3 != null && DeviceUtil.deviceId3.length() > 0)
						imei += "," + DeviceUtil.deviceId3;
					postData.put("imei", imei);
					postData.put("netWork", DeviceUtil.getNetworkType(getContext()));
					postData.put("androidId", DeviceUtil.getAndroidId(getContext()));
					postData.put("brand", android.os.Build.BRAND);
					postData.put("model", android.os.Build.MODEL);
					postData.put("osVersion", android.os.Build.VERSION.RELEASE);
					TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
					String simOperator = tm.getSimOperator();
					// The carrier code stays 9 when the SIM operator is null or matches none of
					// the listed operator codes. The listed codes map to 1, 2 or 3.
					int carrier = 9;
					if (simOperator != null) {
					    if (simOperator.equals("46000") || simOperator.equals("46002")|| simOperator.equals("46007")) {
					        //中国移动
					    	carrier = 1;
					    } else if (simOperator.equals("46001")) {
					        //中国联通
					    	carrier = 2;
					    } else if (simOperator.equals("46003")) {
					        //中国电信
					    	carrier = 3;
					    }
					}
					postData.put("carrier", carrier);
					postData.put("mac", DeviceUtil.macAddress);
					postData.put("userAgent", DeviceUtil.getUserAgent(getContext()));
					postData.put("count", count);
					System.out.println(postData.toString());
					// Sends the JSON body with 5000 as the timeout argument. A null result counts
					// as no data and reports -3.
					byte[] data = HttpUtil.httpPostBytes(getContext(), 
							"https://api.adserver.example/api/qidianAd/", false, postData, 5000);
					if(data == null) {
						AdError error = new AdError(-3, "getDataNULL");
						getListener().onError(error);
						return;
					}
					
					// Decodes the body with the platform default charset. If "code", "msg" or
					// "data" is missing, JSONException lands in the outer catch and reports -2.
					JSONObject ret = new JSONObject(new String(data));
					if(ret.getInt("code") != 200) {
						String msg = ret.getString("msg");
						AdError error = new AdError(-1, "serverReturnError:" + msg);
						getListener().onError(error);
						return;
					}
					JSONArray adList = ret.getJSONArray("data");
					
					if(adList.length() == 0) {
						AdError error = new AdError(-4, "noAD");
						getListener().onError(error);
						return;
					} 
					
					System.out.println(adList.toString());

					List<AdInfo> adInfos = new ArrayList<AdInfo>();
					// Any exception in the per-ad loop, including one thrown from cacheIcons,
					// discards every ad parsed so far and reports -5.
					try {
						for(int i = 0; i < adList.length(); i++) {
							JsonHelper jsonHelper = new JsonHelper(adList.getJSONObject(i));
							AdInfo adInfo = new AdInfo();
							adInfo.setTitle(jsonHelper.optString("title", ""));
							adInfo.setSource(jsonHelper.optString("source", ""));
							adInfo.setLink(jsonHelper.optString("link", ""));
							adInfo.setImages(jsonHelper.toStringList(jsonHelper.optJSONArray("images", new JSONArray())));
							adInfo.setPk(jsonHelper.optInt("pk", 0));
							adInfo.setClickTrackUrls(jsonHelper.toStringList(jsonHelper.optJSONArray("clickTrackUrls", new JSONArray())));
							adInfo.setImpTrackUrls(jsonHelper.toStringList(jsonHelper.optJSONArray("impTrackUrls", new JSONArray())));
							
							adInfo.setAdWidth(jsonHelper.optDouble("adWidth", 0.0));
							adInfo.setAdHeight(jsonHelper.optDouble("adHeight", 0.0));
							
							adInfo.setSummary(jsonHelper.optString("summary", ""));
							adInfo.setDownloadAd(jsonHelper.optInt("downloadAd", 0));
							adInfo.setDsUrl(jsonHelper.optString("dsUrl", ""));
							adInfo.setDfUrl(jsonHelper.optString("dfUrl", ""));
							adInfo.setSfUrl(jsonHelper.optString("sfUrl", ""));
							// Index i names the cached files, so ad 0's images go to icon_0_*. An
							// ad whose caching fails is dropped without an error, so the list can
							// be shorter than the data array, and even empty.
							if(adInfo.cacheIcons(i))
								adInfos.add(adInfo);
						}
					} catch(Exception e) {
						e.printStackTrace();
						AdError error = new AdError(-5, "parseADError");
						getListener().onError(error);
						return;
					}
					
					List<AdView> adViews = new ArrayList<AdView>();
					for(int i = 0; i < adInfos.size(); i++) {
						// Each AdView builds its layout in its constructor, reading the cached
						// image paths right here on the executor thread.
						adViews.add(new AdView(getContext(), adInfos.get(i), getSize(), getListener()));
					}
					
					getListener().onADLoaded(adViews);
				} catch (Exception e) {
					e.printStackTrace();
					AdError error = new AdError(-2, "loadDataException" + e.getMessage());
					getListener().onError(error);
				}
			}
		});
	}
}
