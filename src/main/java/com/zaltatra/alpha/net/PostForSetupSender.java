/*
 * Sender that POSTs a GetMessage and reads the reply as a NewSetupMessage.
 */
package com.zaltatra.alpha.net;

import com.zaltatra.alpha.msg.GetMessage;
import com.zaltatra.alpha.msg.NewSetupMessage;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostForSetupSender extends
		AbstractMessageSender<GetMessage, NewSetupMessage> {

	public PostForSetupSender(String url) {
		super(url);
	}

	/**
	 * POSTs the entity to url and converts the body into NewSetupMessage; any exception
	 * propagates.
	 */
	@Override
	protected ResponseEntity<NewSetupMessage> doSend(
			RestTemplate restTemplate, HttpEntity<GetMessage> requestEntity)
			throws Exception {
		return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				NewSetupMessage.class);
	}

	/**
	 * A 4xx error yields a default-constructed NewSetupMessage with the error's status code.
	 */
	@Override
	protected ResponseEntity<NewSetupMessage> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<NewSetupMessage>(new NewSetupMessage(),
				e.getStatusCode());
	}
}
