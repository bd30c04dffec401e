package com.selvania.sherpa;

import android.os.Handler;
import android.os.Looper;

import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts requests in flight so the activity spinner turns on at the first one and off after the
 * last one ends.
 */
public class ParseInterceptor implements ParseNetworkInterceptor {

	// Requests run on several network worker threads at once, so the count changes atomically.
	AtomicInteger count = new AtomicInteger();
	
	@Override
	public ParseHttpResponse intercept(Chain chain) throws IOException {

		Log.e("ParseInterceptor", "before request, count = " + count);
		ParseHttpRequest request = chain.getRequest();
		
		// Only the change from 0 to 1 turns the spinner on; overlapping requests just add to the
		// count. The view is changed on the main thread.
		if (count.incrementAndGet() == 1) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					SherpaApplication.getApp().getMainActivity().setProgressBarIndeterminateVisibility(true);
				}
			});
		}
		
		// The count goes down also when proceed throws, as on a network error.
		ParseHttpResponse response;
		try {
			response = chain.proceed(request);
		} finally {
			int left = count.decrementAndGet();
			Log.e("ParseInterceptor", "after request, count = " + left);

			if (left <= 0) {
				// The worker thread has no Looper, so the handler is bound to the main one.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						SherpaApplication.getApp().getMainActivity().setProgressBarIndeterminateVisibility(false);
					}
				}, 500);
			}
		}
		Log.e("ParseInterceptor", "after response, count = " + count);
		
		return response;
	}

}
