/*
 * Asynchronous sender that POSTs a request of any type and reads the reply as a String, treating
 * one marker body as a temporary failure.
 */
package com.zaltatra.alpha.net;

import com.zaltatra.alpha.util.MessageUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class PostForStringAsyncSender<T> extends
		AbstractAsyncMessageSender<T, String> {

	public PostForStringAsyncSender(String url,
			HTTPResponseHandler<String> httpResponseListener) {
		super(url, httpResponseListener);
	}

	@Override
	protected ResponseEntity<String> doSend(RestTemplate restTemplate,
			HttpEntity<T> requestEntity) throws Exception {
		// The reply is checked before it is returned: a body equal to
		// MessageUtils.SendResult.TEMPORARY_ERROR raises TemporaryServerError, so a successful
		// HTTP status carrying that body still reaches the caller as an exception.
		ResponseEntity<String> responce = restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				String.class);
		
		if(responce != null) {
			String body = responce.getBody();
			if(body != null &&  body.equals(MessageUtils.SendResult.TEMPORARY_ERROR))
				throw new TemporaryServerError();
		}
		return responce;
	}

	/**
	 * Keeps the error's response body as text, together with its status code.
	 */
	@Override
	protected ResponseEntity<String> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<String>(e.getResponseBodyAsString(), e.getStatusCode());
	}
}
