/*
 * Sender that POSTs a request of any type T and reads the reply as UserData.
 */
package com.zaltatra.alpha.net;

import com.zaltatra.alpha.msg.UserData;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostForUserDataSender<T> extends
		AbstractMessageSender<T, UserData> {

	public PostForUserDataSender(String url) {
		super(url);
	}

	/**
	 * POSTs the entity to url and converts the body into UserData; any exception is left to the
	 * caller.
	 */
	@Override
	protected ResponseEntity<UserData> doSend(RestTemplate restTemplate,
			HttpEntity<T> requestEntity) throws Exception {
		return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				UserData.class);
	}

	/**
	 * A 4xx error becomes a default-constructed UserData with the error's status code.
	 */
	@Override
	protected ResponseEntity<UserData> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<UserData>(
				new UserData(), e.getStatusCode());
	}
}
