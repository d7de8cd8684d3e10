/*
 * Sends one request body over HTTP synchronously on the calling thread and returns the response.
 * execute builds a RestTemplate with JSON and string converters and a JSON Content-Type header. It
 * then hands the first parameter to send, which calls the subclass's doSend up to three times with
 * a randomized, growing pause between failures. Subclasses decide how to send and how to map a
 * client error into a response.
 */
package com.zaltatra.alpha.net;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractMessageSender<T, K> {

	private static final String TAG = AbstractMessageSender.class.toString();
	protected String url;

	private static final int NUMBER_OF_ATTEMPTS = 3;
	private static final int INITIAL_BACKOFF_TIMER_MILLIS = 100;
	private static final double MIN_BACKOFF_MULTIPLIER = 1;
	private static final double MAX_BACKOFF_MULTIPLIER = 3;
	
	public AbstractMessageSender(String url) {
		this.url = url;
	}
	
	/**
	 * Blocks until send finishes, pauses included, and returns null when all attempts fail;
	 * calling with no parameters throws ArrayIndexOutOfBoundsException.
	 */
	public ResponseEntity<K> execute(T... params) {
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(HttpUtils.getNewHttpClient()));
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		// create a new HttpHeaders
		HttpHeaders requestHeaders = new HttpHeaders();
		// set the Content-Type header to application/json
		requestHeaders.set("Content-Type", "application/json; charset=UTF-8");
		// Create a new HttpEntity with HttpHeaders
		HttpEntity<T> requestEntity = new HttpEntity<T>(params[0], requestHeaders);
		Log.d(TAG, "Sending " + params[0]);
		return send(restTemplate, requestEntity);
	}
	
	protected ResponseEntity<K> send(RestTemplate restTemplate, HttpEntity<T> requestEntity) {
		int attemptsCounter = NUMBER_OF_ATTEMPTS;
		long backoffPeriodMillis = INITIAL_BACKOFF_TIMER_MILLIS;
		boolean success = false;
		ResponseEntity<K> response = null;
		// The loop stops on the first attempt that returns normally or maps a client error; a null
		// response from doSend still counts as success.
		while(!success && attemptsCounter>0) {
			try {
				Log.d(TAG, "Number of attempts left: " + attemptsCounter--);
				try {
					response = doSend(restTemplate,	requestEntity);
				} catch(HttpClientErrorException hcee) {
					// Any exception thrown here falls through to the outer catch and is retried
					// like a transport failure.
					response = processClientError(hcee);
				}
				success = true;
			} catch(Exception e) {
				handleException(e);
				// The counter was already decremented when the attempt began, so after the third
				// failure it is 0 and no pause follows.
				if(attemptsCounter<=0) {
					Log.w(TAG,"sending failed - no attempts left");
				} else {
					Log.d(TAG,"Retry in "+TimeUnit.MILLISECONDS.toSeconds(backoffPeriodMillis)+" seconds");
					try {
						Thread.sleep(backoffPeriodMillis);
					} catch (InterruptedException e1) {
						handleException(e1);
						// An interruption during the wait uses up one extra attempt, and stays set for
						// the caller to see.
						Thread.currentThread().interrupt();
						Log.w(TAG,"InterruptedException caught between attempts. Number of attempts left: " + --attemptsCounter);
					}
					// use the multiplier to calculate a new
					// backoff period after each attempt
					double backoffMultiplier = MIN_BACKOFF_MULTIPLIER
							+ (Math.random() * (MAX_BACKOFF_MULTIPLIER - MIN_BACKOFF_MULTIPLIER));
					// Without interrupts the first pause is always 100 ms and the second falls
					// between 100 and 299 ms; with three attempts no third pause occurs.
					backoffPeriodMillis *= backoffMultiplier;
				}
			}
		}
		Log.i(TAG, "success: " + success + ", attemptsCounter: " + attemptsCounter);
		return response;
	}
	
	protected void handleException(Exception e) {
		Log.e(TAG,(e.getMessage() == null)?"Exception caught":e.getMessage(), e);
	}
	
	protected abstract ResponseEntity<K> processClientError(HttpClientErrorException hcee);

	protected abstract ResponseEntity<K> doSend(RestTemplate restTemplate,
			HttpEntity<T> requestEntity) throws Exception;
}
