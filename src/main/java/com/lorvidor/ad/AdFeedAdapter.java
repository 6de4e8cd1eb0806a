/*
 * Backs a news list view that mixes news rows with ad rows. appendItems and rebuildItems fill the
 * list and insert a blank NewsItem before every sixth news item; a blank item has no images, so
 * getView draws it as an ad slot. Ad views come from three lists given through setSogouAds,
 * setGdtAds and setTtAds. On each bind, AdConfig flags pick the list and one entry is taken at
 * random. News rows use a one-image or a three-image layout, depending on how many image URLs the
 * item has.
 */
package com.lorvidor.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.sagacity.browser.R;

import ads.feed.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class AdFeedAdapter extends BaseAdapter {

    /**
     * Real news items mixed with blank entries; every entry whose image list is empty is drawn as
     * an ad row.
     */
    private List<NewsItem> items;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Each ad list is kept by reference exactly as passed to its setter and stays null until then.
     * The pick methods treat null and empty lists alike.
     */
    private List<AdView> sogouAds;
    private List<NativeExpressADView> gdtAds;
    private List<TTNativeExpressAd> ttAds;
    /**
     * Shared by all rows. Once any close button is clicked it stays false, and every ad row bound
     * afterwards gets its container set to GONE, although an ad is still picked and attached
     * inside it.
     */
    private boolean showAds = true;

    /**
     * Caches one inflated row's views so recycled rows skip findViewById. The one-image layout
     * uses contentText, bitmapImage and the fields ending in 1; the three-image layout uses
     * titleText, bitmapImage1 to 3, authorNameText and publishTimeText.
     */
    static class ViewHolder {
        TextView contentText;
        ImageView bitmapImage;
        LinearLayout bitmapLayout;
        TextView authorNameText;
        TextView publishTimeText;

        TextView authorName1Text;
        TextView publishTime1Text;

        TextView titleText;
        ImageView bitmapImage1;
        ImageView bitmapImage2;
        ImageView bitmapImage3;

        LinearLayout oneLayout;
        LinearLayout threeLayout;

        LinearLayout adImageLayout;
        RelativeLayout adContainer;
        Button closeButton;
    }

    public AdFeedAdapter(Activity activity, Context context) {
        this.context = context;
        // Must run before getView, which reads AdConfig flags that need the preferences loaded.
        AdConfig.init(context);
        inflater = LayoutInflater.from(this.context);
        items = new ArrayList<NewsItem>();
    }

    /**
     * Returns a uniformly random element, or null when the list is null or empty. With 4 ads the
     * index is 0 to 3, and the same ad can be chosen for several rows.
     */
    public AdView pickRandomSogouAd() {
        if (sogouAds == null)
            return null;
        if (sogouAds.size() > 0) {
            int r = new Random().nextInt(sogouAds.size());
            System.err.println(r + "????????????????????????????????????????");
            return sogouAds.get(r);
        }
        return null;
    }

    public NativeExpressADView pickRandomGdtAd() {
        if (gdtAds == null)
            return null;
        if (gdtAds.size() > 0) {
            int r = new Random().nextInt(gdtAds.size());
            System.err.println(r + "????????????????????????????????????????2");
            return gdtAds.get(r);
        }
        return null;
    }

    public TTNativeExpressAd pickRandomTtAd() {
        if (ttAds == null)
            return null;
        if (ttAds.size() > 0) {
            int r = new Random().nextInt(ttAds.size());
            System.err.println(r + "????????????????????????????????????????2");
            return ttAds.get(r);
        }
        return null;
    }

    /**
     * Adds in place without notifying the list, so the caller must call notifyDataSetChanged
     * afterwards. Items already present, compared by url, are skipped.
     */
    public void appendItems(List<NewsItem> newItems) {
        for (int i = 0; i < newItems.size(); i++) {
            NewsItem item = newItems.get(i);
            if (!items.contains(item)) {
                // Placeholder positions count indexes in newItems, not rows added, so skipped
                // duplicates still advance the count. For example, 13 new items with none skipped
                // get blanks before indexes 0, 6 and 12, giving 16 rows; if index 6 is a
                // duplicate, no blank is added for it.
                if (i % 6 == 0) {
                    items.add(new NewsItem());
                }
                items.add(item);
            }
        }
    }

    /**
     * Replaces the list without notifying. It first drops duplicates, keeping the first
     * occurrence, then inserts a blank before every sixth remaining item. For example, 7 unique
     * items become blank, items 1 to 6, blank, item 7: 9 rows.
     */
    public void rebuildItems(List<NewsItem> newItems) {
        List<NewsItem> tempList = new ArrayList<NewsItem>();
        for (int i = 0; i < newItems.size(); i++) {
            NewsItem item = newItems.get(i);
            if (!tempList.contains(item)) {
                tempList.add(item);
            }
        }

        items = new ArrayList<NewsItem>();
        for (int i = 0; i < tempList.size(); i++) {
            NewsItem item = tempList.get(i);
            if (i % 6 == 0) {
                items.add(new NewsItem());
            }
            items.add(item);
        }
    }

    /**
     * Notifies the list so rows are rebound and can pick from the new ads.
     */
    public void setSogouAds(List<AdView> ads) {
        sogouAds = ads;
        this.notifyDataSetChanged();
    }

    public void setGdtAds(List<NativeExpressADView> ads) {
        gdtAds = ads;
        this.notifyDataSetChanged();
    }

    public void setTtAds(List<TTNativeExpressAd> ads) {
        ttAds = ads;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        NewsItem item = (NewsItem) getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recycler_view_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.adContainer = convertView.findViewById(R.id.ad);
            viewHolder.oneLayout = convertView.findViewById(R.id.one);
            viewHolder.threeLayout = convertView.findViewById(R.id.three);
            viewHolder.adImageLayout = convertView.findViewById(R.id.iv_ad);


            viewHolder.contentText = convertView.findViewById(R.id.item_content);
            viewHolder.bitmapImage = convertView.findViewById(R.id.item_bitmap);
            viewHolder.bitmapLayout = convertView.findViewById(R.id.ll_bitmap);
            viewHolder.authorName1Text = convertView.findViewById(R.id.author_name1);
            viewHolder.publishTime1Text = convertView.findViewById(R.id.publish_time1);

            viewHolder.titleText = convertView.findViewById(R.id.new_title);
            viewHolder.bitmapImage1 = convertView.findViewById(R.id.item_bitmap_1);
            viewHolder.bitmapImage2 = convertView.findViewById(R.id.item_bitmap_2);
            viewHolder.bitmapImage3 = convertView.findViewById(R.id.item_bitmap_3);
            viewHolder.authorNameText = convertView.findViewById(R.id.author_name);
            viewHolder.publishTimeText = convertView.findViewById(R.id.publish_time);

            viewHolder.closeButton = convertView.findViewById(R.id.cbtn);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Zero images selects the ad branch. This covers the blank entries and also any fetched
        // item whose imgList was empty.
        int n = item.getImages().size();
        if (n == 0) {
            if (showAds) {
                viewHolder.adContainer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.adContainer.setVisibility(View.GONE);
            }
            viewHolder.oneLayout.setVisibility(View.GONE);
            viewHolder.threeLayout.setVisibility(View.GONE);
            if (AdConfig.isHasAd()) {
                View adView = null;
                TTNativeExpressAd ttAd = null;
                // The source is read from AdConfig on every bind: ttAds when useTTAD is set,
                // otherwise sogouAds when useSogouAD is set, otherwise gdtAds.
                if (AdConfig.isUseTtAd()) {
                    viewHolder.closeButton.setVisibility(View.VISIBLE);
                    // The tag holds this row's holder, so the listener hides the container of the
                    // row actually clicked even after recycling. Only the ttAds source sets up the
                    // button.
                    viewHolder.closeButton.setTag(viewHolder);
                    viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHolder vh = (ViewHolder) v.getTag();
                            vh.adContainer.setVisibility(View.GONE);
                            v.setVisibility(View.GONE);
                            // No notifyDataSetChanged follows, so other visible ad rows keep
                            // showing until they are rebound.
                            showAds = false;
                        }
                    });
                    ttAd = pickRandomTtAd();
                    if (ttAd != null)
                        adView = ttAd.getExpressAdView();
                } else if (AdConfig.isUseSogouAd()) {
                    adView = pickRandomSogouAd();
                } else {
                    adView = pickRandomGdtAd();
                }

                // With no ad available, the row is returned as set above, its ad area empty or
                // still holding an earlier ad.
                if (adView == null)
                    return convertView;

                // If the recycled row already shows this exact view, returning here avoids a
                // second render or impression report.
                if (viewHolder.adImageLayout.getChildCount() > 0 && viewHolder.adImageLayout.getChildAt(0) == adView) {
                    return convertView;
                }

                if (viewHolder.adImageLayout.getChildCount() > 0) {
                    viewHolder.adImageLayout.removeAllViews();
                }

                // A view can have only one parent, and a random pick may return an ad still
                // attached to another row. The ad is detached from that row first, which leaves
                // that row without its ad.
                if (adView.getParent() != null)
                    ((ViewGroup) adView.getParent()).removeView(adView);

                viewHolder.adImageLayout.addView(adView);
                // ttAds and gdtAds views are rendered after being attached; a sogouAds view
                // reports an impression instead.
                if (AdConfig.isUseTtAd()) {
                    if (ttAd != null)
                        ttAd.render();

                } else if (AdConfig.isUseSogouAd())
                    ((AdView) adView).reportImpression();
                else
                    ((NativeExpressADView) adView).render();
            }
        } else {
            viewHolder.adContainer.setVisibility(View.GONE);
            // One or two images use the single-image layout and only the first URL. An empty first
            // URL hides the image area.
            if (n < 3) {
                viewHolder.oneLayout.setVisibility(View.VISIBLE);
                viewHolder.threeLayout.setVisibility(View.GONE);
                viewHolder.contentText.setText(item.getTitle());
                if (TextUtils.isEmpty(item.getImages().get(0)))
                    viewHolder.bitmapLayout.setVisibility(View.GONE);
                else {
                    viewHolder.bitmapLayout.setVisibility(View.VISIBLE);
                    // The same default drawable shows while loading, for an empty URI and on
                    // failure; images are cached in memory and on disk.
                    ImageLoader.getInstance().displayImage(item.getImages().get(0), viewHolder.bitmapImage,
                            new DisplayImageOptions.Builder()
                                    .showImageOnLoading(R.drawable.image_item_griw_default)
                                    .showImageForEmptyUri(R.drawable.image_item_griw_default)
                                    .showImageOnFail(R.drawable.image_item_griw_default).cacheInMemory(true)
                                    .cacheOnDisc(true).build());
                }
                viewHolder.authorName1Text.setText(item.getSource());
                viewHolder.publishTime1Text.setText(item.getDate());
            } else {
                // Three or more images use the first three URLs; any further ones are ignored.
                viewHolder.oneLayout.setVisibility(View.GONE);
                viewHolder.threeLayout.setVisibility(View.VISIBLE);
                viewHolder.titleText.setText(item.getTitle());
                ImageLoader.getInstance().displayImage(item.getImages().get(0), viewHolder.bitmapImage1,
                        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_item_griw_default)
                                .showImageForEmptyUri(R.drawable.image_item_griw_default)
                                .showImageOnFail(R.drawable.image_item_griw_default).cacheInMemory(true)
                                .cacheOnDisc(true).build());
                ImageLoader.getInstance().displayImage(item.getImages().get(1), viewHolder.bitmapImage2,
                        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_item_griw_default)
                                .showImageForEmptyUri(R.drawable.image_item_griw_default)
                                .showImageOnFail(R.drawable.image_item_griw_default).cacheInMemory(true)
                                .cacheOnDisc(true).build());
                ImageLoader.getInstance().displayImage(item.getImages().get(2), viewHolder.bitmapImage3,
                        new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_item_griw_default)
                                .showImageForEmptyUri(R.drawable.image_item_griw_default)
                                .showImageOnFail(R.drawable.image_item_griw_default).cacheInMemory(true)
                                .cacheOnDisc(true).build());
                viewHolder.authorNameText.setText(item.getSource());
                viewHolder.publishTimeText.setText(item.getDate());
            }
        }

        return convertView;
    }

}
