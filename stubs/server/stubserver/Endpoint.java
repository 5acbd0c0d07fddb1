/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * one service. Register new ones in Endpoints.ALL.
 */
package stubserver;

public interface Endpoint {

	/** True when this endpoint answers the request (usually by host and path). */
	boolean handles(Request r);

	Response answer(Request r) throws Exception;
}
