/*
 * Sender that POSTs a LoginMessage and reads the reply as UserCredentials.
 */
package com.zaltatra.alpha.net;

import com.zaltatra.alpha.msg.LoginMessage;
import com.zaltatra.alpha.msg.UserCredentials;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostForCredentialsSender extends
		AbstractMessageSender<LoginMessage, UserCredentials> {

	public PostForCredentialsSender(String url) {
		super(url);
	}

	/**
	 * POSTs the login entity to url and converts the reply body into UserCredentials; any
	 * exception is left to the caller.
	 */
	@Override
	protected ResponseEntity<UserCredentials> doSend(
			RestTemplate restTemplate, HttpEntity<LoginMessage> requestEntity)
			throws Exception {
		return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				UserCredentials.class);
	}

	/**
	 * Turns a 4xx error into a response with a default-constructed UserCredentials and the error's
	 * status code.
	 */
	@Override
	protected ResponseEntity<UserCredentials> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<UserCredentials>(new UserCredentials(),
				e.getStatusCode());
	}
}
