/*
 * Contract for objects that claim a command prefix and answer each command with a string reply.
 */
package com.tordetix.mango.partner;

public interface CommandHandler
{
	public String getCommandPrefix();
	public String handleCommand(long vm, String command, String params);
}
