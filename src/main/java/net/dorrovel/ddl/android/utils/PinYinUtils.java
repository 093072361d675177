/*
 * Converts Chinese text to pinyin. getPinYin returns the full pinyin and the string of initials,
 * and getInital returns only the first character's initial. A character for which toPinyin returns
 * null is copied unchanged.
 */
package net.dorrovel.ddl.android.utils;

import android.content.Context;

import com.pinyin4android.PinyinUtil;

public class PinYinUtils
{
  public static String[] getPinYin(Context context, String inputString)
  {
    StringBuilder sb = new StringBuilder(); //总拼音
    StringBuilder initialSb = new StringBuilder(); //首个拼音
    int lenth = inputString.length();

    for (int i = 0; i < lenth; ++i)
    {
      char ch = inputString.charAt(i);
      String str = PinyinUtil.toPinyin(context, ch);
      if (str == null) //非中文等情况不处理
      {
        sb.append(ch);
        initialSb.append(ch);
        continue;
      }
      sb.append(str);
      // An empty pinyin string adds nothing to the initials.
      if (str.length() > 0)
        initialSb.append(str.charAt(0));
    }
    return new String[] { sb.toString(), initialSb.toString() };
  }
  public static String getInital(Context context, String inputString)
  {
    StringBuilder initialSb = new StringBuilder(); //首个拼音
    // An empty input makes charAt(0) throw StringIndexOutOfBoundsException.
    char ch = inputString.charAt(0);
    String str = PinyinUtil.toPinyin(context, ch);
    if (str == null) //非中文等情况不处理
    {
      initialSb.append(ch);
    } else{
      if (str.length() > 0)
        initialSb.append(str.charAt(0));
    }
    return initialSb.toString();
  }
}
