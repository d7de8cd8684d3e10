/*
 * Sender that POSTs a request of any type T and returns the reply body as a String.
 */
package com.zaltatra.alpha.net;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostForStringSender<T> extends
		AbstractMessageSender<T, String> {

	public PostForStringSender(String url) {
		super(url);
	}

	@Override
	protected ResponseEntity<String> doSend(RestTemplate restTemplate,
			HttpEntity<T> requestEntity) throws Exception {
		return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				String.class);
	}

	/**
	 * Unlike the typed senders, this one keeps the client error's response body text as the result
	 * body, along with its status code.
	 */
	@Override
	protected ResponseEntity<String> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<String>(e.getResponseBodyAsString(), e.getStatusCode());
	}
}
