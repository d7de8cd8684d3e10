package com.zaltatra.alpha.net;

import com.zaltatra.alpha.msg.UserCredentials;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Asynchronous sender for any request body. The UserCredentials response goes to the given
 * HTTPResponseHandler.
 */
public class PostForUserCredentialsAsyncSender<T> extends
		AbstractAsyncMessageSender<T, UserCredentials> {

	public PostForUserCredentialsAsyncSender(String url,
			HTTPResponseHandler<UserCredentials> httpResponseListener) {
		super(url, httpResponseListener);
	}

	@Override
	protected ResponseEntity<UserCredentials> doSend(
			RestTemplate restTemplate, HttpEntity<T> requestEntity)
			throws Exception {
		return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
				UserCredentials.class);
	}

	/**
	 * Maps a 4xx error to an empty UserCredentials that carries the error status, instead of
	 * propagating the exception.
	 */
	@Override
	protected ResponseEntity<UserCredentials> processClientError(
			HttpClientErrorException e) {
		return new ResponseEntity<UserCredentials>(
				new UserCredentials(), e.getStatusCode());
	}
}
