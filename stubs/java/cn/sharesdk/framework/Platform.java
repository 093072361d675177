/*
 * Stand-in for cn.sharesdk.framework.Platform (ShareSDK), which is not served by Maven Central.
 * A share target known only by its name; the one target offered is the device's own send
 * (ACTION_SEND), named "System".
 */
package cn.sharesdk.framework;

public class Platform {

	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
