/*
 * Renders one cached ad as a card and carries out its click and impression actions. The
 * constructor builds the layout at once from the first cached image: a title row, the image scaled
 * to the screen width, and a bar with an ad label, the summary and an action button. Tapping the
 * button or the card notifies the listener and requests each click-tracking URL on its own thread.
 * It then either starts an app download or opens the ad link. The class never calls
 * reportImpression itself, so the host has to call it when the ad is shown.
 */
package ads.feed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ads.feed.AdLoader.AdLoadListener;
import app.download.ApkDownloadTask;
import app.download.DensityUtil;
import app.download.DownloadThread;

public class AdView extends FrameLayout {
	
	private Context context = null;
	private AdInfo adInfo = null;
	private AdLoadListener listener = null;
	/**
	 * Points at this instance, so release and the listener callbacks can pass or remove the view.
	 */
	private AdView view = null;
	
	public AdView(Context context, AdInfo adInfo, Size size, AdLoadListener listener) {
		super(context);
		this.context = context;
		this.adInfo = adInfo;
		this.listener = listener;
		
		view = this;
		
		buildLayout();
	}
	
	/**
	 * Clears the child views first, then detaches from the parent if there is one. A second call
	 * finds no children and no parent and does nothing more.
	 */
	public void release() {
		if(view == null)
			return;
		view.removeAllViews();
		if(view.getParent() == null)
			return;
		((ViewGroup)view.getParent()).removeView(view);
	}
	
	/**
	 * Shows a toast, requests the dsUrl on a separate thread, then runs the APK download task. The
	 * toast and the thread use the view's own context, while the task uses the context passed in.
	 */
	public void startDownload(Context context, AdInfo adInfo) {
		Toast.makeText(this.context, "开始下载" + adInfo.getSummary(), Toast.LENGTH_SHORT).show();
		DownloadThread downloadThread = new DownloadThread();
		downloadThread.init(this.context, adInfo.getDsUrl());
		downloadThread.start();
		new ApkDownloadTask(context, adInfo).execute(); 
	}
	
	/**
	 * Leaves the view empty when there are no cached paths, the first path is empty, or the file
	 * can't be decoded. Only the first image is ever shown. getLocalImagePaths must not be null,
	 * so cacheIcons has to have run first.
	 */
	public void buildLayout() {
		if(adInfo.getLocalImagePaths().isEmpty())
			return;
		String imagePath = adInfo.getLocalImagePaths().get(0);
		System.err.println(imagePath);
		if(imagePath.length() == 0)
			return;
		
		Bitmap bm = BitmapFactory.decodeFile(imagePath);
		if(bm == null)
			return;
		
		// The card width is the screen width minus 36 dp, and the height keeps the image's aspect
		// ratio. For example, a 1080 px screen at 3x density gives 1080-108=972, and a 600x300
		// image gives 972*300/600=486. Multiplying before dividing keeps integer precision.
		int adWidth = getResources().getDisplayMetrics().widthPixels - DensityUtil.dpToPx(36);
		int adHeight = adWidth * bm.getHeight() / bm.getWidth();
		
		FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		adParams.gravity = Gravity.CENTER;
		FrameLayout flAd = new FrameLayout(context);
		
		LinearLayout llAd = new LinearLayout(context);
		flAd.addView(llAd);
		
		llAd.setOrientation(LinearLayout.VERTICAL);
		
		llAd.setBackgroundColor(Color.WHITE);
		
		    LinearLayout llTitle = new LinearLayout(context);
		    llTitle.setPadding(DensityUtil.dpToPx(18), DensityUtil.dpToPx(10), DensityUtil.dpToPx(18), DensityUtil.dpToPx(10));
		    llTitle.setGravity(Gravity.CENTER);
		    llAd.addView(llTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    
		    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		      TextView tvTitle = new TextView(context);
		      tvTitle.setText(adInfo.getTitle());
		      tvTitle.setTextColor(Color.BLACK);
		      tvTitle.setTextSize(18f);
		      tvTitle.setGravity(Gravity.CENTER_VERTICAL);
		      llTitle.addView(tvTitle, titleParams);
		    
		    LinearLayout llDetail = new LinearLayout(context);
		    llDetail.setGravity(Gravity.CENTER);
		    llDetail.setPadding(DensityUtil.dpToPx(18), 0, DensityUtil.dpToPx(18), 0);
		    
		    LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		      ImageView ivBanner = new ImageView(context);
		      ivBanner.setImageBitmap(bm);
		      ivBanner.setScaleType(ImageView.ScaleType.FIT_XY);
		      llDetail.addView(ivBanner, bannerParams);
		    // Fixes the image row to the computed height. FIT_XY stretches the bitmap to fill that
		    // row.
		    llAd.addView(llDetail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, adHeight));
		    
		    LinearLayout.LayoutParams buttonBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    LinearLayout llButton = new LinearLayout(context);
		    llButton.setPadding(DensityUtil.dpToPx(18), DensityUtil.dpToPx(10), DensityUtil.dpToPx(18), DensityUtil.dpToPx(10));
		    llButton.setOrientation(LinearLayout.HORIZONTAL);
		    llAd.addView(llButton, buttonBarParams);

		      LinearLayout.LayoutParams adLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		      TextView tvAd = new TextView(context);
		      tvAd.setText("广告");
		      tvAd.setPadding(DensityUtil.dpToPx(5), 0, DensityUtil.dpToPx(5), 0); // leftPadding, topPadding, rightPadding, bottomPadding
		      tvAd.setBackgroundColor(Color.parseColor("#8c8c8c"));
		      tvAd.setTextColor(Color.WHITE);
		      tvAd.setTextSize(13f);
		      adLabelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		      llButton.addView(tvAd, adLabelParams);
		      
		      // Limits the summary to two-thirds of the card width, for example 972*2/3=648, on a
		      // single ellipsized line, so the button keeps room on the right.
		      LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(adWidth * 2 / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
		      TextView tvSummary = new TextView(context);
		      tvSummary.setText(adInfo.getSummary());
		      tvSummary.setSingleLine();
		      tvSummary.setEllipsize(TextUtils.TruncateAt.END);
		      tvSummary.setPadding(DensityUtil.dpToPx(10), 0, DensityUtil.dpToPx(10), 0);
		      tvSummary.setTextColor(Color.parseColor("#8c8c8c"));
		      tvSummary.setTextSize(16f);
		      summaryParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		      llButton.addView(tvSummary, summaryParams);
		      
		      LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		      Button btnDownload = new Button(context);
		      // The label depends on downloadAd == 1, the same test that chooses between download
		      // and link in handleClick.
		      btnDownload.setText(adInfo.getDownloadAd() == 1 ? "立即下载" : "查看详情");
		      btnDownload.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		      btnDownload.setTextColor(Color.BLACK);
		      btnDownload.setBackgroundColor(Color.TRANSPARENT);
		      buttonParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		      llButton.addView(btnDownload, buttonParams);
		      
		      btnDownload.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					  handleClick();
					}
		      });
		      // The whole card also takes taps, so the button and the card share one click path.
		      llAd.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					  handleClick();
					}
		      });

		addView(flAd, adParams);
	}
	
	/**
	 * Starts the tracking requests before the action, with one new thread per URL, and each tap
	 * sends them again. downloadAd of 1 starts a download, and any other value opens the link.
	 */
	public void handleClick() {
		listener.onAdClicked(view);
		for(int i = 0; i < adInfo.getClickTrackUrls().size(); i++) {
			  String url = adInfo.getClickTrackUrls().get(i);
			  DownloadThread downloadThread = new DownloadThread();
			  downloadThread.init(context, url);
			  downloadThread.start();
		}
		if(adInfo.getDownloadAd() == 1) {
			startDownload(context, adInfo);
	      } else {
	          Intent intent = new Intent();
              intent.setAction(Intent.ACTION_VIEW);   
              Uri contentUri = Uri.parse(adInfo.getLink());   
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          
              intent.setData(contentUri);  
              PackageManager pm = context.getPackageManager();   
              // Lists the activities that can view the link. When no package in the list is a
              // system app, index 0 is pinned. When the list is empty, the intent stays implicit,
              // and an ActivityNotFoundException from startActivity is caught and printed.
              List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);   
              int selectIndex = 0;   
              int cnt = appList.size();  
              if(cnt > 0) {   
                  // prefer a handler that belongs to a system app
                  for(int i=0; i<cnt; i++) {  
                      String pkgName = appList.get(i).activityInfo.packageName;  
                      try {  
                          // A package that can't be looked up is skipped, and the search goes on.
                          PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);   
                          if((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {   
                              selectIndex = i;  
                              break;  
                          }  
                      } catch (PackageManager.NameNotFoundException e) {   
                          e.printStackTrace();   
                      }     
                  }  
                  intent.setClassName(appList.get(selectIndex).activityInfo.packageName, appList.get(selectIndex).activityInfo.name);   
              }   
              try {
                  context.startActivity(intent);
              } catch (ActivityNotFoundException e) {
                  e.printStackTrace();
              }
	      }
	}
	
	/**
	 * Notifies the listener, then requests each impression URL on its own thread. Each call sends
	 * every URL again, so calling it twice reports twice.
	 */
	public void reportImpression() {
		listener.onAdExposed(view);
		for(int i = 0; i < adInfo.getImpTrackUrls().size(); i++) {
			  String url = adInfo.getImpTrackUrls().get(i);
			  DownloadThread downloadThread = new DownloadThread();
			  downloadThread.init(context, url);
			  downloadThread.start();
		}
	}
}
