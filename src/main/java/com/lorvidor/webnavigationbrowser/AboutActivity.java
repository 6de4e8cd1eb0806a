/*
 * Shows an about screen with the app name, version and a fixed description rendered from HTML
 * markup, plus two links that each open a dialog with the text of an asset file. onCreate stores
 * the asset file name and the dialog title on each link view as tags, and the shared onClick reads
 * them back, so both links are served by one branch. The analytics agent is told of each pause and
 * resume.
 */
package com.lorvidor.webnavigationbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorvidor.webnavigationbrowser.util.BrowserUtils;
import com.sagacity.browser.R;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends Activity  implements View.OnClickListener{
	
    private TextView aboutText;
    private TextView privacyLink;
    private TextView agreementLink;
    
    /**
     * Looks up this app's own package info; if the lookup throws, the stack trace is printed and
     * null is returned instead.
     */
    private static PackageInfo getPackageInfo(Context context)
    {
      try
      {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return null;
    }
    
	public void onClick(View v) {
		switch (v.getId()) {
		// Both link ids fall through to the same branch, so the tags alone decide which file and
		// title are shown.
		case R.id.tv_ys:
		case R.id.tv_xy:
			// tag1 holds the asset file name, tag2 the dialog title
			String assetName=(String) v.getTag(R.id.tag1);
			String title=(String) v.getTag(R.id.tag2);
			System.out.println(assetName);
			System.out.println(title);
			// Reads the whole asset named by the clicked view's tag as the dialog body.
			String txt = BrowserUtils.getAssetText(this, assetName);
			View mContentView = LayoutInflater.from(this).inflate(R.layout.alert, null);
			// The dialog is built before the button listener so the listener can capture it as a
			// final reference and dismiss it.
			final Dialog dialog=new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setCancelable(true).setView(mContentView).create();
			TextView tv_title=mContentView.findViewById(R.id.tv_title);
			tv_title.setText(title);
			TextView textView=mContentView.findViewById(R.id.tv_content);
			textView.setText(txt);
			TextView quit=mContentView.findViewById(R.id.tv_quit);
			TextView cancle=mContentView.findViewById(R.id.tv_cancle);
			// Only one button is left visible, and it closes the dialog.
			quit.setVisibility(View.GONE);
			cancle.setText("好的");
			cancle.setOnClickListener(new android.view.View.OnClickListener() {
				
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;

		default:
			break;
		}
	}
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);
        aboutText = findViewById(R.id.about); 
        privacyLink = findViewById(R.id.tv_ys);
        // These tag values are what onClick reads; changing the file name here changes which asset
        // the privacy dialog loads.
        privacyLink.setTag(R.id.tag1,"ys.txt");
        privacyLink.setTag(R.id.tag2,"隐私政策");
        
        agreementLink = findViewById(R.id.tv_xy);
        agreementLink.setTag(R.id.tag1,"xy.txt");
        agreementLink.setTag(R.id.tag2,"用户协议");
        StringBuilder strBuild = new StringBuilder();
        // The markup is rendered through Html.fromHtml, and the &nbsp; entities give each
        // paragraph a visible indent.
        strBuild.append("<html><head></head><body>");
        // The version line joins the app name and the package versionName, so a name "X" with
        // version "1.2" renders as "X  V1.2".
        strBuild.append("<p>&nbsp;&nbsp;&nbsp;"+
        		getResources().getString(com.qq.e.R.string.app_name)
                 + "  V" + getPackageInfo(this).versionName+"</p>"+"<p>"+
        		 "&nbsp;&nbsp;&nbsp;极速上网安卓手机浏览器，小巧稳定省流量，集成了网址导航、搜索引擎等丰富内容！</p><p>"+
        		 "&nbsp;&nbsp;【上网快】快速启动，网页浏览预加载，上网提速5倍！</p><p>"+
        		 "&nbsp;&nbsp;【省流量】网页智能压缩加载，后退不重新加载，全方位为您节省宝贵流量！</p><p>"+
        		 "&nbsp;&nbsp;【网址导航专家】内置最全网址导航，海量网站一键直达，为您提供最简单、最实用、最贴心的一站式上网体验。</p><p></p>");
        
        strBuild.append("</body></html>");
        aboutText.setText(Html.fromHtml(strBuild.toString()));
        // Listeners are attached after the tags are set, so a click always finds both tags
        // present.
        agreementLink.setOnClickListener(this);
        privacyLink.setOnClickListener(this);
    }

  	@Override
  	public void onPause() {
  		super.onPause();
  		// Pairs with the resume call below so the agent can time how long this screen is shown.
  		MobclickAgent.onPause(this);
  	}

  	@Override
  	public void onResume() {
  		super.onResume();
  		MobclickAgent.onResume(this);
  	}
}
