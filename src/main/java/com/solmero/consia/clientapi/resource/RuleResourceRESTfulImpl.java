/*
 * Fetches rule lists from the server over REST at a URL built from the given base and the segment
 * "rule". One form marshals an event bean and posts it. The other sends a plain GET with no body.
 * In both, the reply string is unmarshalled into a RulesListBean by the same marshaller whose
 * content type goes on the request.
 */
package com.solmero.consia.clientapi.resource;

import com.solmero.common.clientapi.connection.rest.ClientApiUrlBuilder;
import com.solmero.common.clientapi.connection.rest.RESTfulServerConnection;
import com.solmero.common.clientapi.exception.ClientApiException;
import com.solmero.common.clientapi.network.marshalling.ClientApiResourceMarshaller;
import com.solmero.consia.network.events.messagebeans.EventBean;
import com.solmero.consia.network.rules.RuleResource;
import com.solmero.consia.network.rules.messagebeans.RulesListBean;

public class RuleResourceRESTfulImpl implements RuleResource {

	private final RESTfulServerConnection restfulServerConnection;
	final private ClientApiResourceMarshaller marshaller;
	final private ClientApiUrlBuilder urlBuilder;

	public RuleResourceRESTfulImpl(final RESTfulServerConnection restfulServerConnection, final String urlBase,
			final ClientApiResourceMarshaller marshaller) {
		this.restfulServerConnection = restfulServerConnection;
		this.marshaller = marshaller;
		this.urlBuilder = new ClientApiUrlBuilder(urlBase, "rule");
	}

	@Override
	public RulesListBean getRules(EventBean eventBean) throws ClientApiException {
		final String url = urlBuilder.buildRequestUrl();
		final String body = this.marshaller.convertResourceToString(eventBean);
		// This uses the same URL as the no-argument form; only the verb and the body differ.
		final String response = this.restfulServerConnection.postDataToServer(url, body, this.marshaller.getContentType());
		return this.marshaller.convertStringToResource(RulesListBean.class, response);
	}

	@Override
	public RulesListBean getRules() throws Exception {
		final String url = urlBuilder.buildRequestUrl();
		// No body is sent here, yet the content type is still passed with the GET.
		final String response = this.restfulServerConnection.getDataFromServer(url, this.marshaller.getContentType());
		return this.marshaller.convertStringToResource(RulesListBean.class, response);
	}

}
