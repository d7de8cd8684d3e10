/*
 * Asynchronous sender that POSTs a CheckMessage and reads the reply as a PushNotification.
 */
package com.zaltatra.alpha.net;

import com.zaltatra.alpha.msg.CheckMessage;
import com.zaltatra.alpha.msg.PushNotification;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostForPushAsyncSender extends
		AbstractAsyncMessageSender<CheckMessage, PushNotification> {

	/**
	 * The handler is passed, with the url, to AbstractAsyncMessageSender.
	 */
	public PostForPushAsyncSender(String url,
			HTTPResponseHandler<PushNotification> httpResponseListener) {
		super(url, httpResponseListener);
	}

	/**
	 * POSTs the CheckMessage entity to url and converts the body into PushNotification; any
	 * exception is left to the caller.
	 */
	@Override
	protected ResponseEntity<PushNotification> doSend(
			RestTemplate restTemplate, HttpEntity<CheckMessage> requestEntity)
			throws Exception {
		return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				PushNotification.class);
	}

	/**
	 * Turns a 4xx error into a default-constructed PushNotification with the error's status code.
	 */
	@Override
	protected ResponseEntity<PushNotification> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<PushNotification>(new PushNotification(),
				e.getStatusCode());
	}
}
