/*
 * Sends one request body over HTTP on an AsyncTask background thread and hands the result back to
 * a handler. doInBackground builds a RestTemplate with JSON and plain-string converters, wraps the
 * first parameter with a JSON Content-Type header, and passes it to send. Send retries the
 * subclass's doSend with a randomized, growing pause between failures. onPostExecute passes the
 * outcome, null if every attempt failed, to the handler.
 */
package com.zaltatra.alpha.net;

import android.os.AsyncTask;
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

public abstract class AbstractAsyncMessageSender<T, K> extends AsyncTask<T, Integer, ResponseEntity<K>> {

	private static final String TAG = AbstractAsyncMessageSender.class.toString();
	protected String url;
	/**
	 * May be null, in which case the result is simply dropped.
	 */
	private HTTPResponseHandler<K> responseHandler;

	private static final int NUMBER_OF_ATTEMPTS = 3;
	private static final int INITIAL_BACKOFF_TIMER_MILLIS = 100;
	private static final double MIN_BACKOFF_MULTIPLIER = 1;
	private static final double MAX_BACKOFF_MULTIPLIER = 3;
	
	public AbstractAsyncMessageSender(String url, HTTPResponseHandler<K> responseHandler) {
		this.url = url;
		this.responseHandler = responseHandler;
	}
	
	/**
	 * Only params[0] is sent and extra parameters are ignored; calling with none throws
	 * ArrayIndexOutOfBoundsException before any request.
	 */
	@Override
	protected ResponseEntity<K> doInBackground(T... params) {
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
	
	/**
	 * AsyncTask runs this on the main thread after doInBackground returns.
	 */
	@Override
	protected void onPostExecute(ResponseEntity<K> response) {
		if(responseHandler != null) {
			responseHandler.processResponse(response);
		}
	}
	
	protected ResponseEntity<K> send(RestTemplate restTemplate, HttpEntity<T> requestEntity) {
		int attemptsCounter = NUMBER_OF_ATTEMPTS;
		long backoffPeriodMillis = INITIAL_BACKOFF_TIMER_MILLIS;
		boolean success = false;
		ResponseEntity<K> response = null;
		// The logged counter reads 3, 2, 1 across attempts; after a third failure it is 0, so the
		// loop ends with response still null.
		while(!success && attemptsCounter>0) {
			try {
				Log.d(TAG, "Number of attempts left: " + attemptsCounter--);
				
				try {
					// A 4xx HttpClientErrorException from doSend is turned into a response and
					// counts as success, so it is never retried; any other exception, including
					// one thrown by processClientError, leads to a retry.
					response = doSend(restTemplate,	requestEntity);
				} catch(HttpClientErrorException hcee) {
					response = processClientError(hcee);
				}
				success = true;
			} catch(Exception e) {
				handleException(e);
				if(attemptsCounter<=0) {
					Log.w(TAG,"sending failed - no attempts left");
				} else {
					// toSeconds truncates, so the first 100 ms pause logs as 0 seconds.
					Log.d(TAG,"Retry in "+TimeUnit.MILLISECONDS.toSeconds(backoffPeriodMillis)+" seconds");
					try {
						Thread.sleep(backoffPeriodMillis);
					} catch (InterruptedException e1) {
						handleException(e1);
						// An interrupted sleep uses up one more attempt on top of the failed one, and
						// the interrupt stays set for the caller to see.
						Thread.currentThread().interrupt();
						Log.w(TAG,"InterruptedException caught between attempts. Number of attempts left: " + --attemptsCounter);
					}
					// use the multiplier to calculate a new
					// backoff period after each attempt
					double backoffMultiplier = MIN_BACKOFF_MULTIPLIER
							+ (Math.random() * (MAX_BACKOFF_MULTIPLIER - MIN_BACKOFF_MULTIPLIER));
					// The pause grows by a random factor in [1, 3), and the product is truncated
					// to whole milliseconds: 100 ms times 2.37 becomes 237 ms for the next wait.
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
