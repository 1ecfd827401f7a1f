package com.zennonex.smarteye4.alarm.db;

import android.content.Context;
import android.content.Intent;

import com.zennonex.smarteye4.alarm.CallAlarm;

import java.util.Calendar;

/**
 * 布防/撤防定时用到的日期、时间计算
 * 星期: 1=周一 ... 6=周六, 7=周日 (与 repeatdate 字符串一致)
 */
public class ScheduleTime {
	public static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/** 今天是星期几, 1=周一 ... 7=周日 */
	public static int getNowWeek() {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		return (day + 5) % 7 + 1;
	}

	/** 今天 HH:mm 的时间(毫秒) */
	public static long getSetTime(String time) {
		String[] a = time.split(":");
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(a[0].trim()));
		c.set(Calendar.MINUTE, Integer.parseInt(a[1].trim()));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** 设置的时间是否还没到 */
	public static boolean differSetTimeAndNowTime(long setTime) {
		return setTime > System.currentTimeMillis();
	}

	/** 当前时间(毫秒) */
	public static long getNowTimeMillis() {
		return System.currentTimeMillis();
	}

	/** 重复的星期中 >= 今天的第一天，没有则为下周的第一天; 0为空位 */
	public static int getResultDifferDay(int[] rep, int nowDay) {
		return nextDay(rep, nowDay, true);
	}

	/** 重复的星期中 > 今天的第一天，没有则为下周的第一天; 0为空位 */
	public static int getMResultDifferDay(int[] rep, int nowDay) {
		return nextDay(rep, nowDay, false);
	}

	private static int nextDay(int[] rep, int nowDay, boolean today) {
		int first = 0;
		int next = 0;
		for (int d : rep) {
			if (d <= 0) {
				continue;
			}
			if (first == 0 || d < first) {
				first = d;
			}
			if ((d > nowDay || (today && d == nowDay)) && (next == 0 || d < next)) {
				next = d;
			}
		}
		if (next > 0) {
			return next;
		}
		return first > 0 ? first : nowDay;
	}

	/** 从今天到下一个设置日相差的天数 (0..6) */
	public static int compareDayNowToNext(int nowDay, int nextDay) {
		return (nextDay - nowDay + 7) % 7;
	}

	public static long getDifferMillis(int days) {
		return days * DAY_MILLIS;
	}

	/**
	 * 今天的定时已过: 立即执行一次该布防/撤防 (temporary，AlarmService不会重排定时)，
	 * 下一次由调用者设置
	 */
	public static void fireNow(Context context, String camera, String state, String isopen, int id) {
		Intent intent = new Intent(context, CallAlarm.class);
		intent.putExtra("camera", camera);
		intent.putExtra("state", state);
		intent.putExtra("isopen", isopen);
		intent.putExtra("naozhon_id", id);
		intent.putExtra("temporary", "temporary");
		context.sendBroadcast(intent);
	}
}
