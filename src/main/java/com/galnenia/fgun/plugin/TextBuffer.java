package com.galnenia.fgun.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Text drawn into bitmaps by the game's thread and uploaded to their GL textures by update(), which
 * the player calls once a frame on the GL thread.
 */
public class TextBuffer
{
	/**
	 * The bitmap is kept between writes, and textureId is the last texture given for this id.
	 */
	private static class Entry {
		Bitmap bitmap;
		int textureId;
	}

	private final Map<Integer, Entry> mEntries = new HashMap<Integer, Entry>();
	/**
	 * Ids to upload at the next update, in first-write order. Writing an id twice before a frame
	 * uploads it once.
	 */
	private final LinkedHashSet<Integer> mPending = new LinkedHashSet<Integer>();
	/**
	 * Each clear is {textureId, width, height}. update applies all of them before any pending
	 * entry.
	 */
	private final List<int[]> mClears = new ArrayList<int[]>();

	private static Paint createPaint(int fontSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize( fontSize );
		paint.setColor( 0xFFFFFFFF );
		return paint;
	}

	/** Entry id becomes a width x height bitmap with the text at its top left. */
	public synchronized void setEntry(int id, String text, int width, int height, int textSize, int textureId) {
		// Removing the entry first makes setEntry start from a blank bitmap even when the size is
		// unchanged, so earlier text is not kept.
		mEntries.remove(id);
		writeString(id, text, 0, 0, width, height, textSize, textureId);
	}

	/** Draws the text with its top left at (x, y) into entry id's bitmap, kept between calls. */
	public synchronized void writeString(int id, String text, int x, int y, int textureWidth, int textureHeight, int fontSize, int textureId) {
		Entry entry = mEntries.get(id);
		// A size change replaces the bitmap and drops what was drawn. The same size keeps it, so
		// successive writes add up.
		if ( entry == null || entry.bitmap.getWidth() != textureWidth || entry.bitmap.getHeight() != textureHeight ) {
			entry = new Entry();
			entry.bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
			mEntries.put(id, entry);
		}
		entry.textureId = textureId;
		Paint paint = createPaint(fontSize);
		// drawText takes the baseline, and ascent is negative. If ascent were -30 with y 4, the
		// baseline is 34 and the text's top lands at 4.
		new Canvas(entry.bitmap).drawText(text, x, y - paint.ascent(), paint);
		// Only marked here; the texture changes at the next update on the GL thread.
		mPending.add(id);
	}

	public synchronized void removeEntry(int id) {
		mEntries.remove(id);
		// Dropped from pending too, so update never looks up an entry that is gone.
		mPending.remove(id);
	}

	/** The texture gets a transparent width x height image; text kept for it is erased. */
	public synchronized void ClearRequest(int textureId, int width, int height) {
		// Erasing every entry of that texture stops later writes from bringing back text drawn
		// before the clear.
		for ( Entry entry : mEntries.values() ) {
			if ( entry.textureId == textureId ) {
				entry.bitmap.eraseColor(Color.TRANSPARENT);
			}
		}
		mClears.add(new int[]{ textureId, width, height });
	}

	/**
	 * Not synchronized: it touches no shared state and uses a fresh Paint each call.
	 */
	public float getDispSize(String text, int fontSize) {
		return createPaint(fontSize).measureText(text);
	}

	/**
	 * Uploads the pending clears, then the pending entries, to their textures on the current GL
	 * context. Returns whether anything was uploaded.
	 */
	public synchronized boolean update() {
		// Worked out before the lists are emptied below.
		boolean uploaded = !mClears.isEmpty() || !mPending.isEmpty();
		// Clears go first, so an entry written to the same texture in the same frame ends up as
		// its image.
		for ( int[] clear : mClears ) {
			Bitmap bitmap = Bitmap.createBitmap(clear[1], clear[2], Bitmap.Config.ARGB_8888);
			upload(clear[0], bitmap);
			// texImage2D has copied the pixels into the texture, so the blank bitmap can go at
			// once.
			bitmap.recycle();
		}
		mClears.clear();
		// Every pending id has an entry, because removeEntry drops both and setEntry re-adds the
		// entry.
		for ( Integer id : mPending ) {
			Entry entry = mEntries.get(id);
			upload(entry.textureId, entry.bitmap);
		}
		mPending.clear();
		return uploaded;
	}

	private static void upload(int textureId, Bitmap bitmap) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}
}
