/*
 * Sends a feedback bean to the server by marshalling it to a string and posting it to a URL built
 * from the given base and the segment "feedback". The constructor fixes the connection, marshaller
 * and URL builder, so every call goes to the same path with the same format.
 */
package com.solmero.consia.clientapi.resource;

import com.solmero.common.clientapi.connection.rest.ClientApiUrlBuilder;
import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.exception.ClientApiException;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.consia.network.feedback.FeedbackSender;
import com.solmero.consia.network.feedback.messagebeans.FeedbackBean;

public class FeedbackSenderRESTfulImpl implements FeedbackSender {

	private final RESTfulServerConnection restfulServerConnection;
	final private ClientApiResourceMarshaller marshaller;
	final private ClientApiUrlBuilder urlBuilder;

	public FeedbackSenderRESTfulImpl(
			final RESTfulServerConnection restfulServerConnection,
			final String urlBase,
			final ClientApiResourceMarshaller marshaller) {

		this.restfulServerConnection = restfulServerConnection;
		this.marshaller = marshaller;
		this.urlBuilder = new ClientApiUrlBuilder(urlBase, "feedback");
	}

	@Override
	public String sendFeedback(FeedbackBean feedback) throws ClientApiException {
		final String url = urlBuilder.buildRequestUrl();
		final String body = marshaller.convertResourceToString(feedback);
		// The marshaller's content type goes with the body so the server reads it in the format it
		// was written in; the server's reply comes back unparsed.
		return restfulServerConnection.postDataToServer(url, body, marshaller.getContentType());
	}

}
