/*
 * Sender that POSTs a request of any type T and reads the reply as ExtendedUserCredentials.
 */
package com.zaltatra.alpha.net;

import com.zaltatra.alpha.msg.ExtendedUserCredentials;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostForExtendedUserCredentialsSender<T> extends
		AbstractMessageSender<T, ExtendedUserCredentials> {

	public PostForExtendedUserCredentialsSender(String url) {
		super(url);
	}

	/**
	 * POSTs the entity to url and converts the body into ExtendedUserCredentials; exceptions
	 * propagate to the caller.
	 */
	@Override
	protected ResponseEntity<ExtendedUserCredentials> doSend(
			RestTemplate restTemplate, HttpEntity<T> requestEntity)
			throws Exception {
		return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				ExtendedUserCredentials.class);
	}

	/**
	 * Maps a 4xx error to a default-constructed ExtendedUserCredentials paired with the error's
	 * status code.
	 */
	@Override
	protected ResponseEntity<ExtendedUserCredentials> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<ExtendedUserCredentials>(
				new ExtendedUserCredentials(), e.getStatusCode());
	}
}
