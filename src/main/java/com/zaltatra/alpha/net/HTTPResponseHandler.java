/*
 * Callback through which asynchronous senders pass on a typed response entity.
 */
package com.zaltatra.alpha.net;

import org.springframework.http.ResponseEntity;

public interface HTTPResponseHandler <K>{
	void processResponse(ResponseEntity<K> responseEntity);
}
