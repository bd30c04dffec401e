package com.selvania.sherpa;

import android.os.Handler;

import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;

import java.io.IOException;

/**
 * Counts requests in flight so the activity spinner turns on at the first one and off after the
 * last one ends.
 */
public class ParseInterceptor implements ParseNetworkInterceptor {

	int count = 0;
	
	@Override
	public ParseHttpResponse intercept(Chain chain) throws IOException {

		Log.e("ParseInterceptor", "before request, count = " + count);
		ParseHttpRequest request = chain.getRequest();
		
		count++;
		// Only the change from 0 to 1 turns the spinner on; overlapping requests just add to the
		// count.
		if (count == 1) {
			SherpaApplication.getApp().getMainActivity().setProgressBarIndeterminateVisibility(true);
		}
		
		// If proceed throws, the decrement below is skipped and the count stays raised.
		ParseHttpResponse response = chain.proceed(request);

		count--;
		Log.e("ParseInterceptor", "after request, count = " + count);

		if (count <= 0) {
			// new Handler() binds to the calling thread's Looper, so this thread must have one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SherpaApplication.getApp().getMainActivity().setProgressBarIndeterminateVisibility(false);
				}
			}, 500);
		}
		Log.e("ParseInterceptor", "after response, count = " + count);
		
		return response;
	}

}
