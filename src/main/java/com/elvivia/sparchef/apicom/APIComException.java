/*
 * Checked exception for the API layer that labels each failure with a typeEnum category and a
 * retry flag. The flag starts false in both constructors and can only be raised later through
 * setRetryable.
 */
package com.elvivia.sparchef.apicom;

public class APIComException extends Exception {
	private static final long serialVersionUID = -636589027593688533L;
	typeEnum type;	
	boolean isRetryable;
	
	public APIComException(String detailMessage, typeEnum type) {
		super(detailMessage);
		this.type=type;
		isRetryable=false;
	}

	public APIComException(String detailMessage, typeEnum type, Throwable throwable) {
		super(detailMessage, throwable);
		this.type=type;
		isRetryable=false;
	}
	
	public boolean isRetryable() {
		return isRetryable;
	}

	public void setRetryable(boolean isRetryable) {
		this.isRetryable = isRetryable;
	}
	
	public typeEnum getType() {
		return this.type;
	}
	
	public String toString() {
		String ret=this.getClass().getName()+"('"+this.getMessage()+"', "+type.toString();
		if (this.getCause()!=null) ret+=", "+this.getCause().toString();
		ret+=")";
		// Prints the cause's stack trace when there is a cause, otherwise this exception's own,
		// one frame per line.
		for (StackTraceElement element:(this.getCause()!=null?this.getCause():this).getStackTrace()) ret+="\n"+element.toString();
		return ret;
	}

	public enum typeEnum {
		developerError,
		wrongAnswerFromServer,
		communicationError,
		offlineMode,
	}
}
