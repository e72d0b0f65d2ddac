/*
 * Holds one error message. setError stores it and, when a logger was supplied, also logs it at the
 * chosen level, which defaults to ERROR. isError stays true until reset or a null message.
 */
package com.norbevia.mobile.server.bbl;

public class BBLError {

	private IBBLLogger logger;
	private String msg;
	private BBLErrorLogLevel logLevel;
	
	public enum BBLErrorLogLevel {
		BBLErrorLog_INFO,
		BBLErrorLog_WARN,
		BBLErrorLog_DEBUG,
		BBLErrorLog_ERROR
	}
	
	public BBLError() {
		this.msg = null;
		this.logger = null;
		this.logLevel = BBLErrorLogLevel.BBLErrorLog_ERROR;
	}

	public BBLError(IBBLLogger _logger) {
		this.logger = _logger;
		this.logLevel = BBLErrorLogLevel.BBLErrorLog_ERROR;
		this.msg = null;
	}
	
	public BBLError(IBBLLogger _logger, BBLErrorLogLevel _logLevel) {
		this.logger = _logger;
		this.logLevel = _logLevel;
		this.msg = null;
	}
	
	/**
	 * setError(null) makes isError false again, yet the null is still passed to the logger when
	 * one is set.
	 */
	public void setError(String errField) {
		this.msg = errField;
		if (this.logger != null) {
			switch (this.logLevel)
			{
			case BBLErrorLog_DEBUG:
				this.logger.debug(this.msg);
				break;
			case BBLErrorLog_ERROR:
				this.logger.error(this.msg);
				break;
			case BBLErrorLog_INFO:
				this.logger.info(this.msg);
				break;
			case BBLErrorLog_WARN:
				this.logger.warn(this.msg);
				break;
			}
		}
	}
	
	public void reset() {
		this.msg = null;
	}
	
	public String getError() {
		return this.msg;
	}
	
	public boolean isError() {
		return this.msg != null;
	}
}
