/*
 * Two groups of checks. The first takes TabConfiguration from its defaults, through a round trip
 * via a tab's skills-and-standards config string, to the fallback on a string it cannot read. The
 * second checks how ImageHelper resizes, crops, decodes and rounds student photos and how it
 * parses hex colours. NATIVE graphics mode gives real bitmaps, so sizes, PNG compression and
 * decoding behave as on a device.
 */
package com.melsavik.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melsavik.domain.Constants;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.Tab;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * TabConfiguration (a skills/standards tab's stored settings) and ImageHelper (student
 * photos).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperTabImageTest {

	/**
	 * Items carry only a guid, the field they are matched by below.
	 */
	private static Map<String, Object> item(String guid) {
		Map<String, Object> item = new HashMap<>();
		item.put("guid", guid);
		return item;
	}

	@Test
	public void tabConfigurationDefaultsStoresAndReadsBack() {
		// A null tab gives an empty configuration whose string form is null. By default the
		// average column is off, while the average row and conditional colours are on.
		TabConfiguration fresh = TabConfiguration.build(null);
		assertTrue(fresh.isEmpty());
		assertNull(fresh.toString());
		assertFalse(fresh.isAverageColumnEnabled());
		assertTrue(fresh.isAverageRowEnabled());
		assertTrue(fresh.isConditionalColorsEnabled());

		Tab tab = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app())).getTabList().get(0);
		TabConfiguration config = TabConfiguration.build(tab);
		// The flags are set with ints: 1 turns a flag on and 0 turns it off.
		config.setAverageColumnEnabled(1);
		config.setAverageRowEnabled(0);
		List<Map<String, Object>> items = new ArrayList<>();
		items.add(item("s1"));
		items.add(item("s2"));
		items.add(item("s3"));
		config.setAverageUsableItems(items, tab);
		// From usable items s1, s2, s3, keeping s3 and s1 removes s2; s3 then sits at index 1, so
		// the kept items stay in their first order (s1, s3), not the order s3, s1 given here.
		config.recalculateAverageUsable(List.of("s3", "s1"), tab);
		List<Map<String, Object>> tabs = new ArrayList<>();
		tabs.add(item("t1"));
		config.setTrimesterTabItems(tabs);
		// The configuration is saved as a string on the tab, which build then parses back.
		tab.setSkillsAndStandardsConfig(config.toString());

		TabConfiguration stored = TabConfiguration.build(tab);
		assertFalse(stored.isEmpty());
		assertTrue(stored.isAverageColumnEnabled());
		assertFalse(stored.isAverageRowEnabled());
		assertTrue(stored.hasAverageUsableItemByGuid("s1", tab));
		assertFalse(stored.hasAverageUsableItemByGuid("s2", tab));
		assertEquals("s3", stored.getAverageUsableItems(tab).get(1).get("guid"));
		assertTrue(stored.hasTrimesterUsableTabByGuid("t1"));
		// A second build from the same string is equal to the first, so equals compares content.
		assertEquals(stored, TabConfiguration.build(tab));

		// A config that cannot be read falls back to the defaults.
		tab.setSkillsAndStandardsConfig("{broken");
		// "{broken" cannot be parsed, and build is expected to fall back to the defaults instead
		// of throwing.
		TabConfiguration broken = TabConfiguration.build(tab);
		assertTrue(broken.isAverageRowEnabled());
		assertTrue(broken.getTrimesterTabItems().isEmpty());
	}

	@Test
	public void studentPhotosAreCroppedScaledAndDecoded() {
		Bitmap wide = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		// 800×600 limited to 200 becomes 200×150: the longer side is set to 200 and the other
		// scales by the same 0.25.
		Bitmap resized = ImageHelper.getResizedBitmap(wide, 200);
		assertEquals(200, resized.getWidth());
		assertEquals(150, resized.getHeight());
		// 600×800 gives 150×200, the same rule with height as the longer side.
		Bitmap tall = ImageHelper.getResizedBitmap(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888), 200);
		assertEquals(150, tall.getWidth());
		assertEquals(200, tall.getHeight());

		// A 300×100 image comes out square at STUDENT_PHOTO_MAX_SIZE on both sides.
		Bitmap photo = ImageHelper.resizeAndCropBitmap(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));
		assertEquals(Constants.STUDENT_PHOTO_MAX_SIZE, photo.getWidth());
		assertEquals(Constants.STUDENT_PHOTO_MAX_SIZE, photo.getHeight());
		// A null bitmap gives null instead of an exception.
		assertNull(ImageHelper.resizeAndCropBitmap(null));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		resized.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The PNG bytes decode back to a bitmap of the same 200-pixel width.
		Bitmap decoded = ImageHelper.byteArrayToBitmap(png.toByteArray());
		assertEquals(200, decoded.getWidth());
		Bitmap round = ImageHelper.getRoundBitmap(photo);
		assertEquals(photo.getWidth(), round.getWidth());

		// Six hex digits with no '#' give rgb(255, 128, 0); null gives null.
		assertEquals(Integer.valueOf(Color.rgb(255, 128, 0)), ImageHelper.getRGBColor("FF8000"));
		assertNull(ImageHelper.getRGBColor(null));
	}
}
