/*
 * A checked exception that carries only a message.
 */
package cn.zenrevik.radioplayer;

public class InvalidModelString extends Exception {

	public InvalidModelString(String msg) {
		super(msg);
	}

}
