/*
 * Callback that receives a command's result, the command and its user data.
 */
package com.elvivia.sparchef.apicom;

public interface DispatcherResponse {
		void dispatcherResponse(Object o, Command cmd, Object userData);
}
