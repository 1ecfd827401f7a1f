// Stand-in for the Baidu push service SDK (com.baidu.android.pushservice): registers nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
