package app.core;

import java.io.IOException;

/** An IOException that carries only an error message.
 */
public class AppIoException extends IOException{

	/** Creates an instance of this class with the given error msg
	 * @param msg the error message
	 */
	public AppIoException(String msg){
		// Passes the message to IOException.
		super(msg);
	}
}
