/*
 * Exposes server administration as a Hawk microagent. getMethods appends six controlling
 * operations (shutdown, purging a durable, queue or topic, log rotation and store compaction) to
 * the inherited method list, buildDescriptor wraps that list in a MicroAgentDescriptor named after
 * the server URL, and describeMicroAgent builds it once on first request. Each operation runs
 * inside an ErrState loop that calls checkConnect, makes the _admin call, and then reports either
 * succeed or fail with the admin exception wrapped as a MicroAgentException. compact returns its
 * result through a HawkParser built from this descriptor.
 */
package com.tibco.tibjms.admin.hawk;

import COM.TIBCO.hawk.talon.CompositeData;
import COM.TIBCO.hawk.talon.CompositeDataDescriptor;
import COM.TIBCO.hawk.talon.DataDescriptor;
import COM.TIBCO.hawk.talon.MethodDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentDescriptor;
import COM.TIBCO.hawk.talon.MicroAgentException;

import com.tibco.tibjms.admin.TibjmsAdminException;

/** @invisible
 */
public class HawkController extends HawkListener {

	/**
	 * Built lazily by describeMicroAgent and then reused, so later changes to url or
	 * server_in_agent_name do not rename an existing agent.
	 */
	private MicroAgentDescriptor _descriptor = null;
	/**
	 * Cached merged method list; the first getMethods call fills it, reading the inherited list
	 * and timeout at that moment.
	 */
	private MethodDescriptor[] methods = null;

	/**
	 * Static, so it is built from the descriptor of whichever instance first calls getParser and
	 * is then shared by every instance.
	 */
	private static HawkParser parser = null;

	MethodDescriptor[] getMethods() {
		if (methods == null) {
			MethodDescriptor[] interesting_methods = {
				
				new MethodDescriptor(
				"shutdown",
				"shut down this server",
				null,
				null,
				false,
				1,
				timeout
								  ),
								  
				new MethodDescriptor(
				"purgeDurable",
				"purge pending messages for the durable with the given name and client ID",
				null,
				new DataDescriptor[] {
					new DataDescriptor(
					"durableName",
					String.class,
					"name of the durable to be purged"
					),
					new DataDescriptor(
					"clientID",
					String.class,
					"client ID of the durable to be purged"
					)
				},
				false,
				1,
				timeout
				),
				
				new MethodDescriptor(
				"purgeQueue",
				"purge pending messages for the given queue",
				null,
				new DataDescriptor[] {
					new DataDescriptor(
					"queueName",
					String.class,
					"name of the queue to be purged"
					)
				},
				false,
				1,
				timeout
				),

				new MethodDescriptor(
				"purgeTopic",
				"purge pending messages for the given topic",
				null,
				new DataDescriptor[] {
					new DataDescriptor(
					"topicName",
					String.class,
					"name of the topic to be purged"
					)
				},
				false,
				1,
				timeout
				),
				
				new MethodDescriptor(
				"rotateLog",
				"rotate servers log file",
				null,
				null,
				false,
				1,
				timeout
								  ),
				new MethodDescriptor(
								  "compact",
								  "compacts the given file store",
								  new CompositeDataDescriptor(
				    				"return",
									"",
									new DataDescriptor[] {
									 	new DataDescriptor(
									 		"completed",
									 		Boolean.class,
									 		"compact completed before timeout expired"
									 	),
								  	}								  	
								  ),
								  new DataDescriptor[] {
									new DataDescriptor(
									"storeName",
									String.class,
									"name of the store file to compact"
									),
									new DataDescriptor(
									"maxTime",
									Long.class,
									"upper limit in seconds on compact time"
									)
								  },
								  false,
								  2,
								  timeout
								  )
			};

			// Inherited descriptors come first, then this class's own. For example, 3 base methods
			// give an array of 9, with shutdown at index 3 and compact at index 8.
			MethodDescriptor[] base_methods = super.getMethods();
			methods = new MethodDescriptor[base_methods.length + interesting_methods.length];

			int i;
			for (i = 0; i < base_methods.length; i++) {
				methods[i] = base_methods[i];
			}

			i = base_methods.length;
			for (int j = 0; j < interesting_methods.length; j++, i++) {
				methods[i] = interesting_methods[j];
			}
		}
		return methods;
	}

	private void buildDescriptor() {
		String url_name;
		// With no URL configured, the default local URL is used both in the agent name and in its
		// display label.
		if (url == null) {
			url_name = "tcp://localhost:7222";
		} else {
			url_name = url;
		}

		String class_name;

		// Appending the URL gives each server's agent a distinct class name, so agents for several
		// servers can be told apart.
		if (server_in_agent_name) {
			class_name = "com.tibco.tibjms.admin.hawk.HawkController." + url_name;
		} else {
			class_name = "com.tibco.tibjms.admin.hawk.HawkController";
		}

		_descriptor = new MicroAgentDescriptor(
											   class_name,
											   "JMS_controller (" + url_name + ")",
											   "JMS controlling microagent",
											   getMethods());
	}

	HawkParser getParser() throws MicroAgentException {
		if (parser == null) {
			parser = new HawkParser(describeMicroAgent());
		}
		return parser;
	}

	public MicroAgentDescriptor describeMicroAgent() throws MicroAgentException {
		if (_descriptor == null) {
			buildDescriptor();
		}
		return _descriptor;
	}

	public void shutdown()
	throws MicroAgentException {
		ErrState state = new ErrState();

		while(state.keepGoing()) {
			state.checkConnect();
			try {
				_admin.shutdown();
				state.succeed();
			} catch (TibjmsAdminException e) {
				state.fail(new MicroAgentException(e.toString()));
			}
		}
		// The admin reference is dropped once the loop exits.
		_admin = null;
	}

	public void purgeDurable(String durableName, String clientId)
	throws MicroAgentException {
		ErrState state = new ErrState();
		while(state.keepGoing()) {
			state.checkConnect();
			try {
			    // An empty client ID is treated the same as no client ID, so "" and null look up
			    // and purge the same durable.
			    if (clientId != null && clientId.length() == 0)
			        clientId = null;
			    // A durable that does not exist is checked for first and reported through the same
			    // fail path with a message naming both the durable and the client ID.
			    if (_admin.getDurable(durableName, clientId) == null)
			    	throw new TibjmsAdminException("Durable with name '" + durableName +
			    									"' client id '" + clientId +"' not found");
			    _admin.purgeDurable(durableName, clientId);
				state.succeed();
			} catch (TibjmsAdminException e) {
				state.fail(new MicroAgentException(e.toString()));
			}
		}
	}

	public void purgeQueue(String queueName)
	throws MicroAgentException {
		ErrState state = new ErrState();
		while(state.keepGoing()) {
			state.checkConnect();
			try {
			    // The queue is looked up first so that a missing queue produces a "not found"
			    // failure rather than a call to purgeQueue.
			    if (_admin.getQueue(queueName) == null)
			        throw new TibjmsAdminException("Queue '" + queueName + "' not found");
			        
				_admin.purgeQueue(queueName);
				state.succeed();
			} catch (TibjmsAdminException e) {
				state.fail(new MicroAgentException(e.toString()));
			}
		}
	}

	public void purgeTopic(String topicName)
	throws MicroAgentException {
		ErrState state = new ErrState();
		while(state.keepGoing()) {
			state.checkConnect();
			try {
			    if (_admin.getTopic(topicName) == null)
			        throw new TibjmsAdminException("Topic '" + topicName + "' not found");
			    
				_admin.purgeTopic(topicName);
				
				state.succeed();
			} catch (TibjmsAdminException e) {
				state.fail(new MicroAgentException(e.toString()));
			}
		}
	}

	public void rotateLog()
	throws MicroAgentException {
		ErrState state = new ErrState();
		while(state.keepGoing()) {
			state.checkConnect();
			try {
				_admin.rotateLog();
				state.succeed();
			} catch (TibjmsAdminException e) {
				state.fail(new MicroAgentException(e.toString()));
			}
		}
	}
	
	public CompositeData compact(String storeName, Long maxTime) throws MicroAgentException {
		// maxTime must be non-null because it is unboxed here. This local value takes the place of
		// the inherited timeout inside this method.
		long timeout = maxTime;
		boolean completed = false;
		ErrState state = new ErrState() ;
	  	while(state.keepGoing()) {
			state.checkConnect();
			String[] stores = null;
			try {
				try {
					// Whether the server can list named stores decides how compaction is
					// addressed: by store name if it can, or by numeric sync/async mode if the
					// call throws.
					stores = _admin.getStores();
				} catch (TibjmsAdminException e) {
					// the server is in sync/async mode; 2 compacts the async store, 1 the sync store
					if ("async".equalsIgnoreCase(storeName)) {
						completed = _admin.compact(2, timeout);
					} else if ("sync".equalsIgnoreCase(storeName)) {
						completed = _admin.compact(1, timeout);
					} else {
						throw new TibjmsAdminException("Invalid store '" + storeName + "'");
					}
				}

				// stores is non-null only when getStores succeeded, so the named-store compact
				// never runs after a mode-based compact on the same pass.
				if (stores != null) {
					completed = _admin.compact(storeName, timeout);
				}
				state.succeed();
			} catch (TibjmsAdminException e) {
				state.fail(new MicroAgentException(e.toString()));
			}
		}

	  	// completed stays false unless a compact call returned true. The parser packs it as the
	  	// single Boolean field of compact's return descriptor.
	  	return getParser().returnOneValue("compact", completed);
	}
}
