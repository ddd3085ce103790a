package com.solvavo.vm;

/**
 * A script function that the app hands to the framework as a callback.
 */
public interface Function {
	/**
	 * Arguments are positional. The search adapter passes the new text as args[0].
	 */
	void execute(Object[] args) throws Exception;
}
