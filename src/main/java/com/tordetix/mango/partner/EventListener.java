/*
 * Callback contract that receives an integer event together with a partner name and a text
 * parameter.
 */
package com.tordetix.mango.partner;

public interface EventListener
{
	public void onEvent(String partner, int event, String param);
}
