/*
 * Holds one scheduled open or close action for a camera. ORMLite persists it: it generates clockID
 * and reads and writes the other annotated fields through their getters and setters.
 */
package com.zennonex.smarteye4.list.model;

import com.j256.ormlite.field.DatabaseField;

public class AlarmClock
{
	@DatabaseField(generatedId = true)
    int clockID;
    @DatabaseField(canBeNull = false,useGetSet = true)
    int cameraSN;
    /**
     * The Java initializer and the column default both use ACTION_OPEN, so an object starts as
     * "open". The setter accepts any string, not only the two constants.
     */
    @DatabaseField(canBeNull = false,defaultValue = ACTION_OPEN,useGetSet = true)
    String action = ACTION_OPEN;

    @DatabaseField(useGetSet = true)
    boolean enabled = true;
    @DatabaseField(useGetSet = true)
    long actionTime = 0L;
    @DatabaseField(useGetSet = true)
    String loop = "";

    public static final String ACTION_OPEN = "open";
    public static final String ACTION_CLOSE = "close";
    
    public AlarmClock()
    {
		
	}
    
	public int getClockID() {
		return clockID;
	}

	public void setClockID(int clockID) {
		this.clockID = clockID;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getCameraSN() {
		return cameraSN;
	}

	public void setCameraSN(int cameraSN) {
		this.cameraSN = cameraSN;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getActionTime() {
		return actionTime;
	}

	public void setActionTime(long actionTime) {
		this.actionTime = actionTime;
	}

	public String getLoop() {
		return loop;
	}

	public void setLoop(String loop) {
		this.loop = loop;
	}
}
