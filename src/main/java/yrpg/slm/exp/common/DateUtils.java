/*
 * Provides static date helpers built on Calendar in the JVM default time zone: splitting a range
 * into chunks of whole days, day start and end, one-second shifts, and fixed extreme dates for
 * open-ended ranges. splitDate uses getLastSecond so that each chunk except the last ends one
 * second before the next one starts.
 */
package yrpg.slm.exp.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日期工具类：按天数切分日期区间、日初日末、前后一秒及开区间的最小最大日期
 */
public class DateUtils {

	private DateUtils() {
	}

	/**
	 * 把[start, end]切成每段最多days天的连续区间，每段为{段开始, 段结束}。
	 * 相邻两段不共用端点：每段结束于下一段开始前一秒，最后一段结束于end。
	 * 例：1日0点到25日，每段10天，得到1-10日、11-20日、21-25日三段。
	 * 返回可修改的ArrayList（调用方会继续add）；start晚于end或任一为空时返回空列表。
	 */
	public static List<Date[]> splitDate(Date start, Date end, int days) {
		List<Date[]> result = new ArrayList<>();
		if (start == null || end == null || start.after(end)) {
			return result;
		}
		// A non-positive chunk size returns the whole range as one chunk, since the cursor could
		// never advance.
		if (days <= 0) {
			result.add(new Date[] { start, end });
			return result;
		}
		Date cursor = start;
		do {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(cursor);
			calendar.add(Calendar.DATE, days);
			Date next = calendar.getTime();
			// Start at midnight, 7 days per chunk, end 10 days later: the first chunk ends one
			// second before start+7d, the second runs from start+7d to end, and the loop stops
			// because start+14d is not before end.
			if (next.before(end)) {
				result.add(new Date[] { cursor, getLastSecond(next) });
			} else {
				result.add(new Date[] { cursor, end });
			}
			cursor = next;
		} while (cursor.before(end));
		return result;
	}

	/**
	 * 开区间用的最小日期：1900-01-01 00:00:00
	 */
	public static Date getMinDate() {
		Calendar calendar = Calendar.getInstance();
		// clear() resets the milliseconds and the other fields that set() leaves alone.
		calendar.clear();
		calendar.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
		return calendar.getTime();
	}

	/**
	 * 开区间用的最大日期：9999-12-31 23:59:59
	 */
	public static Date getMaxDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(9999, Calendar.DECEMBER, 31, 23, 59, 59);
		return calendar.getTime();
	}

	/**
	 * 前一秒
	 */
	public static Date getLastSecond(Date date) {
		return new Date(date.getTime() - 1000L);
	}

	/**
	 * 后一秒
	 */
	public static Date getNextSecond(Date date) {
		return new Date(date.getTime() + 1000L);
	}

	/**
	 * 当天 00:00:00.000
	 */
	public static Date getDayStartTime(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * 当天 23:59:59.999
	 */
	public static Date getDayEndTime(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}
}
