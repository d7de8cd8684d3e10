/*
 * Sender that POSTs a GetMessage and reads the reply as a SysInfoMessage.
 */
package com.zaltatra.alpha.net;

import com.zaltatra.alpha.msg.GetMessage;
import com.zaltatra.alpha.msg.SysInfoMessage;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostForInfoSender extends
		AbstractMessageSender<GetMessage, SysInfoMessage> {

	public PostForInfoSender(String url) {
		super(url);
	}

	/**
	 * POSTs the entity to url and converts the reply body into SysInfoMessage; any exception
	 * propagates.
	 */
	@Override
	protected ResponseEntity<SysInfoMessage> doSend(RestTemplate restTemplate,
			HttpEntity<GetMessage> requestEntity) throws Exception {
		return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				SysInfoMessage.class);
	}

	/**
	 * Answers a 4xx error with a default-constructed SysInfoMessage and the error's status code.
	 */
	@Override
	protected ResponseEntity<SysInfoMessage> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<SysInfoMessage>(new SysInfoMessage(),
				e.getStatusCode());
	}
}
