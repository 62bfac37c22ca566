package com.xyz.assistant;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Handles the tags that older Html.fromHtml versions pass on instead of rendering: lists
 * (ul, ol, li) and strike-through (strike, s, del). Other tags are left as plain text.
 */
public class AppTagHandler implements Html.TagHandler {

	/** One entry per open list: -1 for ul, else the last number used in the ol. */
	private final Deque<Integer> lists = new ArrayDeque<Integer>();

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// Lowercased so "UL" and "ul" are handled alike.
		String name = tag.toLowerCase();
		if ("ul".equals(name) || "ol".equals(name)) {
			if (opening) {
				// An ol starts at 0, so its first li shows "1. ".
				lists.push("ul".equals(name) ? -1 : 0);
			} else if (!lists.isEmpty()) {
				lists.pop();
			}
			startLine(output);
		} else if ("li".equals(name)) {
			if (opening) {
				startLine(output);
				// An li outside any list gets a bullet.
				if (lists.isEmpty() || lists.peek() < 0) {
					output.append("• ");
				} else {
					int n = lists.pop() + 1;
					lists.push(n);
					output.append(n + ". ");
				}
			} else {
				startLine(output);
			}
		} else if ("strike".equals(name) || "s".equals(name) || "del".equals(name)) {
			if (opening) {
				int len = output.length();
				// A zero-length mark that stays at the opening position while the tag's text is
				// appended after it.
				output.setSpan(new StrikeMark(), len, len, Spannable.SPAN_MARK_MARK);
			} else {
				StrikeMark[] marks = output.getSpans(0, output.length(), StrikeMark.class);
				if (marks.length > 0) {
					StrikeMark mark = marks[marks.length - 1];
					int start = output.getSpanStart(mark);
					output.removeSpan(mark);
					// A strike tag with no text inside leaves no span.
					if (start < output.length()) {
						output.setSpan(new StrikethroughSpan(), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
	}

	/** Starts a new line unless the text is empty or already ends with one. */
	private void startLine(Editable output) {
		int len = output.length();
		if (len > 0 && output.charAt(len - 1) != '\n') {
			output.append("\n");
		}
	}

	private static class StrikeMark {
	}
}
