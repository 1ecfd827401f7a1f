/*
 * Callback that LoadCamera calls once, with the decoded reply or with null on failure.
 */
package com.zennonex.smarteye4;

public interface PostListener {

	void setResult(String result);
}
