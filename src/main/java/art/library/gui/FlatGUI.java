/*
 * Holds the shared look of the drawings as three key-to-value maps, plus a handle on the message
 * catalogue. The static block fills the maps once, when the class loads.
 */
package art.library.gui;

import art.library.model.ModelConfiguration;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * The flat look of the library's drawings: lookDesign gives the colours, fonts and cursors by
 * key, and configuration is the message catalogue (the English texts, returned as they are).
 */
public class FlatGUI
{
	public static class LookDesign
	{
		/**
		 * The maps are public and mutable, so callers can add or replace keys after the static
		 * block has run.
		 */
		public Map<String, Color> colors = new HashMap<String, Color>();
		public Map<String, Font> fonts = new HashMap<String, Font>();
		public Map<String, Cursor> cursors = new HashMap<String, Cursor>();

		/**
		 * Returns null for a key that was never put, as the font and cursor lookups also do.
		 */
		public Color getColor(String key)
		{
			return colors.get(key);
		}

		public Font getFont(String key)
		{
			return fonts.get(key);
		}

		public Cursor getCursor(String key)
		{
			return cursors.get(key);
		}
	}

	public static LookDesign lookDesign = new LookDesign();

	/**
	 * Takes the catalogue instance that is current at class load; a later reassignment of
	 * ModelConfiguration.configuration is not seen here.
	 */
	public static ModelConfiguration configuration = ModelConfiguration.configuration;

	static
	{
		lookDesign.colors.put("button.color.selected.foreground", new Color(30, 45, 70));
		lookDesign.colors.put("button.color.rollover.background", new Color(220, 230, 245));
		lookDesign.fonts.put("label.font", new Font(Font.DIALOG, Font.PLAIN, 12));
		lookDesign.fonts.put("label.font.bold", new Font(Font.DIALOG, Font.BOLD, 12));
		lookDesign.cursors.put("cursor.rollover", Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lookDesign.cursors.put("cursor.resize.up", Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
		lookDesign.cursors.put("cursor.resize.down", Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
	}
}
