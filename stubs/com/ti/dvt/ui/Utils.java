/*
 * Stand-in for the DVT view layer's Utils (com.ti.dvt.ui, not available
 * here): picks the colours of a view's lines.
 */
package com.ti.dvt.ui;

import java.util.ArrayList;

import org.eclipse.swt.graphics.RGB;

/**
 * Helpers of the views.
 */
public class Utils
{
	/** the levels of each colour component the candidates are made of */
	private static final int[] LEVELS = { 0, 51, 102, 153, 204, 255 };

	/**
	 * Picks n colours that stand apart from the background, the foreground,
	 * the colours to avoid and each other: from the 216 colours made of six
	 * levels of red, green and blue, each pick is the one farthest from all
	 * those already taken. Past 216 picks the colours repeat.
	 * @param fg the foreground, or null
	 * @param bg the background, or null
	 * @param avoid colours the picks are to stand apart from too, or null
	 * @return the n colours
	 */
	public static ArrayList<RGB> FindNBestColors(RGB fg, RGB bg, int n, ArrayList<RGB> avoid)
	{
		ArrayList<RGB> candidates = new ArrayList<RGB>();
		for (int r : LEVELS)
			for (int g : LEVELS)
				for (int b : LEVELS)
					candidates.add(new RGB(r, g, b));
		ArrayList<RGB> taken = new ArrayList<RGB>();
		if (avoid != null)
			taken.addAll(avoid);
		if (fg != null)
			taken.add(fg);
		if (bg != null)
			taken.add(bg);
		ArrayList<RGB> picked = new ArrayList<RGB>();
		while (picked.size() < n)
		{
			if (candidates.isEmpty())
			{
				picked.add(picked.get(picked.size() % 216));
				continue;
			}
			RGB best = null;
			int bestDistance = -1;
			for (RGB c : candidates)
			{
				int nearest = Integer.MAX_VALUE;
				for (RGB t : taken)
					nearest = Math.min(nearest, distance(c, t));
				if (nearest > bestDistance)
				{
					best = c;
					bestDistance = nearest;
				}
			}
			candidates.remove(best);
			taken.add(best);
			picked.add(best);
		}
		return picked;
	}

	private static int distance(RGB a, RGB b)
	{
		int dr = a.red - b.red, dg = a.green - b.green, db = a.blue - b.blue;
		return dr * dr + dg * dg + db * db;
	}
}
