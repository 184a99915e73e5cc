/*
 * Launches an activity through Host and waits for it with get(). It then prints the texts of the
 * recycler's rows and of the control strip, both gathered by texts(). Last, it draws the window's
 * decor view into a bitmap and saves that as a PNG, so the launch must finish before any view is
 * read.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start: opens the launcher's screen (or the one -Dscreen=Audio284613 names) as
 * the host does, prints what it shows and writes a picture of it to target/screen.png, drawn
 * with -Drobolectric.graphicsMode=NATIVE (x86_64 Linux).
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		// Without -Dscreen, getProperty gives null as the first argument.
		Activity screen = host.launch(System.getProperty("screen"), null).get();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only rows currently attached to the RecyclerView are counted, not every item in its
		// adapter.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
		System.out.println("Controls: " + texts(screen.findViewById(R.id.music_controls)));

		// createBitmap throws if the root has zero width or height, so the launched screen must
		// already be laid out.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/screen.png");
		// The stream closes even when compress fails, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first, so a group holding TextViews "A" and "B" gives "[A][B]", and a
	 * leaf that is not a TextView gives "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return "[" + ((TextView) view).getText() + "]";
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}
}
