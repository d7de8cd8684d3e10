/*
 * Sender that POSTs a CheckMessage and reads the reply as a PushNotification, the blocking
 * counterpart of PostForPushAsyncSender.
 */
package com.zaltatra.alpha.net;

import com.zaltatra.alpha.msg.CheckMessage;
import com.zaltatra.alpha.msg.PushNotification;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostForPushSender extends
		AbstractMessageSender<CheckMessage, PushNotification> {

	public PostForPushSender(String url) {
		super(url);
	}

	/**
	 * POSTs the entity to url and converts the body into PushNotification; exceptions propagate.
	 */
	@Override
	protected ResponseEntity<PushNotification> doSend(
			RestTemplate restTemplate, HttpEntity<CheckMessage> requestEntity)
			throws Exception {
		return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				PushNotification.class);
	}

	/**
	 * A 4xx error becomes a default-constructed PushNotification carrying the error's status code.
	 */
	@Override
	protected ResponseEntity<PushNotification> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<PushNotification>(new PushNotification(),
				e.getStatusCode());
	}

	
}
