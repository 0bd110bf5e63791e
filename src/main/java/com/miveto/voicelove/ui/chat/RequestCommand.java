/*
 * Command codes for the IM exchange: four request codes, each with a response code that is the
 * request code plus 100, for example login 2 and its response 102.
 */
package com.miveto.voicelove.ui.chat;

public class RequestCommand {
	
	public final static int COMMAND_REQUEST_HEART = 1;
	public final static int COMMAND_REQUEST_LOGIN = 2;
	public final static int COMMAND_REQUEST_SEND = 3;
	public final static int COMMAND_REQUEST_LOGOUT = 4;
	
	public final static int COMMAND_RESPONSE_HEART = 101;
	public final static int COMMAND_RESPONSE_LOGIN = 102;
	public final static int COMMAND_RESPONSE_SEND = 103;
	public final static int COMMAND_RESPONSE_LOGOUT = 104;

}
