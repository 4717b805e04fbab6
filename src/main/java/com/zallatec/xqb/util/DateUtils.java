/*
 * Static date helpers: whole-day and day/hour/minute/second differences computed from millisecond
 * gaps, parsing of the fixed pattern yyyy-MM-dd HH:mm:ss, several display formats, and a
 * relative-time label built on diffParts. Each call creates its own SimpleDateFormat, so no
 * formatter state is shared between threads.
 */
package com.zallatec.xqb.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	
	//两个日期相差多少天
	public static int daysBetween(Date start,Date end){
        // Integer division truncates toward zero: a 36-hour gap gives 1, and an end before the
        // start gives a negative count.
        return (int)((end.getTime()-start.getTime())/(1000*3600*24));
    }
	
	//英文的月缩写
	public static String monthAbbreviation(int monty){
		String abbreviation="";
		// Any value outside 1 to 12 matches no case and returns the empty string.
		switch (monty) {
		case 1:
			abbreviation="Jan";
			break;
		case 2:
			abbreviation="Feb";
			break;
		case 3:
			abbreviation="Mar";
			break;
		case 4:
			abbreviation="Apr";
			break;
		case 5:
			abbreviation="May";
			break;
		case 6:
			abbreviation="Jun";
			break;
		case 7:
			abbreviation="July";
			break;
		case 8:
			abbreviation="Aug";
			break;
		case 9:
			abbreviation="Sep";
			break;
		case 10:
			abbreviation="Oct";
			break;
		case 11:
			abbreviation="Nov";
			break;
		case 12:
			abbreviation="Dec";
			break;

		}
		return abbreviation;
	}

	/**
	 *  将Date格式化M月d日
	 * @param date 需要转化的时间
	 * @return  返回转化后的字符串
     */
	public static String formatMonthDay(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("M 月 d 日");
		return df.format(date);
	}

	/**
	 * 转换时间格式
	 * @param dateStr 字符串时间
	 * @return 返回正确的时间，异常返回NULL
	 */
	public static Date parseDateTime(String dateStr) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			// On a parse failure the exception is only printed and null is returned;
			// parseDateTimeStrict below throws instead.
			date = df.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 转换时间格式
	 * @param dateStr 字符串时间
	 * @return 返回正确的时间，异常抛出异常
	 */
	public static Date parseDateTimeStrict(String dateStr) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.parse(dateStr);
	}
	
	/**
	 * 
	 * 计算两个时间相差的天、小时、分钟
	 * 
	 * @param start
	 *            第一个时间 	
	 * @param end
	 *            第二个时间
	 * @return 天，小时，分钟 的差值集合
	 */
	public static long [] diffParts(Date start, Date end) {
		long diffMillis = end.getTime() - start.getTime();
		// Each unit takes what is left after the larger units: 90061000 ms gives 1 day, the
		// remaining 3661000 ms gives 1 hour, and the remaining 61000 ms gives 1 minute; seconds
		// are dropped here.
		int day = (int) (diffMillis / (1000 * 60 * 60 * 24));
		long hour = (int) ((diffMillis - day * (1000L * 60 * 60 * 24)) / (1000 * 60 * 60));
		long min = (diffMillis - day * (1000L * 60 * 60 * 24) - hour * 60 * 60 * 1000) / (1000 * 60);
		long[] result = {day, hour, min};
		Log.i("", String.format("相差:%d天%d小时%d分钟", day, hour, min));
		return result;
	}
	
	/**
	 * 计算两个时间相差的天、小时、分钟、秒
	 * 
	 * @param start
	 *            第一个时间
	 * @param end
	 *            第二个时间
	 * @return 天，小时，分钟，秒 的差值集合
	 */
	public static long [] diffPartsWithSeconds(Date start, Date end) {
		long diffMillis = end.getTime() - start.getTime();
		int day = (int) (diffMillis / (1000 * 60 * 60 * 24));
		long hour = (int) ((diffMillis - day * (1000L * 60 * 60 * 24)) / (1000 * 60 * 60));
		long min = (diffMillis - day * (1000L * 60 * 60 * 24) -hour*60*60*1000)/(1000*60);
		// The same cascade as diffParts with seconds added, so 90061000 ms gives {1, 1, 1, 1}.
		long sec = (diffMillis - day * (1000L * 60 * 60 * 24) -hour*60*60*1000-min*60*1000)/(1000);
		long[] result = {day, hour, min, sec};
		LogUtil2.debug("diffFormatSec", String.format("相差:%d天%d小时%d分钟%d秒", day, hour, min, sec));
		return result;
	}
	
	

	/**
	 *  将时间格式化：小时：分钟
	 * @param dateStr 需要格式化时间的字符串
	 * @return 格式化时间字符串时-分格式
     */
	public static String formatHourMinute(String dateStr) {
		Date date = parseDateTime(dateStr);
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		return df.format(date);
	}

	/**
	 * 格式化日期：格式[月-日 小时：分钟]
	 *
	 * @param dateStr 需要格式化时间的字符串
     */
	public static String formatMonthDayTime(String dateStr) {
		Date date = parseDateTime(dateStr);
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
		return df.format(date);
	}

	/**
	 * 获取两个时间相差多少的描述 样式为 * *天前， *小时*分钟前，*分钟前，刚才
	 */
	public static String relativeTimeText(final Date startTime, final Date endTime)
	{
		long[] result = diffParts(startTime, endTime);
		// Units are checked from the largest down: 2 days 3 hours gives 2天前, 3 hours 20 minutes
		// gives 3小时20分钟前, 12 minutes gives 12分钟前, and 5 minutes or less gives 刚才.
		if(result[0]>0)
			return result[0] +"天前";
		else if(result[1]>0)
		{
			return result[1] + "小时" + result[2] + "分钟前";
		}
		else if(result[2] > 5)
			return result[2]+"分钟前";
		else
			return "刚才";
	}
}
