/*
 * Extends the document entity with one integer agent status, meant to hold one of the STATUS_
 * constants below; nothing here checks the value.
 */
package net.dorrovel.ddl.android.entity;

public class AgentDocument extends Document {
	private static final long serialVersionUID = 1L;
	public static final int STATUS_PRE = 0;
	public static final int STATUS_ING = 1;
	public static final int STATUS_SUCCED = 2;
	public static final int STATUS_FAILED = 15;
	int agent_status;

	public int getAgent_status() {
		return agent_status;
	}

	public void setAgent_status(int agent_status) {
		this.agent_status = agent_status;
	}

}
