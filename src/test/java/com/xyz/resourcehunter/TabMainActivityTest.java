package com.xyz.resourcehunter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabMainActivityTest extends StubTestBase {

	@Test
	public void guideThenFourTabsStartingAtTheTabExtra() {
		Intent intent = new Intent().putExtra("tab", "2");
		TabMainActivity act = Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.guide0Box).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(View.GONE, act.findViewById(R.id.guide0Box).getVisibility());
		TabLayout tabs = (TabLayout) act.findViewById(R.id.myTab);
		ViewPager2 pager = (ViewPager2) act.findViewById(R.id.mViewPager);
		assertEquals(4, tabs.getTabCount());
		assertEquals(2, pager.getCurrentItem());
		tabs.getTabAt(3).select();
		assertEquals(3, pager.getCurrentItem());
	}
}
