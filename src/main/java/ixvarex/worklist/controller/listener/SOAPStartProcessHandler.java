package ixvarex.worklist.controller.listener;

import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.security.PrincipalReference;
import emds.webservice.factory.WSServiceAnalyzer;

import java.net.URL;
import java.util.Map;

import ixvarex.worklist.controller.WorkListItemStartListener;
import ixvarex.worklist.failure.WorkListException;

/**
 * Implementation for a SOAP web service target
 * for <code>start</code> events with a worklist item.
 * 
 *
 */
public class SOAPStartProcessHandler 
		implements WorkListItemStartListener,
				ConfigurableObject {

	private static final long serialVersionUID = 1L;

	/**
	 * This is set only by the three-argument constructor or by loadConfiguration. Until then,
	 * onStart has no target.
	 */
	private WorkListItemStartListener remoteListener;
	
	public SOAPStartProcessHandler(){
	}
	
	/**
	 * For programmatic creation.
	 * 
	 * @param endpoint URL of the webservice target
	 * @param userName user for the webservice target
	 * @param password password for the webservice target
	 * @throws Exception
	 */
	public SOAPStartProcessHandler(String endpoint,String userName, String password) throws Exception{
		// A malformed endpoint makes new URL throw MalformedURLException, and no handler is
		// created.
		remoteListener = (WorkListItemStartListener)WSServiceAnalyzer.createProxy
				(new URL(endpoint),WorkListItemStartListener.class,userName,password);
	}

	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		
		// This reads the same "endpoint", "user" and "password" elements as the state callback
		// handler. There is no "callback-id" here, because this class has no identifier.
		String endpoint = configurationElement.getChildContent("endpoint");
		String username = configurationElement.getChildContent("user");
		String password = configurationElement.getChildContent("password");
		
		remoteListener = (WorkListItemStartListener)WSServiceAnalyzer.
							createProxy(new URL(endpoint),
							WorkListItemStartListener.class, username, password);
	}

	@Override
	public void onStart(String entryIdentifier,
			Map<String, Object> resultParameters, PrincipalReference principal)
					throws WorkListException {

		// The WorkListException declared by the remote interface is passed on to the caller.
		remoteListener.onStart(entryIdentifier, resultParameters, principal);
	}
}
