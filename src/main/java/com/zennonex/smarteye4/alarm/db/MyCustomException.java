/*
 * Checked exception that carries only a message and is declared by the AlarmClockDao methods.
 */
package com.zennonex.smarteye4.alarm.db;

public class MyCustomException extends Throwable {
	private static final long serialVersionUID = 1L ; 
	public MyCustomException(String messString) {
		super(messString);
	}
	@Override
	public String getMessage() { 
		return super.getMessage();
	}
}
