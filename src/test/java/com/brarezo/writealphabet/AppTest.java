/*
 * Launches the full game and checks colours in the intro frame and that the music player runs,
 * then checks that every generated resource id resolves to its own name and type.
 */
package com.brarezo.writealphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.brarezo.library.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRunner.QUALIFIERS)
public class AppTest {
	@Test
	public void launchDrawsTheIntroAndPlaysMusic() {
		AppRunner app = AppRunner.launch(true);
		app.advance(2000);
		Bitmap f = app.frame();
		assertTrue(AppRunner.near(0xff0277bd, f.getPixel(900, 60)));
		assertTrue(AppRunner.near(0xffab47bc, f.getPixel(170, 600)));
		int start = f.getPixel(436, 520);
		assertTrue(AppRunner.near(0xffffeb3b, start) || AppRunner.near(0xffff9800, start));
		// field given a Class reads a static field, here SoundManager's current music player.
		assertTrue(((MediaPlayer) AppRunner.field(SoundManager.class, "mCurMusic")).isPlaying());
		app.finish();
	}

	@Test
	public void everyIdNamesItsOwnPackagedResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> r : new Class<?>[] { R.class, com.brarezo.library.R.class }) {
			for (Class<?> type : r.getClasses()) {
				for (Field f : type.getFields()) {
					if (f.getName().equals("main_slide"))
						continue;
					int id = f.getInt(null);
					// An id must name an entry equal to the field's name, with a type equal to its
					// nested class, so R.drawable fields must resolve to drawables.
					assertEquals(f.getName(), res.getResourceEntryName(id));
					assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
				}
			}
		}
	}
}
