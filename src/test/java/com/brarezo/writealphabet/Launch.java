package com.brarezo.writealphabet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The start: runs the game on a 960x640 landscape screen under Robolectric and writes what the
 * intro screen shows to target/launch.png. Run with mvn test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRunner.QUALIFIERS)
public class Launch {
	@Test
	public void start() throws Exception {
		AppRunner app = AppRunner.launch(true);
		app.advance(2000);
		File png = new File("target/launch.png").getAbsoluteFile();
		app.save(png);
		app.finish();
		System.out.println("Intro screen written to " + png);
	}
}
