/*
 * Uploads a file as a multipart POST along with a session id and a destination number, and returns
 * the server's Long reply with its status. Both upload overloads fill a part map and pass it to
 * startUpload. startUpload builds a template, retries failing requests with a randomly growing
 * wait, and turns HTTP 4xx errors into a response that holds INVALID_FILE_ID.
 */
package com.zaltatra.alpha.net;

import android.util.Log;

import com.zaltatra.alpha.settings.SharedFile;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class FileUploader {
	private static final String TAG = FileUploader.class.toString();

	private String url;
	private String sessionId;
	/**
	 * Sent as its decimal text in the dst part of each upload.
	 */
	private long dst;

	private static final int NUMBER_OF_ATTEMPTS = 3;
	
	private static  final long INITIAL_BACKOFF_TIMER_MILLIS = 100;
	private static final double MIN_BACKOFF_MULTIPLIER = 1D;
	private static final double MAX_BACKOFF_MULTIPLIER = 3D;
	
	/**
	 * Body of the result that is built when the server answers with a 4xx client error.
	 */
	public static final long INVALID_FILE_ID = 0;

	public FileUploader(String sessionId, long dst, String url) {
		this.sessionId = sessionId;
		this.dst = dst;
		this.url = url;
	}
	
	public ResponseEntity<Long> upload(File file) {
		MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
		FileSystemResource resource = new FileSystemResource(file);
        // LinkedMultiValueMap keeps insertion order, so the parts are written file first, then
        // sessionId and dst.
        parts.add("file", resource );
        parts.add("sessionId", sessionId);
        parts.add("dst", String.valueOf(dst));	
		 
		return startUpload(parts);

	}
	
	/**
	 * Sends the same parts as upload(File), plus the shared file's name and title as extra form
	 * fields.
	 */
	public ResponseEntity<Long> upload(SharedFile sharedFile) {
		MultiValueMap<String, Object> parts = new LinkedMultiValueMap<String, Object>();
		FileSystemResource resource = new FileSystemResource(sharedFile.getFile());
        parts.add("file", resource );
        parts.add("sessionId", sessionId);
        parts.add("dst", String.valueOf(dst));
        parts.add("name", sharedFile.getName());
        parts.add("title", sharedFile.getTitle());

		return startUpload(parts);

	}


	/**
	 * Returns the server reply, a 4xx result carrying INVALID_FILE_ID, or null when all three
	 * attempts throw some other exception.
	 */
	protected ResponseEntity<Long> startUpload(
			MultiValueMap<String, Object> parts) {
		int attemptsCounter = NUMBER_OF_ATTEMPTS;

		HttpHeaders requestHeaders = new HttpHeaders();
        HttpEntity<MultiValueMap<String, Object>> requestEntity  = new HttpEntity<MultiValueMap<String, Object>>(parts, requestHeaders);
        
		ResponseEntity<Long> result = null;
		RestTemplate restTemplate = new RestTemplate(); 

		long backOffTime = INITIAL_BACKOFF_TIMER_MILLIS;
		
		List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
		messageConverters.add(new StringHttpMessageConverter());
		FormHttpMessageConverter formConv = new FormHttpMessageConverter();

		// FormHttpMessageConverter writes the MultiValueMap as multipart form data, which the
		// FileSystemResource part needs.
		messageConverters.add(formConv );

		ClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(HttpUtils.getNewHttpClient());
		restTemplate.setRequestFactory(factory);
		messageConverters.add(new MappingJackson2HttpMessageConverter());
        
		boolean success = false;

		while (!success && attemptsCounter > 0) {
			try {
				Log.d(TAG, "Number of attempts left: "
						+ attemptsCounter--);
				result = restTemplate.exchange(url, HttpMethod.POST,
						requestEntity, Long.class);
				success = true;
			} catch (HttpClientErrorException e) {
				result = new ResponseEntity<Long>(INVALID_FILE_ID, e.getStatusCode());
				success = true;
			} catch (Exception e) {
				Log.e(TAG, "Exception caught", e);
				// The counter was decremented before the attempt, so it reaches 0 after the third
				// failure, which stops here before any wait.
				if (attemptsCounter <= 0) {
					Log.w(TAG, "sending failed - no attempts left");
				    break;
				}
				
				// toSeconds truncates, so the first 100 ms wait is logged as 0 seconds.
				Log.d(TAG, "Retry in "
					+ TimeUnit.MILLISECONDS.toSeconds(backOffTime)
					+ " seconds");
				
				try {
					Thread.sleep(backOffTime);
				} catch (InterruptedException e1) {
					Log.e(TAG, "Exception caught", e);
					Log.w(TAG,
							"InterruptedException caught between attempts. Number of attempts left: "
									+ --attemptsCounter);
				}
				
				// randomized growth of the delay before the next attempt
				double jitter = MIN_BACKOFF_MULTIPLIER + (Math.random() * (MAX_BACKOFF_MULTIPLIER - MIN_BACKOFF_MULTIPLIER));
				// Math.random lies in [0,1), so the multiplier lies in [1,3); from 100 ms with a
				// draw of 0.75 the multiplier is 2.5 and the next wait is 250 ms. At most two
				// waits happen: the first is 100 ms and the second is from 100 ms up to just under
				// 300 ms.
				backOffTime = (long) (backOffTime * jitter);
			}
		}

		Log.i(TAG, "success: " + success + ", attemptsCounter: " + attemptsCounter);
		
		return result;

	}
}
