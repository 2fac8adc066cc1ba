/*
 * Shows an image from a URL without blocking the UI. setImageUrl records the URL and downloads the
 * image on a new thread. The result is posted back to the view and applied only if mUrl still
 * equals that URL. setImageDrawable clears mUrl, so an image set directly wins over a download
 * that is still in progress.
 */
package com.brivorix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivorix.utils.Utils;

/**
 * 显示网络图片的ImageView：setImageUrl在后台线程取图，回到主线程显示。
 * 只显示最后一次设置的地址的图片，列表行复用时较早的结果被丢弃
 */
public class TImageView extends ImageView {
	/** 正在等待的图片地址，直接设置图片后为null */
	private String mUrl;

	public TImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(final String url) {
		if (TextUtils.isEmpty(url)) {
			// An empty URL leaves both the current image and any pending download untouched.
			return;
		}
		mUrl = url;
		final Context ctx = getContext();
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = Utils.getBitmapFromNet(ctx, url);
				if (bitmap == null) {
					// A failed download changes nothing, and the current image stays.
					return;
				}
				post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mUrl)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 直接设置的图片（如默认店铺图标）不被之后才返回的网络图片覆盖
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		mUrl = null;
		super.setImageDrawable(drawable);
	}
}
