/*
 * Sends a DownloadMessage as an HTTP POST and returns the raw reply bytes. start builds a
 * RestTemplate on a client from HttpUtils.getNewHttpClient, adds converters and an Accept header
 * of application/octet-stream, then hands the entity to send. send tries the exchange up to three
 * times, with a fixed wait between failures, and returns the body or null.
 */
package com.zaltatra.alpha.net;

import android.util.Log;

import com.zaltatra.alpha.msg.DownloadMessage;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class Downloader {
	/**
	 * Target of the POST in send; protected, so subclasses can read or set it.
	 */
	protected String url;

	private static final int NUMBER_OF_ATTEMPTS = 3;
	private static final String TAG = Downloader.class.getName();
	private static final int SECONDS_BETWEEN_ATTEMTPS = 2;

	public Downloader(String url) {
		this.url = url;
	}

	/**
	 * Builds a new template and request factory on each call; the message becomes the request body
	 * and is logged through its toString.
	 */
	public byte[] start(DownloadMessage getFileMsg) {
		RestTemplate template = new RestTemplate();

		ClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(
				HttpUtils.getNewHttpClient());
		template.setRequestFactory(factory);

		// These are appended after the template's default converters, so a default that can handle
		// a type is tried first.
		template.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		template.getMessageConverters().add(new StringHttpMessageConverter());
		template.getMessageConverters().add(new ByteArrayHttpMessageConverter());

		HttpHeaders requestHeaders = new HttpHeaders();
		ArrayList<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
		acceptableMediaTypes.add(MediaType.APPLICATION_OCTET_STREAM);
		requestHeaders.setAccept(acceptableMediaTypes);

		HttpEntity<DownloadMessage> requestEntity = new HttpEntity<DownloadMessage>(getFileMsg, requestHeaders);

		Log.d(TAG, "Sending " + getFileMsg);
		return send(template, requestEntity);
	}

	/**
	 * Trace with three attempts: it logs 3 and POSTs; on failure the count is 2, so it waits 2000
	 * ms; a second failure leaves 1 and waits again; a third leaves 0, logs that no attempts are
	 * left, and the loop ends.
	 */
	protected byte[] send(RestTemplate restTemplate,
			HttpEntity<DownloadMessage> requestEntity) {
		ResponseEntity<byte[]> responseEntity = null;
		int attemptsCounter = NUMBER_OF_ATTEMPTS;

		long initialBackoff = TimeUnit.SECONDS
				.toMillis(SECONDS_BETWEEN_ATTEMTPS);

		// It is never changed inside the loop, so every wait is the same 2000 ms.
		long newBackoff = initialBackoff;

		boolean success = false;

		while (!success && attemptsCounter > 0) {
			try {
				// Post-decrement: the log shows the count before this attempt is used, so the
				// first line reads 3.
				Log.d(TAG,
						"Number of attempts left: "
								+ attemptsCounter--);
				responseEntity = restTemplate.exchange(
						url,
						HttpMethod.POST, requestEntity, byte[].class);
				success = true;
			} catch (Exception re) {
				Log.e(TAG, re.getClass()
						.toString(), re);
				if (attemptsCounter > 0) {
					Log.d(TAG,
							"Retry in "
									+ TimeUnit.MILLISECONDS
											.toSeconds(newBackoff)
									+ " seconds");
					try {
						Thread.sleep(newBackoff);
					} catch (InterruptedException ie) {
						Log.w(TAG,
								"InterruptedException caught between attempts. Number of attempts left: "
										+ --attemptsCounter);
					}
				} else {
					Log.w(TAG, "sending failed - no attempts left");
				}
			}
		}

		Log.i(TAG, "success: " + success + ", attemptsCounter: " + attemptsCounter);

		// Null when every attempt threw; a reply without a body also gives null.
		return responseEntity == null ? null : responseEntity.getBody();
	}
}
