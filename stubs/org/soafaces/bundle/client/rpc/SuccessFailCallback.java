/* Stand-in for the workflow container's bundle API (the container can't be had here). */
package org.soafaces.bundle.client.rpc;

/**
 * How a weblet tells the console whether saving its bean worked.
 */
public interface SuccessFailCallback {

	void returnSuccess();

	void returnFailure(String message);
}
