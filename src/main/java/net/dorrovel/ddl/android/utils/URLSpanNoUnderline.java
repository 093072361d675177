/*
 * Replaces every URLSpan in a Spanned with this subclass, which keeps the link colour but turns
 * off the underline. formatSpan parses HTML first. parse puts the result into a TextView and, if
 * asked, makes the links clickable.
 */
package net.dorrovel.ddl.android.utils;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

/**
 * 不带下划线的链接
 */
public class URLSpanNoUnderline extends URLSpan {

	public URLSpanNoUnderline(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// super sets the link colour and the underline; turning the underline off afterwards
		// overrides only the underline.
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}

	/**
	 * HTML转为Spanned，链接去掉下划线
	 */
	public static Spanned formatSpan(String html) {
		return replaceSpans(Html.fromHtml(html));
	}

	/**
	 * 显示文本，链接去掉下划线；clickable为true时链接可点击
	 */
	public static void parse(TextView textView, Spanned text, boolean clickable) {
		textView.setText(replaceSpans(text));
		if (clickable) {
			// Without LinkMovementMethod the links are drawn but taps on them do nothing.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private static SpannableString replaceSpans(Spanned text) {
		// Copying into a SpannableString gives mutable spans and leaves the caller's Spanned
		// untouched.
		SpannableString s = new SpannableString(text);
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			s.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
		return s;
	}
}
